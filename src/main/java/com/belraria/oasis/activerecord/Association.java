/*
 * Base of the association objects that link a parent record to records of a relationship class. It
 * also holds the static helpers that unwrap the To, One and Many boxes stored in record fields
 * into these associations. Each constructor records the parent through ainit and gets a shared
 * AssociationInfo from ClassInfo.setAssociationInfo, which then answers the name, dependency and
 * relationship queries. The get and getBase helpers read an association field of a record by
 * reflection and use instanceof checks to reach the Association behind a wrapper. The nested Data
 * class picks the database and session for an operation from the parent and an optional associate.
 */
package com.belraria.oasis.activerecord;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for the association implementations behind the
 * {@link One} and {@link Many} interfaces. This class also has a lot of static
 * methods to get to the underlying implementations of these.
 */
public abstract class Association<T extends ActiveRecordBase> {
    /**
     * Metadata shared through ClassInfo. Every constructor except the no-argument one sets it, and
     * all the name, dependency and relationship getters below read it.
     */
    AssociationInfo associationInfo; 
    /**
     * Owning record. Only the constructors that take a parent or a One/Many set it, so getParent,
     * getParentClass and getChildClassRef need one of those constructors.
     */
    ActiveRecordBase parent;
    Sql displayOptions = null;
    /**
     * Only this value counts as dependent in isDependent(); DEPENDENT_IF_ORPHAN (2) does not.
     */
    @Deprecated
    public static final int DEPENDENT = 1;
    @Deprecated
    public static final int DEPENDENT_IF_ORPHAN = 2;
    
    /**
     * Unchecked cast of the class stored in the info; setRelationshipClass can replace that class
     * later.
     */
    public Class<? extends T> getRelationshipClass() {
		return (Class<? extends T>) associationInfo.relationshipClass;
	}

	public Class<? extends ActiveRecordBase> getParentClass() {
		// Resolved from the parent instance through ActiveRecord.getClass, so a parent must be
		// set.
		return ActiveRecord.getClass(parent);
	}

	/**
     * Construct an association between the left and the right class.
     */
    protected Association(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right) {
        // Class-level association with no parent instance; the name passed is null, so the info
        // gets an unnamed Base.
        associationInfo = ClassInfo.setAssociationInfo(this, left, right, null);
    }
    
    /**
     * Only records the parent; the relationship class reaches the metadata through the
     * setAssociationInfo call that each constructor makes right after this.
     */
    void ainit(ActiveRecordBase parent, Class<? extends T> relationshipClass) {
        this.parent = parent;
    }
    
    /**
     * parent must be non-null, because its runtime class becomes the left class of the association
     * info.
     */
    protected Association(ActiveRecordBase parent, Class<? extends T> relationshipClass) {
        ainit(parent, relationshipClass);
        associationInfo = ClassInfo.setAssociationInfo(this, parent.getClass(), relationshipClass, null);
    }
    
    protected Association(ActiveRecordBase parent, Class<? extends T> relationshipClass, String name) {
        ainit(parent, relationshipClass);
        associationInfo = ClassInfo.setAssociationInfo(this, parent.getClass(), relationshipClass, name);
    }

    /**
     * The int flag is kept in the info exactly as given and is later compared by isDependent().
     */
    protected Association(ActiveRecordBase parent, Class<? extends T> relationshipClass, int dependent) {
        ainit(parent, relationshipClass);
        associationInfo = ClassInfo.setAssociationInfo(this, parent.getClass(), relationshipClass, null, dependent);
    }

    protected Association(ActiveRecordBase parent, Class<? extends T> relationshipClass, String name, int dependent) {
        ainit(parent, relationshipClass);
        associationInfo = ClassInfo.setAssociationInfo(this, parent.getClass(), relationshipClass, name, dependent);
    }

    /**
     * Copies the parent, child class, name and options from the relationship of an existing Many.
     * to must be an AbstractToMany, otherwise the cast in getAbstractToMany throws
     * ClassCastException.
     */
    Association(Many<T> to) {
        Relationship<T> relationship = getAbstractToMany(to).getRelationship();
        ainit(to.getParent(), relationship.childClass);
        associationInfo = ClassInfo.setAssociationInfo(this, to.getParent().getClass(), relationship.childClass, 
                relationship.name, relationship.getOptions());
    }

    Association(One<T> to) {
        // Same as the Many variant, except that to must be an AssociationBase.AbstractToOne.
        Relationship<T> relationship = getAbstractToOne(to).getRelationship();
        ainit(to.getParent(), relationship.childClass);
        associationInfo = ClassInfo.setAssociationInfo(this, to.getParent().getClass(), relationship.childClass, 
                relationship.name, relationship.getOptions());
    }

    /**
     * Leaves both associationInfo and parent null, so a subclass using it must fill them in before
     * any getter is called.
     */
    protected Association() {
    }

    /**
     * Not implemented; always throws.
     * 
     * @throws ActiveRecordException always.
     */
    public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
    	throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR, "Not implemented yet");
    }

    /* -------------- Static get methods for the interface instances ---------------- */
    static final <C extends ActiveRecordBase> AssociationBase.AbstractToOne<C> getAbstractToOne(To<C> to) {
        // Unchecked cast; a To that is not an AbstractToOne throws ClassCastException here.
        return (AssociationBase.AbstractToOne<C>) to;
    }
    

    @SuppressWarnings("unchecked")
    static final <C extends ActiveRecordBase> AbstractToMany<C> getAbstractToMany(To<C> to) { 
        return (AbstractToMany<C>) to; // generification to the same class Type is not necessary
    }

    String getRelationshipName() {
        return associationInfo.getRelationshipName();
    }

    @SuppressWarnings("unchecked")
    public Relationship<T> getRelationship() {
        // AssociationInfo builds this object on the first call from the relationship class, name
        // and dependent flag, then caches it.
        return (Relationship<T>) associationInfo.getRelationship();
    }

    boolean isDependent() {
        return associationInfo.dependent == DEPENDENT;
    }

    boolean isNamed() {
        // An unnamed Base returns null from getName and a NamedBase returns its normalized name,
        // so this is true only for named associations.
        return associationInfo.getBase().getName() != null;
    }

    String getName() {
        return associationInfo.getBase().getName();
    }

    /**
     * Returns the same value as getName(), because the base name serves as the custom key.
     */
    String getCustomKey() {
        return associationInfo.getBase().getName();
    }

    void setDependent(int dependent) {
        associationInfo.dependent = dependent;
    }

    void setRelationshipClass(Class<? extends ActiveRecordBase> relationshipClass) {
        associationInfo.relationshipClass = relationshipClass;
    }

    /**
     * Fallback for queries on an association whose parent is not saved yet:
     * an empty list for list queries, otherwise 0.
     */
    <V extends ActiveRow> Object executeAllFailed(int type, Class<V> arClass) {
        ActiveRecordException.fineAndFinerStack("Don't call count/find/update on an association when the parent is not saved yet. Use get(All)/getCount instead");
        // This is a bit test, so any type with the FIND bit set gets an empty list, even when
        // combined with other flags; a type without that bit gets 0.
        if ((type & SqlStatement.FIND) != 0) {
            return new ArrayList<>();
        }
        // Autoboxed to Integer, so callers must cast the returned Object to read the count.
        return 0;
    }

    @SuppressWarnings("unchecked")
    static <T extends Association> Class<T> getClass(T association) {
        return (Class<T>) association.getClass();
    }

    boolean isLeftSide() {
        return isLeftSide(getClass());
    }

    static boolean isLeftSide(Class<?> type) {
        // HasAndBelongsToMany and HasAssociation implementations count as the left side; every
        // other association class is the right side.
        return HasAndBelongsToMany.class.isAssignableFrom(type) || HasAssociation.class.isAssignableFrom(type);
    }

    AssociationInfo getInfo() {
        return associationInfo;
    }

    AssociationInfo.Base getBase() {
        return getInfo().getBase();
    }

    /**
     * Get the association behind the association field of a record.
     */
    @SuppressWarnings("unchecked")
    static Association<ActiveRecordBase> get(ActiveRecordBase record, Field field) throws ActiveRecordException {
        // Reflective read of the field value; getBase wraps any reflection exception in an
        // ActiveRecordException.
        To<ActiveRecordBase> associationBase = getBase(record, field);
        // Checked in order: a direct Association is returned as it is, and then each wrapper kind
        // hands out the association it holds.
        if (associationBase instanceof Association) {
            return (Association<ActiveRecordBase>) associationBase;
        }
        if (associationBase instanceof BelongsToBase) {
            return ((BelongsToBase) associationBase).getAssociation();
        }
        if (associationBase instanceof HasOneBase) {
            return ((HasOneBase) associationBase).getAssociation();
        }
        if (associationBase instanceof HasManyBase) {
            return ((HasManyBase) associationBase).getAssociation();
        }
        if (associationBase instanceof HasAndBelongsToManyBase) {
            return ((HasAndBelongsToManyBase) associationBase).getAssociation();
        }
        if (associationBase instanceof BelongsToAndHasManyBase) {
            return ((BelongsToAndHasManyBase) associationBase).getAssociation();
        }
        // Reached when the field holds null or a To of none of the kinds above.
        return null;
    }

    @SuppressWarnings("unchecked")
    static To<ActiveRecordBase> getBase(Object record, Field field) throws ActiveRecordException {
        // The field must be accessible from this package and record must be an instance of the
        // field's declaring class; otherwise the reflection exception is rethrown wrapped.
        try {
            return (To<ActiveRecordBase>) field.get(record);
        } catch (SecurityException e) {
            throw new ActiveRecordException(e);
        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException(e);
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException(e);
        }
    }
    
    /**
     * Get the association instance behind a {@link Many}.
     * 
     * @param many the {@link Many} interface to get the association of.
     * @return the association, or null if the instance is of an unknown kind.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    static <A extends ActiveRecordBase> Association<A> getAssociation(Many<A> many) {
        // Only three kinds are recognised here; anything else gives null.
        if (many instanceof Association) {
            return (Association<A>) many;
        }
        else if (many instanceof HasManyBase) {
            return ((HasManyBase) many).getAssociation();
        }
        else if (many instanceof ManyToManyBase) {
            return ((ManyToManyBase) many).getAssociation();
        }
        else {
            return null;
        }
    }

    
    @Deprecated
    @SuppressWarnings("unchecked")
    static <A extends ActiveRecordBase> ManyToMany<A> getManyToManyAssociation(To<A> manyToMany) {
        if (manyToMany instanceof Association) {
            return (ManyToMany<A>) manyToMany;
        }
        else {
            // A non-Association argument must be a ManyToManyBase, otherwise the cast throws
            // ClassCastException.
            return (ManyToMany<A>) ((ManyToManyBase) manyToMany).getAssociation();
        }
    }
    
    @Deprecated
    @SuppressWarnings("unchecked")
    static <A extends ActiveRecordBase> BelongsTo<A> getBelongsToAssociation(To<A> toOne) {
        if (toOne instanceof Association) {
            return (BelongsTo<A>) toOne;
        }
        else {
            return  (BelongsTo<A>) ((BelongsToBase) toOne).getAssociation();
        }
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    static <A extends ActiveRecordBase> HasOne<A> getHasOneAssociation(To<A> toOne) {
        if (toOne instanceof Association) {
            return (HasOne<A>) toOne;
        }
        else {
            return (HasOne<A>) ((HasOneBase) toOne).getAssociation();
        }
    }

    @SuppressWarnings("unchecked")
    static <A extends ActiveRecordBase> HasMany<A> getHasManyAssociation(To<A> toMany) {
        if (toMany instanceof Association) {
            return (HasMany<A>) toMany;
        }
        else {
            return (HasMany<A>) ((HasManyBase) toMany).getAssociation();
        }
    }

    static <A extends ActiveRecordBase> HasAssociation<A> getHasAssociation(To<A> to) {
        // Decides only by Many: every Many goes to getHasManyAssociation, and everything else is
        // treated as a has-one.
        if (to instanceof Many) {
            return getHasManyAssociation(to);
        }
        else {
            return getHasOneAssociation(to);
        }
    }

    public T build() throws ActiveRecordException {
        // Delegates to build(Class) with the relationship class, so the result depends on whether
        // the concrete subclass overrides that overload.
        return build(getType());
    }
    
    /* --------------------------- To interface ------------------------------- */
    /**
     * Marker interface
     */
    static interface Left {
    }
    
    /**
     * Marker interface
     */
    static interface Right {
    }
    
    
    /**
     * Common face of every box stored in an association field: the related class, its class
     * reference, the owning record and the relationship description.
     */
    public static interface To<T extends ActiveRecordBase> extends Serializable {
    	public Class<T> getType();
    	
    	public ClassRef<T> getChildClassRef();
    	
    	public ActiveRecordBase getParent();
    	
        public Relationship<T> getRelationship();
    }
 
    /* --------------- One interface ---------------------- */
    public interface One<T extends ActiveRecordBase> extends To<T> {
        public T get() throws ActiveRecordException;

        public T find() throws ActiveRecordException;

        public void set(T associate) throws ActiveRecordException;

        public void set(Batch batch, T associate) throws ActiveRecordException;

        public T build() throws ActiveRecordException;

        public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException;

        long getId() throws ActiveRecordException;

        public boolean is(ActiveRecordBase one) throws ActiveRecordException;

        public void clearInMemoryAssociate();
    }

    /* ------------------ Many interface ----------------- */
    public interface Many<T extends ActiveRecordBase> extends Collection<T>, To<T> {
        public void push(T associate) throws ActiveRecordException;

        public void push(Batch batch, T associate) throws ActiveRecordException;

        public void remove(T associate) throws ActiveRecordException;

        public void remove(Batch batch, T associate) throws ActiveRecordException;

        public void clear() throws ActiveRecordException;

        public void clear(Batch batch) throws ActiveRecordException;

        public int getCount() throws ActiveRecordException;

        public T get(int index) throws ActiveRecordException;

        public List<T> getAll() throws ActiveRecordException;

        public List<T> getAllIncremental(int offset, int limit) throws ActiveRecordException;

        public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException;

        public T build() throws ActiveRecordException;

        public void clearInMemoryAssociates();
    }
    
    /**
     * Collection-backed Many that keeps its Relationship; subclasses supply the association info.
     */
    static abstract class AbstractToMany<T extends ActiveRecordBase> extends AbstractCollection<T> implements Many<T> { 
        Relationship<T> relationship;

        public ClassRef<T> getChildClassRef() {
        	// Uses the class ref that the constructor passed to the superclass.
        	return this.getClassRef();
        }
        
        AbstractToMany(Relationship<T> relationship) {
            // The class ref is created with a null database; getDatabase instead resolves the
            // database through the parent on each call.
            super(relationship.getChildClassRef(null));
            this.relationship = relationship;
        }
        
        @Override
        Database getDatabase() {
            // getParent() must return a record, otherwise this throws NullPointerException.
            return this.getParent().getDatabase();
        }
        
        void put(T associate) throws ActiveRecordException {
	        // Behaves exactly as push(associate).
	        push(associate);
		}
        
        abstract AssociationInfo getAssociationInfo();

        public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
            // Typed builds throw an unchecked exception here, unlike Association.build(Class),
            // which throws the checked ActiveRecordException.
            throw new UnsupportedOperationException("nope");
        }

        public Relationship<T> getRelationship() {
            return relationship;
        }
    } 
    
    interface _ManyToMany<T extends ActiveRecordBase> extends Many<T> {
    }

    /**
     * Returns the relationship class.
     * 
     * @return the class.
     */
    @SuppressWarnings("unchecked")
    public Class<T> getType() {
        return (Class<T>) getRelationshipClass();
    }
    
    public ActiveRecordBase getParent() {
    	return parent;
    }
    
    /* -------------------------------------------------------------- */
    /* ---------------------------- DATA -------------------------------*/
    /* -------------------------------------------------------------- */
    static abstract class Data {
    	
    	/**
    	 * Relationship metadata; getBelongsToData uses it to choose the field to read on the
    	 * associate.
    	 */
    	RelationshipBase.Info info;
    	
        /**
         * Each subclass supplies its To box, and the final getters below all delegate through it.
         */
        abstract To<ActiveRecordBase> getTo();
        
        final ActiveRecordBase getParent() {
        	return getTo().getParent();
        }
        
        final ClassRefBase getChildClassRef() {
        	return (ClassRefBase) getTo().getChildClassRef();
        }

        final Relationship<ActiveRecordBase> getRelationship() {
            return getTo().getRelationship();
        }

        
        /**
         * Get the database where this association resides, looking at the
         * parent and the associate.
         * 
         * @param associate the associate, may be null
         * @return the database
         */
        Database getDatabase(ActiveRecordBase associate) {
        	ActiveRecordBase first;
        	ActiveRecordBase second;
        	// With side 2 the parent is checked first; with any other side the associate is
        	// checked first.
        	if (getRelationship().side == 2) {
        		first = getParent();
        		second = associate;
        	}
        	else {
        		first = associate;
        		second = getParent();
        	}
        	
        	// With no first record the second record's database decides; for example, when the
        	// side is not 2 and the associate is null, the parent's database is used.
        	if (first == null) return second.getDatabase();
        	// If first.checkDatabase() returns null, second.checkDatabase() is tried next, and
        	// only when that is also null does first.getDatabase() decide.
        	Database ret = first.checkDatabase();
        	if (ret == null) {
        		if (second != null) {
        			ret = second.checkDatabase();
        		}
        		if (ret == null) {
        			ret = first.getDatabase();
        		}
        	}
        	return ret;
        }
        
	
        /**
         * Get the Session
         * @param associate the associate, may be null
         * 
         * @return the session of the database of this association.
         */
        Session getSession(ActiveRecordBase associate) {
            // Session of whichever database getDatabase picks for this associate.
            return getDatabase(associate).getSession();
        }

    	@SuppressWarnings("unchecked")
    	BelongsToData getBelongsToData(ActiveRecordBase associate) throws ActiveRecordException {
			// With no associate there is nothing to read, so null is returned.
			if (associate == null) return null;
			Field rightField = info.getRightField(associate);
			To<ActiveRecordBase> belongsToB = getBase(associate, rightField);
			// Wrapper boxes and direct BelongsTo associations both keep a BelongsToData; any other
			// value fails the cast in the else branch.
			if (belongsToB instanceof BelongsToBase) { 
				return ((BelongsToBase) belongsToB).getData();
			}
			else {
				return ((BelongsTo<ActiveRecordBase>) belongsToB).getData();
			}
		}
        
       
    }
    
    /**
     * Because of the parallel inheritance structure, you have to infer the correct data from
     * the class of the field value.
     */
    @SuppressWarnings("unchecked")
    static BelongsToData getBelongsToData(ActiveRecordBase record, RelationshipBase relationship) throws ActiveRecordException {
        BelongsToData d;
        // Reads the relationship's field of record by reflection, then takes the data field from
        // whichever of the two kinds the field holds.
        To<ActiveRecordBase> belongsTo = getBase(record, relationship.getField());
        if (belongsTo instanceof BelongsToBase) {
            BelongsToBase b = (BelongsToBase) belongsTo;
            d = b.data;
        }
        else {
        	BelongsTo<ActiveRecordBase> b = (BelongsTo<ActiveRecordBase>) belongsTo;
        	d = b.data;
        }
        return d;
    }

    public SqlFind<T> sqlAll() throws ActiveRecordException {
    	// notImplemented() is called first, and the null return is reached only if it does not
    	// throw.
    	ActiveRecordException.notImplemented();
		return null;
	}
    
    public ActiveClassRef<T> getChildClassRef() {
		// Bound to the parent's database and the relationship type, so it needs a parent.
		return ActiveClassRef.create(getParent().getDatabase(), getType());
	}

}
