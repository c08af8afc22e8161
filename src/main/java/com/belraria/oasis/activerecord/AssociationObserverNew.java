package com.belraria.oasis.activerecord;

/**
 * This is an Observer for directed Associations .
 * 
 */
public class AssociationObserverNew extends ListObserverNew {
	protected String parentId = null;
	
	/**
     * @param parentId the id of the parent of the association
     */
	public AssociationObserverNew(String parentId, long subscriberId, final DatabaseNotificationMessage msg) {
		super(subscriberId, msg);
		this.parentId = parentId;
	}

    /**
     * Handles the association and unassociation events of the parent and passes
     * everything else to the list observer.
     * 
     * @return 4 for an (un)association of the parent, 0 for an ignored event,
     *         otherwise the result of the list observer.
     */
    @Override
    protected int handleEvent(Event event, boolean alreadyResetQuery)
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
            
            if (parId == assocId) {
                // A negative lastSize means unknown and is left unchanged; otherwise it follows
                // each (un)association of the parent.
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
        }

        // Unlike AssociationObserver, CREATED and DELETED events reach the list observer here.
        return super.handleEvent(event, alreadyResetQuery);
    }
    
}
