/*
 * Holds AbstractToOne, the base for one-valued To boxes. It keeps the Relationship given at
 * construction and answers getType, getRelationship and getChildClassRef from it; the last of
 * these also needs the parent's database.
 */
package com.belraria.oasis.activerecord;

/**
 * All the different Association classes get stashed into "To" boxes. To get
 * their specific methods, the "To" has to be inspected.
 */ 
class AssociationBase {
    static abstract class AbstractToOne<T extends ActiveRecordBase> implements Association.One<T> {
        public Relationship<T> relationship;

        
        public ClassRef<T> getChildClassRef() {
        	// Computed on each call from the parent's database, so getParent() must return a
        	// record.
        	return getRelationship().getChildClassRef(getParent().getDatabase());
        }
        
        public AbstractToOne(Relationship<T> relationship) {
            this.relationship = relationship;
        }

        public Class<T> getType() {
            return relationship.childClass;
        }

        public Relationship<T> getRelationship() {
            return relationship;
        }
        
        abstract AssociationInfo getAssociationInfo();

        public T build() throws ActiveRecordException {
            // The result depends on the subclass's build(Class).
            return build(getType());
        }
        
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(256);
            b.append("One<").append(relationship).append(">");
            return b.toString();
        }
    }

}
