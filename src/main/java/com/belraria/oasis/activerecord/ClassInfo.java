package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * What the Java class of a record says about its storage: its columns (one per stored field, the
 * inherited ones first), its table and view names, and its place in the class tree. A class whose
 * parent is common (ActiveRecordBase, SingletonRecord) is a root: it owns a table, and the rows of
 * all its subclasses live in that table, told apart by _class_id.
 */
class ClassInfo {
	Class<? extends ActiveRecordBase> arClass;
	ClassInfo parent;
	String viewName;
	/**
	 * The root class info of the hierarchy (a common class info is its own); it guards the column
	 * lists of every class of the hierarchy.
	 */
	Object base;
	String tableName;
	ActiveRecordTable table;
	/** Table columns this class reads and writes, inherited ones first. */
	List<Column> columns = new ArrayList<Column>();
	Column.Map columnsMap = new Column.Map();
	/** Columns of the fields declared by this class itself, association fields included. */
	List<Column> classColumns = new ArrayList<Column>();
	/** A field name also declared by an ancestor, found while the columns were built. */
	String duplicateField;
	/** Set once an instance has been built, so the association fields have registered. */
	volatile boolean generated;

	static final HashMap<Class<?>, ClassInfo> classInfos = new HashMap<Class<?>, ClassInfo>();

	@SuppressWarnings("unchecked")
	static ClassInfo getClassInfo(Class<? extends ActiveRecordBase> arClass) {
		synchronized (classInfos) {
			ClassInfo info = classInfos.get(arClass);
			if (info == null) {
				ClassInfo parent = null;
				if (arClass != ActiveRecordBase.class) {
					parent = getClassInfo((Class<? extends ActiveRecordBase>) arClass.getSuperclass());
				}
				info = new ClassInfo(arClass, parent);
				classInfos.put(arClass, info);
			}
			return info;
		}
	}

	private ClassInfo(Class<? extends ActiveRecordBase> arClass, ClassInfo parent) {
		this.arClass = arClass;
		this.parent = parent;
		if (isCommon()) {
			base = this;
		} else if (parent.isCommon()) {
			base = this;
			tableName = generateTableName(arClass.getName());
			viewName = tableName;
		} else {
			base = parent.base;
			tableName = parent.tableName;
			viewName = generateTableName(arClass.getName());
		}
		if (parent != null) {
			synchronized (parent.base) {
				columns.addAll(parent.columns);
				columnsMap.putAll(parent.columnsMap);
				duplicateField = parent.duplicateField;
			}
		}
		for (Field field : arClass.getDeclaredFields()) {
			if (field.isSynthetic()) {
				continue;
			}
			ActiveColumn column = ActiveColumn.create(field);
			if (column == null) {
				continue;
			}
			classColumns.add(column);
			// Association fields are not stored under their own name.
			if (column instanceof ActiveColumn.AssociationColumn) {
				continue;
			}
			if (columnsMap.containsKey(column.getName())) {
				duplicateField = arClass.getName() + "." + column.getName();
			} else {
				columns.add(column);
				columnsMap.put(column);
			}
		}
	}

	/**
	 * "com.acme.Note" gives "com_acme_Note"; any character that cannot stand in a plain SQL name
	 * becomes '_'.
	 */
	static String generateTableName(String className) {
		StringBuilder sb = new StringBuilder(className.length());
		for (int i = 0; i < className.length(); i++) {
			char c = className.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
				sb.append(c);
			} else {
				sb.append('_');
			}
		}
		return sb.toString();
	}

	/* ---------------- associations: the relationships between record classes ---------------- */

	/** The Base of each pair of classes and name, shared by all the associations between them. */
	static final HashMap<String, AssociationInfo.Base> associationBases = new HashMap<String, AssociationInfo.Base>();

	static AssociationInfo.Base getAssociationBase(Class<? extends ActiveRecordBase> hasClass, Class<? extends ActiveRecordBase> belongsClass, String name) {
		String key = hasClass.getName() + " " + belongsClass.getName() + " " + (name == null ? "" : normalize(name));
		synchronized (associationBases) {
			AssociationInfo.Base base = associationBases.get(key);
			if (base == null) {
				base = AssociationInfo.createBase(hasClass, belongsClass, name);
				associationBases.put(key, base);
			}
			return base;
		}
	}

	/**
	 * A custom association name as it goes into table and column names: any character that cannot
	 * stand in a plain SQL name becomes '_' ("due date" gives "due_date").
	 */
	static String normalize(String name) {
		return generateTableName(name.trim());
	}
	static AssociationInfo setAssociationInfo(Association<?> association, Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name) {
		return setAssociationInfo(association, left, right, name, 0);
	}
	/**
	 * Gives an association its info. left is the parent's class and right the associate's; the
	 * shared Base always names the has side (Association.isLeftSide) first. The association fields
	 * of the parent's class tree are registered on the way.
	 */
	static AssociationInfo setAssociationInfo(Association<?> association, Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name, int dependent) {
		boolean isLeftSide = association.isLeftSide();
		AssociationInfo.Base base = isLeftSide ? getAssociationBase(left, right, name) : getAssociationBase(right, left, name);
		AssociationInfo info = AssociationInfo.create(isLeftSide, base, left, association, right, dependent);
		RelationshipBase.register(left);
		return info;
	}
	/**
	 * The relationship of the outer class (or a superclass) with the inner class, or null.
	 */
	static RelationshipBase findRelationship(Session session, ActiveClassRef<ActiveRecordBase> outer, ActiveClassRef<ActiveRecordBase> inner) throws ActiveRecordException {
		return RelationshipBase.find(outer.getType(), inner.getType());
	}
	/**
	 * The relationship of this class (or a superclass) that the given one describes, or null.
	 */
	RelationshipBase findRelationship(RelationshipBase relationship) {
		return RelationshipBase.find(arClass, relationship);
	}
	String getTableName() {
		return tableName;
	}
	String getViewName() {
		return viewName;
	}
	/** The table of the root class, shared by the whole hierarchy; null for a common class. */
	ActiveRecordTable getTable() {
		if (isCommon()) {
			return null;
		}
		ClassInfo root = (ClassInfo) base;
		synchronized (root) {
			if (root.table == null) {
				root.table = new ActiveRecordTable(root);
			}
			return root.table;
		}
	}
	@SuppressWarnings("unchecked")
	Class<ActiveRecordBase> getType() {
		return (Class<ActiveRecordBase>) arClass;
	}
	Iterator<Column> getColumnsIterator() {
		synchronized (base) {
			return new ArrayList<Column>(columns).iterator();
		}
	}
	Column.Map getColumnsMap() {
		return columnsMap;
	}
	List<Column> getClassColumns() {
		return classColumns;
	}

	/**
	 * Adds a table column that no field of the class names (a foreign key, say) to this class and
	 * to every subclass whose info is already built; a name already present is left alone.
	 */
	void addColumn(Column column) {
		synchronized (classInfos) {
			for (ClassInfo info : classInfos.values()) {
				if (arClass.isAssignableFrom(info.arClass)) {
					synchronized (info.base) {
						if (!info.columnsMap.containsKey(column.getName())) {
							info.columns.add(column);
							info.columnsMap.put(column);
						}
					}
				}
			}
		}
	}

	/**
	 * Refuses a class that cannot be stored: a non-static inner class, a field name declared twice
	 * in the class tree, or a field of a type with no SQL column type.
	 */
	void check() throws ActiveRecordException {
		if (arClass.getEnclosingClass() != null && !Modifier.isStatic(arClass.getModifiers())) {
			throw new ActiveRecordException(ActiveRecordException.INNER_CLASS_NOT_SUPPORTED_ERR,
					"Inner class " + arClass.getName() + " must be static");
		}
		if (duplicateField != null) {
			throw new ActiveRecordException(ActiveRecordException.FIELD_EXISTS_IN_CLASS_TREE_ERR,
					"Field " + duplicateField + " already exists in the class tree");
		}
		Iterator<Column> it = getColumnsIterator();
		while (it.hasNext()) {
			Column column = it.next();
			if (column.getSqlCreateTableType() == null) {
				throw new ActiveRecordException("UnsupportedType: " + column.getType() + " of column " + column.getName());
			}
		}
	}

	/** Marks the class generated; an instance of it has been built. */
	void setGenerated() {
		generated = true;
	}

	/**
	 * The relationships of the association fields this class declares itself, leaving out those
	 * with no paired side (their use fails with error 5).
	 */
	List<RelationshipBase> getRelationships() {
		List<RelationshipBase> list = new ArrayList<RelationshipBase>();
		for (RelationshipBase relationship : RelationshipBase.getDeclared(arClass)) {
			if (relationship.info.type != 0) {
				list.add(relationship);
			}
		}
		return list;
	}
	/** The relationships of the association fields of this class and its superclasses. */
	Iterator<RelationshipBase> getRelationshipsIterator() {
		List<RelationshipBase> list = new ArrayList<RelationshipBase>();
		for (ClassInfo info = this; info != null && !info.isCommon(); info = info.parent) {
			list.addAll(info.getRelationships());
		}
		return list.iterator();
	}
	/** ActiveRecordBase and SingletonRecord: library classes that own no table. */
	boolean isCommon() {
		return arClass == ActiveRecordBase.class || arClass == SingletonRecord.class;
	}
	boolean isGenerated() {
		return generated;
	}
}
