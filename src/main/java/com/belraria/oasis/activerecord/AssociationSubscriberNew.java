/*
 * Decides, for one parent record, whether a database event should notify this subscriber. It
 * handles ASSOCIATED and UNASSOCIATED events itself by comparing the event's associate id with the
 * parent id. Every other event type goes to ListSubscriberNew.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * This is a Subscriber for directed Associations .
 * 
 */
public class AssociationSubscriberNew extends ListSubscriberNew {
	/**
	 * Kept as a string; it is converted with getLongId on each event.
	 */
	protected String parentId = null;
	
	/**
     * @param parentId the id of the parent of the association
     */
	public AssociationSubscriberNew(String parentId, long sessionId, final DatabaseNotificationMessage notifMsg,
	                                int optimizations) {
		super(sessionId, notifMsg, optimizations);
		this.parentId = parentId;
	}

    @Override
    protected int handleEvent(Event event, boolean alreadyResetQuery,
                              List<String> eventDescriptions, List<String> eventValues)
    throws ActiveRecordException
    {
        Event.Type evType = event.getType();
        long recordId = event.id;
        long assocId = event.getAssociateId();
        // Numeric form of the parent id, compared below with the event's associate id.
        long parId = getLongId(parentId);
        if (evType.equals(Event.Type.ASSOCIATED) ||
            evType.equals(Event.Type.UNASSOCIATED)
        ) {
            // An event with a zero record id, a zero associate id or no parent never notifies.
            if ((recordId == 0) || (assocId == 0) || (parentId == null)) {
                return NO_NOTIFY;
            }
            
            if (parId == assocId) {
                // an (un)association of the parent: collect its description
                if (event.description != null &&
                    event.description.length() != 0
                ) {
                    eventDescriptions.add(event.description);
                    eventValues.add(event.value);
                }
                
                // Matching events notify even when they carry no description.
                return NOTIFY;
            } else {
                return NO_NOTIFY;
            }
        }

        // Events of all other types follow the list subscriber's rules.
        return super.handleEvent(event, alreadyResetQuery, eventDescriptions, eventValues);
    }
}
