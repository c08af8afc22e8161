package com.belraria.oasis.activerecord;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One side of an association between two record classes: the field holding it, the class on the
 * other side, the custom name and the options (bits 0-1 the dependent option, bit 2 a unique index
 * over the join table). The two sides of a pair share one {@link Info}, whose left side is the
 * "has" side and whose right side is the "belongs to" side.
 *
 * The relationships declared by a class are found once per class from its association fields: an
 * older association object (HasOne, BelongsTo, ...) in the field of a sample instance gives the
 * kind, class, name and dependent option; a field left null gets its kind from its declared type,
 * and the relationship builds the newer implementation for it (see {@link #getAssociation}).
 */
public abstract class RelationshipBase {
	// Kinds of association field
	static final int HAS_ONE = 1;
	static final int HAS_MANY = 2;
	static final int BELONGS_TO = 3;
	static final int HAS_AND_BELONGS_TO_MANY = 4;
	static final int BELONGS_TO_AND_HAS_MANY = 5;
	/** Declared as Association.One: belongs to, or has one when paired with another One that sorts after it. */
	static final int ONE = 6;
	/** Declared as Association.Many: has many, or either many-to-many side. */
	static final int MANY = 7;

	String name;
	/** 0 unknown (no paired side), 1 has, 2 belongs_to */
	int side;
	int options;
	RelationshipBase.Info info;

	/** The class declaring the field; null for a relationship not bound to a record class yet. */
	Class<? extends ActiveRecordBase> parentClass;
	Field field;
	int kind;

	abstract Class<? extends ActiveRecordBase> getAssociateType();

	Field getField() {
		return field;
	}

	Field getParentField() {
		return getField();
	}

	int getDependentOption() {
		return options & 3;
	}

	/**
	 * True when an associate left without its parent is destroyed (Association.DEPENDENT_IF_ORPHAN);
	 * deleting the parent is handled by the triggers of dependent option 1 or 3.
	 */
	boolean isDependentDestroy() {
		return (getDependentOption() & Association.DEPENDENT_IF_ORPHAN) != 0;
	}

	boolean isHasSide() {
		return side == 1;
	}

	ClassInfo getParentClassInfo() {
		return ClassInfo.getClassInfo(parentClass);
	}

	ClassInfo getAssociateClassInfo() {
		return ClassInfo.getClassInfo(getAssociateType());
	}

	String getJoinTableForeignKeyName() {
		return isHasSide() ? Column.Name.LEFT_ID : Column.Name.RIGHT_ID;
	}

	String getJoinTableAssociateForeignKeyName() {
		return isHasSide() ? Column.Name.RIGHT_ID : Column.Name.LEFT_ID;
	}

	/**
	 * The association object in this relationship's field of the record. A field left null gets
	 * the newer implementation of its side, built here and stored in the field (wrapped in the
	 * older class when the field is declared with one).
	 */
	@SuppressWarnings("unchecked")
	Association.To<?> getAssociation(ActiveRecordBase record) throws ActiveRecordException {
		Association.To<ActiveRecordBase> to = Association.getBase(record, getField());
		if (to == null) {
			to = build(record);
			if (!getField().getType().isInstance(to)) {
				Object association = wrap(to);
				if (!getField().getType().isInstance(association)) {
					return null;
				}
				to = (Association.To<ActiveRecordBase>) association;
			}
			ActiveColumn.setValue(record, getField(), to);
		}
		return to;
	}

	/**
	 * Builds the newer implementation of this side for a record (its parent); with no paired
	 * field, one whose use fails with error 5.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Association.To<ActiveRecordBase> build(final ActiveRecordBase record) {
		Relationship r = (Relationship) this;
		switch (info == null ? 0 : info.type) {
			case 1:
				if (isHasSide()) {
					return new HasOneBase(r) {
						public ActiveRecordBase getParent() { return record; }
					};
				}
				return new BelongsToBase(r) {
					public ActiveRecordBase getParent() { return record; }
				};
			case 2:
				if (isHasSide()) {
					return new HasManyBase(r) {
						public ActiveRecordBase getParent() { return record; }
					};
				}
				return new BelongsToBase(r) {
					public ActiveRecordBase getParent() { return record; }
				};
			case 3:
				if (isHasSide()) {
					return new HasAndBelongsToManyBase(r) {
						public ActiveRecordBase getParent() { return record; }
					};
				}
				return new BelongsToAndHasManyBase(r) {
					public ActiveRecordBase getParent() { return record; }
				};
			default:
				// No paired side: its use fails with error 5
				if (kind == MANY) {
					return new HasManyBase(r) {
						public ActiveRecordBase getParent() { return record; }
					};
				}
				return new BelongsToBase(r) {
					public ActiveRecordBase getParent() { return record; }
				};
		}
	}

	/** The older association class wrapping a newer implementation. */
	@SuppressWarnings("rawtypes")
	private static Association<?> wrap(Association.To<ActiveRecordBase> to) {
		if (to instanceof BelongsToBase) return ((BelongsToBase) to).getAssociation();
		if (to instanceof HasOneBase) return ((HasOneBase) to).getAssociation();
		if (to instanceof HasManyBase) return ((HasManyBase) to).getAssociation();
		return ((ManyToManyBase) to).getAssociation();
	}

	/**
	 * Fills the null association fields declared as Association.One or Association.Many of a new
	 * record with the implementations their relationships build. Meant for the record's
	 * construction, before the field initializers of its class run.
	 */
	static void buildAssociations(ActiveRecordBase record) throws ActiveRecordException {
		if (scanDepth.get()[0] > 0) {
			// A sample instance made while scanning classes
			return;
		}
		for (Class<?> c = record.getClass(); c != null && ActiveRecordBase.class.isAssignableFrom(c) && c != ActiveRecordBase.class; c = c.getSuperclass()) {
			for (RelationshipBase relationship : getDeclared(c)) {
				if (relationship.getField().getType().isInterface()) {
					relationship.getAssociation(record);
				}
			}
		}
	}

	/**
	 * Saves what the association fields of a record hold for it since it was unsaved: the has-one
	 * and has-many associates, the many-to-many links made while the record (or the associate)
	 * had no id, and a new belongs-to associate. Called once the record itself is saved.
	 */
	static void saveAssociations(Session session, ActiveRecordBase record) throws ActiveRecordException {
		for (Class<?> c = record.getClass(); c != null && ActiveRecordBase.class.isAssignableFrom(c) && c != ActiveRecordBase.class; c = c.getSuperclass()) {
			for (RelationshipBase relationship : getDeclared(c)) {
				Association.To<ActiveRecordBase> to = Association.getBase(record, relationship.getField());
				if (to instanceof HasOne) {
					HasOne<?> hasOne = (HasOne<?>) to;
					if (hasOne.data != null) hasOne.data.save(session);
				} else if (to instanceof HasOneBase) {
					HasOneBase<?> hasOne = (HasOneBase<?>) to;
					if (hasOne.data != null) hasOne.data.save(session);
				} else if (to instanceof HasMany) {
					HasMany<?> hasMany = (HasMany<?>) to;
					if (hasMany.data != null) hasMany.data.save(session);
				} else if (to instanceof HasManyBase) {
					HasManyBase<?> hasMany = (HasManyBase<?>) to;
					if (hasMany.data != null) hasMany.data.save(session);
				} else if (to instanceof ManyToMany) {
					ManyToMany<?> manyToMany = (ManyToMany<?>) to;
					if (manyToMany.data != null) manyToMany.data.save(session);
				} else if (to instanceof ManyToManyBase) {
					ManyToManyBase<?> manyToMany = (ManyToManyBase<?>) to;
					if (manyToMany.data != null) manyToMany.data.save(session);
				} else if (to instanceof BelongsTo || to instanceof BelongsToBase) {
					// A new associate set or built on this side is saved now, and writes this key
					BelongsToData belongsTo = Association.getBelongsToData(record, relationship);
					ActiveRecordBase associate = belongsTo == null ? null : belongsTo.getCachedAssociated();
					if (associate != null && associate.isNewRecord()) associate.save(session);
				}
			}
		}
	}

	/**
	 * Copies the class-level state of a registered relationship into this one (a relationship an
	 * association made for itself).
	 */
	void bind(RelationshipBase registered) {
		parentClass = registered.parentClass;
		field = registered.field;
		kind = registered.kind;
		side = registered.side;
		info = registered.info;
	}

	/**
	 * True when registered describes this relationship: same class on the other side, same name,
	 * and the same side when this one knows its side.
	 */
	boolean sameAs(RelationshipBase registered) {
		if (registered == this) {
			return true;
		}
		return registered.getAssociateType() == getAssociateType() && Util.equal(registered.name, name)
				&& (side == 0 || side == registered.side);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("Relationship<");
		if (parentClass != null) {
			sb.append(parentClass.getSimpleName()).append('.').append(field.getName()).append(" -> ");
		}
		sb.append(getAssociateType() == null ? "?" : getAssociateType().getSimpleName());
		if (name != null) {
			sb.append(" '").append(name).append('\'');
		}
		return sb.append('>').toString();
	}

	/* ------------------------- relationships of the record classes ------------------------- */

	private static final Map<Class<?>, List<RelationshipBase>> declared = new HashMap<Class<?>, List<RelationshipBase>>();
	private static final ThreadLocal<int[]> scanDepth = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	/**
	 * The relationships of the association fields a class declares itself (not those of its
	 * superclasses), each paired with its side in the other class.
	 */
	@SuppressWarnings("unchecked")
	static List<RelationshipBase> getDeclared(Class<?> arClass) {
		synchronized (declared) {
			List<RelationshipBase> list = declared.get(arClass);
			if (list == null) {
				list = new ArrayList<RelationshipBase>();
				// Registered before pairing, so the other class finds this one's sides
				declared.put(arClass, list);
				scan(arClass, list);
				for (RelationshipBase relationship : list) {
					relationship.pair();
				}
				if (ActiveRecordBase.class.isAssignableFrom(arClass)) {
					// Its relationships are known now
					ClassInfo.getClassInfo((Class<? extends ActiveRecordBase>) arClass).setGenerated();
				}
			}
			return list;
		}
	}

	/**
	 * Registers the association fields of a class and its superclasses, pairing each with its
	 * side in the other class. Nothing is done for the sample instances made while scanning.
	 */
	static void register(Class<?> arClass) {
		if (scanDepth.get()[0] > 0) {
			return;
		}
		for (Class<?> c = arClass; c != null && c != ActiveRecordBase.class; c = c.getSuperclass()) {
			getDeclared(c);
		}
	}

	/**
	 * The relationship of outer (or a superclass) whose other side is inner, a subclass of it or
	 * a superclass of it; null if none.
	 */
	static RelationshipBase find(Class<?> outer, Class<?> inner) {
		RelationshipBase found = null;
		for (Class<?> c = outer; c != null && c != ActiveRecordBase.class; c = c.getSuperclass()) {
			for (RelationshipBase relationship : getDeclared(c)) {
				if (relationship.info == null || relationship.info.type == 0) {
					continue;
				}
				Class<?> associate = relationship.getAssociateType();
				if (associate.isAssignableFrom(inner)) {
					return relationship;
				}
				if (found == null && inner.isAssignableFrom(associate)) {
					found = relationship;
				}
			}
		}
		return found;
	}

	/**
	 * The registered relationship of arClass (or a superclass) that the given one describes, or
	 * null. A relationship not bound to a class yet is bound to the one found.
	 */
	static RelationshipBase find(Class<?> arClass, RelationshipBase relationship) {
		for (Class<?> c = arClass; c != null && c != ActiveRecordBase.class; c = c.getSuperclass()) {
			for (RelationshipBase registered : getDeclared(c)) {
				if (relationship.sameAs(registered)) {
					if (relationship.info == null) {
						relationship.bind(registered);
					}
					return registered;
				}
			}
		}
		return null;
	}

	private static void scan(Class<?> arClass, List<RelationshipBase> list) {
		if (!ActiveRecordBase.class.isAssignableFrom(arClass)) {
			return;
		}
		Object sample = null;
		int[] depth = scanDepth.get();
		depth[0]++;
		try {
			if (!Modifier.isAbstract(arClass.getModifiers())) {
				Constructor<?> constructor = arClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				sample = constructor.newInstance();
			}
		} catch (Exception e) {
			// No usable no-argument constructor: the fields' declared types are all there is
			ActiveRecordException.fine("No sample instance of " + arClass + ": " + e);
		} finally {
			depth[0]--;
		}

		for (Field f : arClass.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || !Association.To.class.isAssignableFrom(f.getType())) {
				continue;
			}
			f.setAccessible(true);
			Object value = null;
			try {
				value = sample != null ? f.get(sample) : null;
			} catch (IllegalAccessException e) {
				// stays null
			}
			Relationship<?> relationship;
			if (value instanceof Association) {
				AssociationInfo associationInfo = ((Association<?>) value).getInfo();
				relationship = Relationship.create(associationInfo.relationshipClass, associationInfo.getBase().getName(), associationInfo.dependent);
				relationship.kind = kindOf(value.getClass());
			} else {
				Class<? extends ActiveRecordBase> childClass = typeArgument(f);
				if (childClass == null) {
					continue;
				}
				relationship = Relationship.create(childClass, null, 0);
				relationship.kind = kindOf(f.getType());
			}
			if (relationship.kind == 0) {
				continue;
			}
			relationship.parentClass = (Class<? extends ActiveRecordBase>) arClass;
			relationship.field = f;
			list.add(relationship);
		}
	}

	private static int kindOf(Class<?> type) {
		if (HasOne.class.isAssignableFrom(type) || HasOneBase.class.isAssignableFrom(type)) return HAS_ONE;
		if (HasMany.class.isAssignableFrom(type) || HasManyBase.class.isAssignableFrom(type)) return HAS_MANY;
		if (BelongsTo.class.isAssignableFrom(type) || BelongsToBase.class.isAssignableFrom(type)) return BELONGS_TO;
		if (HasAndBelongsToMany.class.isAssignableFrom(type) || HasAndBelongsToManyBase.class.isAssignableFrom(type)) return HAS_AND_BELONGS_TO_MANY;
		if (BelongsToAndHasMany.class.isAssignableFrom(type) || BelongsToAndHasManyBase.class.isAssignableFrom(type)) return BELONGS_TO_AND_HAS_MANY;
		if (type.isAssignableFrom(Association.One.class)) return ONE;
		if (type.isAssignableFrom(Association.Many.class)) return MANY;
		return 0;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends ActiveRecordBase> typeArgument(Field f) {
		Type type = f.getGenericType();
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (args.length == 1 && args[0] instanceof Class && ActiveRecordBase.class.isAssignableFrom((Class<?>) args[0])) {
				return (Class<? extends ActiveRecordBase>) args[0];
			}
		}
		return null;
	}

	private static boolean isHasKind(int kind) {
		return kind == HAS_ONE || kind == HAS_MANY || kind == HAS_AND_BELONGS_TO_MANY;
	}

	private static boolean isBelongsKind(int kind) {
		return kind == BELONGS_TO || kind == BELONGS_TO_AND_HAS_MANY;
	}

	private static boolean isManyKind(int kind) {
		return kind == HAS_MANY || kind == HAS_AND_BELONGS_TO_MANY || kind == BELONGS_TO_AND_HAS_MANY || kind == MANY;
	}

	private static boolean pairs(int kind, int otherKind) {
		switch (kind) {
			case HAS_ONE:
			case HAS_MANY:
				return otherKind == BELONGS_TO || otherKind == ONE;
			case HAS_AND_BELONGS_TO_MANY:
				return otherKind == BELONGS_TO_AND_HAS_MANY || otherKind == MANY;
			case ONE:
				return otherKind == ONE || otherKind == MANY || otherKind == BELONGS_TO;
			case MANY:
				return otherKind == MANY || otherKind == BELONGS_TO || otherKind == BELONGS_TO_AND_HAS_MANY;
			default:
				return false;
		}
	}

	private String key() {
		return parentClass.getName() + "." + field.getName();
	}

	/**
	 * Finds the paired side in the other class (or its superclasses) and shares one Info with it.
	 * With no paired side the Info has type 0, and using the association fails with error 5.
	 */
	private void pair() {
		if (info != null) {
			return;
		}
		RelationshipBase other = null;
		for (Class<?> c = getAssociateType(); other == null && c != null && c != ActiveRecordBase.class; c = c.getSuperclass()) {
			for (RelationshipBase candidate : getDeclared(c)) {
				if (candidate == this || candidate.info != null || !Util.equal(candidate.name, name)
						|| !(pairs(kind, candidate.kind) || pairs(candidate.kind, kind))) {
					continue;
				}
				Class<?> back = candidate.getAssociateType();
				if (back.isAssignableFrom(parentClass) || parentClass.isAssignableFrom(back)) {
					other = candidate;
					break;
				}
			}
		}
		if (info != null) {
			// Paired meanwhile, while the other class was registered
			return;
		}
		if (other == null) {
			info = new Info(0);
			if (isHasKind(kind)) {
				side = 1;
				info.left = new Info.Side(this);
			} else if (isBelongsKind(kind)) {
				side = 2;
				info.right = new Info.Side(this);
			}
			return;
		}

		boolean thisHas;
		if (isHasKind(kind) || isBelongsKind(other.kind)) {
			thisHas = true;
		} else if (isHasKind(other.kind) || isBelongsKind(kind)) {
			thisHas = false;
		} else if (kind != other.kind) {
			// A Many and a One: the Many has
			thisHas = kind == MANY;
		} else {
			// Two Ones or two Manys: the field whose class and name sort first has
			thisHas = key().compareTo(other.key()) <= 0;
		}
		RelationshipBase has = thisHas ? this : other;
		RelationshipBase belongs = thisHas ? other : this;

		int type;
		if (isManyKind(kind) && isManyKind(other.kind)) {
			type = 3;
		} else if (isManyKind(kind) || isManyKind(other.kind)) {
			type = 2;
		} else {
			type = 1;
		}
		Info shared = new Info(type);
		shared.left = new Info.Side(has);
		shared.right = new Info.Side(belongs);
		has.side = 1;
		belongs.side = 2;
		has.info = shared;
		belongs.info = shared;

		if (type != 3) {
			// The belongs side's table stores the has side's id under the foreign key name, read
			// and written through the association field.
			try {
				ActiveColumn column = new ActiveColumn(belongs.field);
				column.setName(shared.getForeignKeyName());
				ClassInfo.getClassInfo(belongs.parentClass).addColumn(column);
			} catch (ActiveRecordException e) {
				// Not reached: both sides are set
			}
		}
	}

	/**
	 * What both sides of a pair share: the type (1 one-to-one, 2 one-to-many through the foreign
	 * key of the belongs side, 3 many-to-many through a join table), the has side (left) and the
	 * belongs side (right).
	 */
	static class Info {
		int type;
		RelationshipBase.Info.Side left;
		RelationshipBase.Info.Side right;

		Info(int type) {
			this.type = type;
		}

		private ActiveRecordException unpaired() {
			RelationshipBase relationship = left != null ? left.relationship : right != null ? right.relationship : null;
			return new ActiveRecordException(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR, "Missing paired association for "
					+ relationship + (relationship == null ? "" : " in " + relationship.getAssociateType()));
		}

		JoinTable getJoinTable() throws ActiveRecordException {
			if (type != 3) {
				throw unpaired();
			}
			return ClassInfo.getAssociationBase(left.relationship.parentClass, right.relationship.parentClass, left.relationship.name).getJoinTable();
		}

		/**
		 * The foreign key column of the belongs side's table, named after the has side's table and
		 * the custom name, as the triggers of ActiveRecordTable name it.
		 */
		String getForeignKeyName() throws ActiveRecordException {
			if (left == null || right == null) {
				throw unpaired();
			}
			return AssociationInfo.getForeignKeyName(left.relationship.name, getLeftClassInfo().getTableName());
		}

		Field getLeftField(ActiveRecordBase record) throws ActiveRecordException {
			if (left == null) {
				throw unpaired();
			}
			return left.relationship.getField();
		}

		Field getRightField(ActiveRecordBase record) throws ActiveRecordException {
			if (right == null) {
				throw unpaired();
			}
			return right.relationship.getField();
		}

		ClassInfo getLeftClassInfo() throws ActiveRecordException {
			if (left == null) {
				throw unpaired();
			}
			return left.relationship.getParentClassInfo();
		}

		ClassInfo getRightClassInfo() {
			return right == null ? null : right.relationship.getParentClassInfo();
		}

		static class Side {
			RelationshipBase relationship;

			Side(RelationshipBase relationship) {
				this.relationship = relationship;
			}
		}
	}
}
