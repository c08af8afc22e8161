package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;

/**
 * A relationship to the record class T. The relationships a class declares are registered once per
 * class (RelationshipBase.getDeclared); an association makes its own through create() and binds it
 * to the registered one of its parent's class on first use (getInfo).
 */
public class Relationship<T extends ActiveRecordBase> extends RelationshipBase {
	Class<T> childClass;

	Relationship(Class<T> childClass, String name, int options) {
		this.childClass = childClass;
		this.name = name;
		this.options = options;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T extends ActiveRecordBase> Relationship<T> create(Class<T> childClass, String name, int options) {
		return new Relationship(childClass, name, options);
	}

	@Override
	Class<? extends ActiveRecordBase> getAssociateType() {
		return childClass;
	}

	ActiveClassRef<T> getChildClassRef(Database database) {
		return ActiveClassRef.create(database, childClass);
	}

	/**
	 * The info shared by both sides. A relationship an association made for itself is first bound to
	 * the registered relationship whose field of the parent holds that association (or, failing
	 * that, the one with the same class and name).
	 */
	RelationshipBase.Info getInfo(ActiveRecordBase parent) {
		if (info == null) {
			synchronized (this) {
				if (info == null) {
					RelationshipBase registered = findRegistered(parent);
					if (registered == null) {
						registered = find(parent.getClass(), this);
					}
					if (registered != null) {
						bind(registered);
					} else {
						info = new Info(0);
					}
				}
			}
		}
		return info;
	}

	private RelationshipBase findRegistered(ActiveRecordBase parent) {
		for (Class<?> c = parent.getClass(); c != null && c != ActiveRecordBase.class; c = c.getSuperclass()) {
			for (RelationshipBase registered : getDeclared(c)) {
				Field f = registered.getField();
				try {
					Object value = f.get(parent);
					if (value instanceof Association.To && ((Association.To<?>) value).getRelationship() == this) {
						return registered;
					}
				} catch (IllegalAccessException e) {
					// not this one
				}
			}
		}
		return null;
	}

	int getOptions() {
		return options;
	}
}
