package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;

/**
 * Holds the information of an association: the association class, the parent
 * and relationship classes, the dependent flag and the shared {@link Base}.
 */
final class AssociationInfo {
    /**
     * Built on the first getRelationship() call from relationshipClass, the base name and
     * dependent; later changes to those fields do not rebuild it.
     */
    private volatile RelationshipBase relationship; // gets built lazily
    
    Class<? extends Association<? extends ActiveRecordBase>> associationClass;
    Class<? extends ActiveRecordBase> parentClass;
    Class<? extends ActiveRecordBase> relationshipClass;

    Sql findSql;
    
    int dependent = 0;
    Base base;

    Base getBase() { 
        return base; 
    }
    
    boolean isLeftSide() { 
        // Uses the Left marker interface, not the class test of Association.isLeftSide.
        return Association.Left.class.isAssignableFrom(associationClass);
    }

    Field getParentField() {
        // Reads the field directly, so getRelationship() must have run first or this throws a
        // NullPointerException.
        return relationship.getParentField();
    }
    
    static AssociationInfo create(boolean isLeftSide, Base base, Class<? extends ActiveRecordBase> parentClass, 
            Association<? extends ActiveRecordBase> association, Class<? extends ActiveRecordBase> rClass, int dependent) {
        AssociationInfo info = new AssociationInfo();
        info.associationClass = Association.getClass(association);
        info.parentClass = parentClass;
        info.relationshipClass = rClass;
        info.dependent = dependent;
        info.base = base;
        return info;
    }
   

    
    /**
     * Create a Base. If name != null, then create a NamedBase
     * 
     */
    static Base createBase(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name) {
        // A null name gives an unnamed Base; NamedBase normalizes a non-null name.
        if (name != null) {
            return new NamedBase(left, right, name);
        }
        else {
            return new Base(left, right);
        }
    }

    /**
     * This is the part of the info that doesn't deal with any
     * instances, just the classes.
     * 
     * The two side classes are needed for the join table.
     */
    static class Base  {
        class BaseJoinTable extends JoinTable {
            BaseJoinTable(String joinTableName) {
                super(joinTableName);
            }

            @Override
            Base getBase() {
                return Base.this;
            }
        }

        protected Class<? extends ActiveRecordBase> left;
        protected Class<? extends ActiveRecordBase> right;
        
        BaseJoinTable table;

        Base(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right) {
            this.left = left;
            this.right = right;
        }

        String generateTableName() {
            return JoinTable.getJoinTableName(left, right, null);
        }
        
        /**
         * Base instance maintains the state of the joinTable
         * 
         * @return a JoinTable
         */
        synchronized JoinTable getJoinTable() {
            // Synchronized so that each Base creates its join table once and then always returns
            // the same instance.
            if (table == null) {
                table = new BaseJoinTable(generateTableName());
            }
            return table;
        }

        public Class<? extends ActiveRecordBase> getLeft() {
            return left;
        }

        public Class<? extends ActiveRecordBase> getRight() {
            return right;
        }
        
        String getName() {
            return null;
        }
    }
    
    /**
     * Named base
     * 
     * A base with a custom, normalized name. The name is part of the join
     * table name, so a named association gets a different join table than
     * an unnamed one between the same classes.
     */
    static class NamedBase extends Base {
        String name;
        
        NamedBase(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name) {
            super(left, right);
            this.name = ClassInfo.normalize(name);
        }
        
        @Override
        String generateTableName() {
            return JoinTable.getJoinTableName(left, right, name);
        }

        @Override
        String getName() {
            return name;
        }
    }

    Class<? extends Association<? extends ActiveRecordBase>> getAssociationClass() {
        return associationClass;
    }
    
    String getJoinTableName() {
        return getJoinTable().getName();
    }
    
    JoinTable getJoinTable() {
        return getBase().getJoinTable();
    }

    String getRelationshipName() {
        if (getBase().getName() == null) {
            // An unnamed association is named after the table of the right class.
            return ActiveRecord.tableName(base.right);
        }
        else {
            return getBase().getName();
        }
    }
    
    String getForeignKeyName() {
        // The key is derived from the left class and the optional custom name.
        return getForeignKeyName(base.getName(), base.left);
    }
    
    static String getForeignKeyName(String customKey, Class<? extends ActiveRecordBase> foreignClass) {
        return getForeignKeyName(customKey, ActiveRecord.tableName(foreignClass));
    }
    
    static String getForeignKeyName(String customKey, String foreignTableName) {
        // For table "users": a null customKey gives "users_id", customKey "owner" gives
        // "users_owner_id".
        StringBuilder b = new StringBuilder();
        b.append(foreignTableName);
        if (customKey != null) {
            b.append("_").append(customKey);
        }
        b.append("_id");
        return b.toString();
    }

    Sql getFindSql() {
        return findSql;
    }
    
    void setFindSql(Sql findSql) {
        this.findSql = findSql;
    }

    RelationshipBase getRelationship() {
        if (relationship == null) {
            synchronized(this) {
                if (relationship == null) {
                    relationship = Relationship.create(relationshipClass, base.getName(), dependent);
                }
            }
        }
        
        return relationship;
    }
    
    
}
