package com.belraria.oasis.activerecord;

/**
 * Class to hold SQL statements related constructs like {@link Sql} for permforming sql operations.
 * 
 */
public abstract class Statement {
	
	/*
	 * Helper functions needed so that someone outside of the Statement class
	 * does not need to know about SqlRecord and UpdateSet
	 */
	static <T extends ActiveRecordBase> ClassInfo getClassInfo(SqlFind<T> findAll) {
		// Throws ClassCastException unless findAll is an AbstractStatement.SqlRecord.
		return ((AbstractStatement.SqlRecord<T>)findAll).classRef.getInfo();
	}
	
	static <T extends ActiveRecordBase> ClassInfo getClassInfo(UpdateAll<T> updateAll) {
		// Works for values from Sql.update, which always returns an UpdateSet.
		return ((UpdateSet<T>)updateAll).classInfo;
	}

	static class UpdateSet<T extends ActiveRecordBase> extends SqlStatement.UpdateAllFromWhere implements UpdateAll<T> {

		ClassInfo classInfo;

		UpdateSet(ClassInfo classInfo, String[] fields, String where,
				Object... params) {
			// The table name comes from classInfo, so fields and where refer to that table.
			super(fields, classInfo.getTableName(), where, params);
			this.classInfo = classInfo;
		}

		public Class<T> getType() {
			// Casting through the raw Class type allows the unchecked conversion to Class<T>.
			return (Class<T>) (Class) classInfo.arClass;
		}

		/**
		 * The follow operations are not supported for UpdateSets
		 */
		public void setFindStatement(String findStatement) {

		}

		public void setParams(Object[] params) {

		}

		public String getCountStatement(Session session)
				throws ActiveRecordException {
			// Callers get null for both the count and the find statement.
			return null;
		}

		public String getFindStatement(Session session)
				throws ActiveRecordException {
			return null;
		}

		public void setCountStatement(String countStatement) {}

		public void setLimit(int limit) {}

		public void setOffset(int offset) {}
	}
	
	interface UpdateAll<T extends ActiveRecordBase> extends Any<T> {}

	public static class Sql {

		static <T extends ActiveRecordBase> UpdateAll<T> update(
				ClassInfo classInfo, String[] fields, String where,
				Object... params) {
			return new UpdateSet<T>(classInfo, fields, where, params);
		}
	}
}
