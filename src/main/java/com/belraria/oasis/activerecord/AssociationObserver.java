package com.belraria.oasis.activerecord;

/**
 * This is an Observer for directed Associations .
 * 
 */
public class AssociationObserver extends ListObserver {
	protected String parentId = null;
	
	/**
     * @param parentId the id of the parent of the association
     */
	public AssociationObserver(String parentId, long subscriberId, final DatabaseNotificationMessage msg) {
		super(subscriberId, msg);
		this.parentId = parentId;
	}

    /**
     * Handles the association and unassociation events of the parent, ignores
     * created and deleted events and passes everything else to the list observer.
     * 
     * @return 4 for an (un)association of the parent, 0 for an ignored event,
     *         otherwise the result of the list observer.
     */
    @Override
    protected int handleEvent(Event event, boolean alreadyResetQuery, StringBuilder eventDescriptions)
    throws ActiveRecordException
    {
        Event.Type evType = event.getType();
        long recordId = event.id;
        long assocId = event.getAssociateId();
        long parId = getLongId(parentId);
        if (evType.equals(Event.Type.ASSOCIATED) ||
            evType.equals(Event.Type.UNASSOCIATED)
        ) {
            // Events missing a record id or an associate id, or an observer without a parent, are
            // ignored.
            if ((recordId == 0) || (assocId == 0) || (parentId == null)) {
                return NO_REFRESH;
            }
            
            // Only (un)associations whose associate is this parent count. A negative lastSize
            // means unknown and is left as it is; otherwise it follows each event.
            if (parId == assocId) {
                if (lastSize >= 0) {
                    if (evType.equals(Event.Type.ASSOCIATED)) {
                        lastSize++;
                    } else {
                        lastSize--;
                    }
                }
                if (evType.equals(Event.Type.UNASSOCIATED)) {
                    return REFRESH_NO_RESET_COUNT;
                }
                return REFRESH_NO_RESET_COUNT;
            } else {
                return NO_REFRESH;
            }
        } else if (
            evType.equals(Event.Type.CREATED) ||
            evType.equals(Event.Type.DELETED)
        ) {
            // Creations and deletions are swallowed here, so they never reach the list observer.
            return NO_REFRESH;
        }

        return super.handleEvent(event, alreadyResetQuery, eventDescriptions);
    }
    
}
