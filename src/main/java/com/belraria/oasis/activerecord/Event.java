package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

/**
 * A change recorded on a transaction (a record created, changed or deleted, two records
 * (un)associated, a class or table created). The events of a transaction reach the observers of
 * their classes once the outermost transaction commits.
 */
public class Event {
	long id;
	String description;
	String value;
	/** The names of the changed fields of a CHANGED event, null when unknown. */
	String[] fields;

	final Database database;
	final Event.Type type;
	final Class<? extends ActiveRecordBase> objectClass;
	final Relationship<?> relationship;
	final Class<? extends ActiveRecordBase> associateClass;
	final long associateId;

	/**
	 * The event types ListObserverNew and its association observer react to; the observers added
	 * for custom events get only these.
	 */
	static final EnumSet<Event.Type> CUSTOM_TYPES = EnumSet.of(Type.TABLE_CREATED, Type.CLASS_CREATED,
			Type.CLASS_REFRESH_NEEDED, Type.ASSOCIATED, Type.UNASSOCIATED);

	// the observers of each class, and the observers of each class for custom events
	private static final Map<Class<?>, List<Observer>> classObservers = new HashMap<Class<?>, List<Observer>>();
	private static final Map<Class<?>, List<Observer>> customObservers = new HashMap<Class<?>, List<Observer>>();

	Event(Database database, Event.Type type, Class<? extends ActiveRecordBase> objectClass, long id, Relationship<?> relationship, Class<? extends ActiveRecordBase> associateClass, long associateId) {
		this.database = database;
		this.type = type;
		this.objectClass = objectClass;
		this.id = id;
		this.relationship = relationship;
		this.associateClass = associateClass;
		this.associateId = associateId;
	}

	static Event createClassCreatedEvent(Database database, Class<? extends ActiveRecordBase> arClass) {
		return new Event(database, Type.CLASS_CREATED, arClass, 0, null, null, 0);
	}

	static Event createTableCreatedEvent(Database database, Class<? extends ActiveRecordBase> arClass) {
		return new Event(database, Type.TABLE_CREATED, arClass, 0, null, null, 0);
	}

	public Event.Type getType() {
		return type;
	}

	public long getAssociateId() {
		return associateId;
	}

	public Class<? extends ActiveRecordBase> getObjectClass() {
		return objectClass;
	}

	public Class<? extends ActiveRecordBase> getAssociateClass() {
		return associateClass;
	}

	/**
	 * Reads the record of the event from its database as it is now; null when the event has no
	 * record id or the record is gone.
	 */
	public ActiveRecordBase getRecord() throws ActiveRecordException {
		if (id == 0 || objectClass == null)
			return null;
		Session session = (database != null ? database : Scope.getCurrentDatabase()).getSession();
		try {
			return ActiveRecord.findById(session, objectClass, id);
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * Registers an observer posting to the given thread under the given message for the events of
	 * arClass (and its subclasses), in whichever database they are committed. A thread and message already registered for
	 * another class reuse the same observer, so they get one list per commit.
	 */
	static void addObserver(Class<? extends ActiveRecordBase> arClass, MessageThread thread, SimpleMessage<DatabaseNotification> msg, boolean customEvents) {
		Map<Class<?>, List<Observer>> byClass = customEvents ? customObservers : classObservers;
		synchronized (Event.class) {
			ARObserver observer = null;
			for (List<Observer> observers : byClass.values()) {
				observer = findObserver(observers, thread, msg);
				if (observer != null)
					break;
			}
			List<Observer> observers = byClass.get(arClass);
			if (observers == null) {
				observers = new ArrayList<Observer>();
				byClass.put(arClass, observers);
			}
			else if (findObserver(observers, thread, msg) != null)
				return;
			observers.add(observer != null ? observer : new ARObserver(thread, msg));
		}
	}

	/** Removes what addObserver registered for this class, thread and message. */
	static void removeObserver(Class<? extends ActiveRecordBase> arClass, MessageThread thread, SimpleMessage<DatabaseNotification> msg, boolean customEvents) {
		Map<Class<?>, List<Observer>> byClass = customEvents ? customObservers : classObservers;
		synchronized (Event.class) {
			List<Observer> observers = byClass.get(arClass);
			if (observers == null)
				return;
			observers.remove(findObserver(observers, thread, msg));
			if (observers.isEmpty())
				byClass.remove(arClass);
		}
	}

	private static ARObserver findObserver(List<Observer> observers, MessageThread thread, SimpleMessage<DatabaseNotification> msg) {
		for (Observer observer : observers) {
			if (observer instanceof ARObserver) {
				ARObserver arObserver = (ARObserver) observer;
				if (arObserver.msgThread == thread && arObserver.msg == msg)
					return arObserver;
			}
		}
		return null;
	}

	/** Hands the events of one committed transaction to the observers of their classes (called once per outermost commit). */
	static void deliver(Database database, List<Event> events) {
		if (events.isEmpty())
			return;
		// each observer gets the events of its classes and their subclasses, in order, in one list
		Map<Observer, List<Event>> toDeliver = new IdentityHashMap<Observer, List<Event>>();
		List<Observer> order = new ArrayList<Observer>();
		synchronized (Event.class) {
			collect(classObservers, events, false, toDeliver, order);
			collect(customObservers, events, true, toDeliver, order);
		}
		for (Observer observer : order) {
			try {
				observer.onEvent(toDeliver.get(observer));
			}
			catch (RuntimeException e) {
				// the transaction is committed already: one failing observer must not keep the others from their events
				ActiveRecordException.log("observer failed on events: " + e);
			}
		}
	}

	private static void collect(Map<Class<?>, List<Observer>> byClass, List<Event> events, boolean customOnly, Map<Observer, List<Event>> toDeliver, List<Observer> order) {
		if (byClass.isEmpty())
			return;
		for (Event event : events) {
			if (customOnly && !CUSTOM_TYPES.contains(event.type))
				continue;
			// the observers of the class itself and of each of its superclasses; one observer gets an event once
			Map<Observer, Boolean> reached = new LinkedHashMap<Observer, Boolean>();
			for (Class<?> cl = event.objectClass; cl != null && ActiveRecordBase.class.isAssignableFrom(cl); cl = cl.getSuperclass()) {
				List<Observer> observers = byClass.get(cl);
				if (observers != null) {
					for (Observer observer : observers)
						reached.put(observer, Boolean.TRUE);
				}
			}
			for (Observer observer : reached.keySet()) {
				List<Event> list = toDeliver.get(observer);
				if (list == null) {
					list = new ArrayList<Event>();
					toDeliver.put(observer, list);
					order.add(observer);
				}
				else if (list.get(list.size() - 1) == event)
					continue;
				list.add(event);
			}
		}
	}

	public enum Type {
		CREATED, DELETED, CHANGED, ASSOCIATED, UNASSOCIATED, TABLE_CREATED, CLASS_CREATED, CLASS_REFRESH_NEEDED;
	}
}
