package com.belraria.oasis.activerecord;

/**
 * A base class for singleton records.  These are persistent records with the restriction that only
 * one instance of the class may exist in the database.
 * <br/><br/>
 * The singleton records interface is managed with a static get() method, for example:
 * <pre>
 * public class MyConfiguration extends SingletonRecord {
 *     <i>&lt;data declarations...&gt;</i>
 *     ...
 *     public static MyConfiguration get() throws ActiveRecordException {
 *         return SingletonRecord.get(MyConfiguration.class);
 *     }
 *     <i>&lt;additional business logic...&gt;</i>
 *     ...
 * }
 * 
 * MyConfiguration configuration = MyConfiguration.get();
 * </pre>
 * <br/><br/>
 * Calls to SingletonRecord.get() must not be called from within a transaction or thread batch.
 * 
 */
public abstract class SingletonRecord extends ActiveRecordBase implements Annotation.Singleton {

	/**
	 * Refused inside a transaction or a thread batch (error code 2). The borrowed session is
	 * always released.
	 */
	static <T extends ActiveRecordBase> T getOrCreate(Class<T> singletonClass) throws ActiveRecordException {
		if (Transaction.active()) {
			throw new ActiveRecordException(ActiveRecordException.SINGLETON_IN_TRANSACTION_ERR,
			"ActiveRecordSingleton.get('" + singletonClass.getName() + "') must not be called within a transaction");
		}
		else if (ThreadBatch.active()) {
			throw new ActiveRecordException(ActiveRecordException.SINGLETON_IN_TRANSACTION_ERR,
			"ActiveRecordSingleton.get('" + singletonClass.getName() + "') must not be called within a thread batch");
		}

		Session session = Database.getDatabase().getSession();
		try {
			return getOrCreate(session, singletonClass);
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * Checks once without a transaction, then again inside one, so two callers cannot both insert
	 * the singleton.
	 */
	static <T extends ActiveRecordBase> T getOrCreate(Session session, Class<T> singletonClass)
			throws ActiveRecordException {
		T singleton = findSingleton(session, singletonClass);
		if (null == singleton) {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				// Check the singleton again within a critical section
				singleton = findSingleton(singletonClass);
				if (singleton == null) {
					singleton = ActiveRecord.newInstance(singletonClass);
					singleton.save();
					// Commits only when a new instance was saved; otherwise the transaction just
					// ends.
					DatabaseTransaction.commit(transaction);
				}
			}
			finally {
				// Runs even if save() throws, leaving the transaction uncommitted.
				DatabaseTransaction.end(transaction);
			}
		}
		return singleton;
	}

    public static <T extends ActiveRecordBase> T get(Class<T> singletonClass 
    		) throws ActiveRecordException {
    	return getOrCreate(singletonClass);
    }

    static <T extends ActiveRecordBase> T findSingleton(Class<T> arClass)
    		throws ActiveRecordException {
		Session session = Database.getDatabase().getSession();
		try {
			return findSingleton(session, arClass);
		}
		finally {
			Session.release(session);
		}
    }

	/**
	 * Returns null when the class has no stored class info. Otherwise it reads the first row whose
	 * _class_id matches.
	 */
	static <T extends ActiveRecordBase> T findSingleton(Session session, Class<T> arClass)
			throws ActiveRecordException {
        DatabaseClassInfo dbClassInfo = DatabaseClassInfo.get(session, arClass);
        if (dbClassInfo != null && dbClassInfo.exists()) {
            SqlStatement statement = new SqlStatement.SelectAllFirstFromWhere(
        			dbClassInfo.commonClassInfo.getTableName(),
        			"_class_id = ?", dbClassInfo.id);
            return (T) ActiveRecord.readFromQuery(session, dbClassInfo, statement);
        }
        return null;
    }

}
