package com.belraria.oasis.activerecord;

/**
 * <code>ActiveRecordCollection</code> represents a set of
 * <code>ActiveRecord</code> objects. Collections are created using
 * <code>getCollection</code>.
 *
 * @param <T>
 *            the <code>ActiveRecord</code> type of the collection
 */
public class ActiveRecordCollection<T extends ActiveRecordBase> extends
        AbstractCollection<T>
{

    /**
     * Private constructor that represents a collection of
     * {@link ActiveRecordBase} objects in a database which have the generic
     * type.
     *
     * @param classRef
     *            the class reference for the active record type
     */
    private ActiveRecordCollection(ActiveClassRef<T> classRef)
    {
        super(classRef);
    }

    /**
     * Private constructor that represents a collection of
     * {@link ActiveRecordBase} objects in a database which have the generic
     * type.
     *
     * @param arClass
     *            the class reference
     */
    private ActiveRecordCollection(Class<T> arClass)
    {
        // Relies on ActiveRecord.ref returning an ActiveClassRef for arClass.
        this((ActiveClassRef<T>) ActiveRecord.ref(arClass));
    }

    @Override
    Database getDatabase()
    {
        // The database comes from the class ref, so a collection built with
        // getCollection(Database, Class) uses that database.
        return classRef.getDatabase();
    }

    /**
     * Convenience method for creating a collection.
     *
     * @param <T>
     *            the class of the collection type
     * @param arClass
     *            the active record class
     * @return an <code>ActiveRecordCollection</code> object
     */
    public final static <T extends ActiveRecordBase> ActiveRecordCollection<T> getCollection(Class<T> arClass)
    {
        // Each call builds a new collection.
        return new ActiveRecordCollection<T>(arClass);
    }

    public final static <T extends ActiveRecordBase> ActiveRecordCollection<T> getCollection(ClassRef<T> classRef)
    {
        // classRef must be an ActiveClassRef. Any other ClassRef fails the cast with
        // ClassCastException.
        return new ActiveRecordCollection<T>((ActiveClassRef<T>) classRef);
    }

    /**
     * Convenience method for creating a collection.
     *
     * @param <T>
     *            the class of the collection type
     * @param database
     *            the database object
     * @param arClass
     *            the active record class
     * @return an <code>ActiveRecordCollection</code> object
     */
    public final static <T extends ActiveRecordBase> ActiveRecordCollection<T> getCollection(Database database,
            Class<T> arClass)
    {
        return new ActiveRecordCollection<T>((ActiveClassRef<T>) ActiveRecord
                .ref(database, arClass));
    }
    

    /**
     * Return a SqlFind<V> object that can be used to query the database for this
     * ActiveRecord collection using SQL.
     *
     * @return a Sql object that can be used to call SqlFind methods.
     * @throws ActiveRecordException
     */
    public <V extends T> SqlFind<V> sqlAll(ClassRef<V> activeRecordClass)
            throws ActiveRecordException
    {
        // Only activeRecordClass is passed on. This collection's own classRef is not used.
        return Sql.all(activeRecordClass);
    }

}
