/*
 * Ties an active record Java class to the database and class info held by ClassRefBase, and
 * creates such refs from a class, from a class info, or for a subclass.
 */
package com.belraria.oasis.activerecord;

/**
 * Active class ref base.
 *
 * @param 'T' The active class itself
 */
class ActiveClassRef<T extends ActiveRecordBase> extends ClassRefBase implements ClassRef<T> {

    Class<T> arClass;

    ActiveClassRef( Class<T> arClass ) {
        this.arClass = arClass;
    }

    ActiveClassRef( Database database, Class<T> arClass ) {
        super(database);
        this.arClass = arClass;
    }

    ActiveClassRef( Database database, ClassInfo classInfo, Class<T> arClass ) {
        super(database, classInfo);
        this.arClass = arClass;
    }

    ActiveClassRef( Database database, DatabaseClassInfo dbClassInfo, Class<T> arClass ) {
        super(database, dbClassInfo);
        this.arClass = arClass;
    }

    static <T extends ActiveRecordBase> ActiveClassRef<T> create( Class<T> arClass ) {
        return new ActiveClassRef<T>(arClass);
    }

    static <T extends ActiveRecordBase> ActiveClassRef<T> create( Database database, Class<T> arClass ) {
        return new ActiveClassRef<T>(database, arClass);
    }

    static <T extends ActiveRecordBase> ActiveClassRef<T> create( Database database, DatabaseClassInfo dbClassInfo, Class<T> arClass ) {
        return new ActiveClassRef<T>(database, dbClassInfo, arClass);
    }

    static ActiveClassRef<ActiveRecordBase> create( ClassInfo classInfo ) {
        return create(null, classInfo);
    }

    static ActiveClassRef<ActiveRecordBase> create( Database database, ClassInfo classInfo ) {
        // The type comes from the class info's arClass; the database may be null, as
        // create(ClassInfo) passes.
        return new ActiveClassRef<ActiveRecordBase>(database, classInfo, (Class<ActiveRecordBase>) classInfo.arClass);
    }

    @Override
    public Class<T> getType() {
        return arClass;
    }

    @Override
    int getId( Session session ) throws ActiveRecordException {
        // Returns 0 when the session finds no database class info; otherwise the stored id is
        // narrowed to int.
        DatabaseClassInfo dbClassInfo = this.getDatabaseInfo(session);
        if ( dbClassInfo != null ) {
            return (int)dbClassInfo.getId();
        }
        return 0;
    }

    @Override
    public boolean equals( Object obj ) {
        // Null and objects that are not ClassRef give false; any ClassRef implementation with the
        // same type compares equal, whatever its database.
        if ( !(obj instanceof ClassRef) ) {
            return false;
        }
        // Equality depends only on the referenced type.
        return arClass.equals(((ClassRef)obj).getType());
    }

    @Override
    public String toString() {
        return arClass.toString();
    }

    <V extends T> ClassRef<V> subClass( Class<V> activeRecordClass ) throws ActiveRecordException {
        // The new ref is built from this ref's database alone, not from its class info.
        return new ActiveClassRef<V>(getDatabase(), activeRecordClass);
    }
}
