/*
 * Manages a many-to-many join table whose rows pair a has_id with a belongs_id, and each insert
 * also writes the next modification number. Helpers map a ManyToMany onto these columns according
 * to which side its parent is on. They also build the where clauses used for existence checks,
 * deletes and reads of associate ids. Turning change tracking on adds a trigger that copies each
 * deleted pair into a separate deleted table, together with the current modification number.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.List;

class JoinTable extends SyncableTable
{
	AssociationInfo.Base getBase()
	{
		return null;
	}


	/**
	 * These are static and shared by every JoinTable. Each insert overwrites their values after
	 * session.checkExclusiveAccess() and passes them on at once.
	 */
	static final Attribute modificationNumber  = new Attribute(DynamicColumn.modificationNumber);
	static final Attribute leftId = new Attribute(DynamicColumn.leftId);
	static final Attribute rightId = new Attribute(DynamicColumn.rightId);
	
	JoinTable(String name)
	{
		super(name);
		addColumn(DynamicColumn.idPrimaryKey);
		addColumn(DynamicColumn.leftId);
		addColumn(DynamicColumn.rightId);
	}

	/**
	 * Created lazily and cached in deletedTable; because the method is synchronized, concurrent
	 * callers get the same instance.
	 */
	@Override
	synchronized DeletedTable getDeletedTable() {
		if(deletedTable == null)
			deletedTable = new DeletedJoinTable(getDeletedTableName());
		
		return deletedTable;
	}
	
	@Override
	void trackChanges(Session session, boolean on) throws ActiveRecordException 
	{
		String triggerName = getDeletedTriggerName();

		// Turning tracking on creates the deleted table and the trigger in one transaction, but
		// only when the trigger is missing. Turning it off drops only the trigger and leaves the
		// deleted table in place.
		if(on) {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try
			{
				if(!Trigger.exists(session, triggerName)) {
					DeletedJoinTable deletedTable = new DeletedJoinTable(getDeletedTableName());
					deletedTable.create(session);

					// Builds, for example, CREATE TRIGGER t BEFORE DELETE ON users_groups BEGIN
					// INSERT INTO d (has_id, belongs_id, _mod_num) VALUES (OLD.has_id,
					// OLD.belongs_id, (s)); END. Here s is the modification-number read statement,
					// run as a subquery.
					StringBuilder sb = new StringBuilder();
					sb.append("CREATE TRIGGER ").append(triggerName);
					sb.append(" BEFORE DELETE ON ").append(getName());
					sb.append(" BEGIN ");
					sb.append("INSERT INTO ").append(deletedTable.getName()).append(" (");
					sb.append("has_id").append(", ");
					sb.append("belongs_id").append(", ");
					sb.append("_mod_num").append(')');
					sb.append(" VALUES (");
					sb.append("OLD.").append("has_id").append(", ");
					sb.append("OLD.").append("belongs_id").append(", ");
					sb.append('(').append(ModificationNumber.getReadStatement(session)).append(')');
					sb.append(')').append(';');
					sb.append(" END");

					try
					{
						WriteQuery.execute(session, sb.toString());
					}
					catch(SQLException e)
					{
						// The trigger may have been created concurrently; only fail if it really doesn't exist.
						if(!Trigger.exists(session, triggerName))
							throw new ActiveRecordException(e);
					}
				}
				DatabaseTransaction.commit(transaction);
			}
			finally
			{
				// Runs whether or not commit was reached, including when the trigger statement
				// throws.
				DatabaseTransaction.end(transaction);
			}
		} else {
			if(Trigger.exists(session, triggerName))
			{
				DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
				try
				{
					Trigger.deleteIfExists(session, triggerName);
					DatabaseTransaction.commit(transaction);
				}
				finally
				{
					DatabaseTransaction.end(transaction);
				}
			}
		}
	}

	/**
	 * Joins the two table names and the optional name with underscores. For example, users, groups
	 * and admin give users_groups_admin, or users_groups when name is null. Swapping left and
	 * right gives a different name.
	 */
	static String getJoinTableName(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(ActiveRecord.tableName(left));
		sb.append('_');
		sb.append(ActiveRecord.tableName(right));
		if(name != null)
		{
			sb.append('_');
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Same naming as the Class overload, using ClassInfo table names.
	 */
	static String getJoinTableName(ClassInfo left, ClassInfo right, String name)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(left.getTableName());
		sb.append('_');
		sb.append(right.getTableName());
		if(name != null)
		{
			sb.append('_');
			sb.append(name);
		}
		return sb.toString();
	}
	
	@Override
	void afterCreate(Session session) throws ActiveRecordException
	{
		// Both id columns are indexed because lookups filter on either one, depending on which
		// side the parent is.
		super.afterCreate(session);
		createIndex(session, "has_id");
		createIndex(session, "belongs_id");
	}

	void insert(Session session, ManyToMany<? extends ActiveRecordBase> manyToMany, ActiveRecordBase associate) throws ActiveRecordException
	{
		session.checkExclusiveAccess();
		JoinTable.modificationNumber.value = ModificationNumber.getNext(session);
		JoinTable.leftId.value = getLeftId(manyToMany, associate);
		JoinTable.rightId.value = getRightId(manyToMany, associate);

		insert(session, JoinTable.modificationNumber, JoinTable.leftId, JoinTable.rightId);
	}

	/**
	 * Unlike the ManyToMany overload, left always fills the left id and right the right id, with
	 * no side check.
	 */
	void insert(Session session, ActiveRecordBase left, ActiveRecordBase right) throws ActiveRecordException
	{
		session.checkExclusiveAccess();
		JoinTable.modificationNumber.value = ModificationNumber.getNext(session);
		JoinTable.leftId.value = left.getId();
		JoinTable.rightId.value = right.getId();

		insert(session, JoinTable.modificationNumber, JoinTable.leftId, JoinTable.rightId);
	}

	/**
	 * Always gives "has_id = ? AND belongs_id = ?", taking the left id and then the right id; the
	 * argument does not change the result.
	 */
	static String getItemExistsWhere(ManyToMany<? extends ActiveRecordBase> manyToMany) throws ActiveRecordException
	{
		//	already exists?
		StringBuilder sb = new StringBuilder();
		sb.append("has_id").append(" = ?").append(" AND ");
		sb.append("belongs_id").append(" = ?");
		return sb.toString();
	}

	static boolean exists(Session session, ManyToMany<? extends ActiveRecordBase> manyToMany, ActiveRecordBase associate) throws ActiveRecordException
	{
		JoinTable table = manyToMany.getJoinTable();

		Object row = table.read(
				session,
				DynamicColumn.idPrimaryKey,
				getItemExistsWhere(manyToMany),
				getLeftId(manyToMany, associate),
				getRightId(manyToMany, associate));

		return null != row;
	}

	static String getItemExistsWhere() throws ActiveRecordException
	{
		//	already exists?
		StringBuilder sb = new StringBuilder();
		sb.append("has_id").append(" = ?").append(" AND ");
		sb.append("belongs_id").append(" = ?");
		return sb.toString();
	}

	/**
	 * Finds the first row id for the pair and deletes only that row, so only one of several
	 * duplicate pairs goes. Returns 0 when none match. The static delete removes every matching
	 * row.
	 */
	int deleteOne(Session session, long leftId, long rightId) throws ActiveRecordException
	{
		session.checkExclusiveAccess();
		try
		{
			SqlStatement sql = new SqlStatement.SelectFirstFromWhere("id", getName(), getItemExistsWhere(), leftId, rightId);
			Long id = ReadQuery.getLong(session, sql.getStatement(), sql.getParams());

			if(id == null)
				return 0;

			return delete(session, "id = ?", id);
		}
		catch(SQLException e)
		{
			throw new ActiveRecordException(e);
		}
	}

	static void delete(Session session, ManyToMany<? extends ActiveRecordBase> manyToMany, ActiveRecordBase associate) throws ActiveRecordException
	{
		try
		{
			JoinTable table = manyToMany.getJoinTable();
			table.delete(session, getItemExistsWhere(manyToMany), getLeftId(manyToMany, associate), getRightId(manyToMany, associate));
		}
		catch(SQLException e)
		{
			throw new ActiveRecordException(e);
		}
	}

	static String getParentWhere(ManyToMany<? extends ActiveRecordBase> manyToMany) throws ActiveRecordException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(JoinTable.getParentColumnName(manyToMany)).append(" = ?");
		return sb.toString();
	}

	static void deleteAll(Session session, ManyToMany<? extends ActiveRecordBase> manyToMany) throws ActiveRecordException
	{
		try
		{
			JoinTable table = manyToMany.getJoinTable();
			// Removes every row whose parent-side column holds the parent's id.
			table.delete(session, getParentWhere(manyToMany), manyToMany.parent.getId());
		}
		catch(SQLException e)
		{
			throw new ActiveRecordException(e);
		}
	}

	/**
	 * Returns the associate-side ids linked to the parent, or null rather than an empty list when
	 * the join table does not exist.
	 */
	static List<Long> readAllAssociateIds(Session session, ManyToMany<? extends ActiveRecordBase> manyToMany) throws ActiveRecordException
	{
		JoinTable table = manyToMany.getJoinTable();
		try
		{
			return table.readAll(session, JoinTable.getAssociateColumnName(manyToMany), Long.class, getParentWhere(manyToMany), manyToMany.parent.getId());
		}
		catch(SQLException e)
		{
			if(SqliteAccess.isNoSuchTableSQLException(e, table))
				return null;
			else
				throw new ActiveRecordException(e);
		}
	}

	/**
	 * The parent fills has_id on the has side, otherwise the associate does. For example, parent 5
	 * and associate 9 give has_id 5 and belongs_id 9 on the has side, and has_id 9 and belongs_id
	 * 5 on the other.
	 */
	static long getLeftId(ManyToMany<? extends ActiveRecordBase> manyToMany, ActiveRecordBase associate)
	{
		return manyToMany.isHasSide() ? manyToMany.parent.getId() : associate.getId();
	}

	static long getRightId(ManyToMany<? extends ActiveRecordBase> manyToMany, ActiveRecordBase associate)
	{
		return manyToMany.isHasSide() ? associate.getId() : manyToMany.parent.getId();
	}

	static String getParentColumnName(ManyToMany<? extends ActiveRecordBase> manyToMany)
	{
		return manyToMany.isHasSide() ? "has_id" : "belongs_id";
	}

	static String getAssociateColumnName(ManyToMany<? extends ActiveRecordBase> manyToMany)
	{
		return manyToMany.isHasSide() ? "belongs_id" : "has_id";
	}
}
