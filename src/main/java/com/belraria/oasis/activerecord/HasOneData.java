/*
 * Tracks the one associate on the owning side of a one-to-one link. It keeps a pending associate
 * (newAssociate) apart from the last saved one (currentAssociate), and foreign-key changes go
 * through the associate's BelongsToData. set and build record the choice, and save writes the
 * pending associate's BelongsToData and moves it to currentAssociate. get and getId look first at
 * the pending associate, then the saved one, then query the foreign key column.
 */
package com.belraria.oasis.activerecord;

abstract class HasOneData extends Association.Data
{
	/**
	 * Associate chosen but not yet written by save(); get() and getId() check it before
	 * currentAssociate.
	 */
	ActiveRecordBase newAssociate;
	ActiveRecordBase currentAssociate;
	
	/**
	 * A null belongsToData is looked up from the associate. For a new parent, a saved associate
	 * makes the parent save first so a real id can go into the link, and a new associate gets id 0
	 * for now. For a saved parent, the old associate is detached with setSaved(null, this). When
	 * the new associate is null it is also destroyed under dependent destroy, unless its data is
	 * marked noSave.
	 */
	void doSet(ActiveRecordBase associate, BelongsToData belongsToData) throws ActiveRecordException
	{
		ActiveRecordBase parent = getParent();
		
		if(belongsToData == null)
			belongsToData = getBelongsToData(associate);
				
		if(parent.isNewRecord())
		{
			if(associate == null)
			{
				ActiveRecordBase oldAssociate = get();
				if(oldAssociate != null)
				{
					BelongsToData oldBelongsToData = getBelongsToData(oldAssociate);
					oldBelongsToData.setCurrentAssociateId(0);
				}
			}
			else
			{
				belongsToData.newAssociate = parent;
				if(associate.isNewRecord())
				{
					belongsToData.newAssociateId = 0;
				}
				else
				{
					// The parent is saved in the associate's session, so parent.getId() is a real
					// id before it is copied into newAssociateId.
					Session session = getSession(associate);
					try
					{
						parent.save(session);
						belongsToData.newAssociateId = parent.getId();
						belongsToData.save(session);
					}
					finally
					{
						Session.release(session);
					}
				}
			}
		}
		else
		{
			if(associate == null)
			{
				ActiveRecordBase oldAssociate = get();
				if(oldAssociate != null)
				{
					BelongsToData oldBelongsToData = getBelongsToData(oldAssociate);
					// The data objects are being reused to save one half.
					oldBelongsToData.setSaved(null, this);
					if(info.left.relationship.isDependentDestroy() && !oldBelongsToData.noSave)
						oldAssociate.destroy();
				}
			}
			else
			{
				// Clean out the old associate, then mark the new one as saved against the parent.
				ActiveRecordBase oldAssociate = get();
				if(oldAssociate != null)
				{
					BelongsToData oldBelongsToData = getBelongsToData(oldAssociate);
					oldBelongsToData.setSaved(null, this);
				}
				
				belongsToData.setSaved(parent, this);
			}
		}

		// This is set last because get() above must still return the old associate. With a null
		// associate it clears the pending one, so get() falls back to currentAssociate or the
		// database.
		newAssociate = associate;
	}
	
	void set(ActiveRecordBase associate, BelongsToData belongsToData) throws ActiveRecordException 
	{
		// Setting a saved associate whose id equals the pending one's, for example id 7 twice,
		// does nothing. New records always go through, and currentAssociate is not compared.
		if(associate != null &&
			! associate.isNewRecord() &&
			newAssociate != null &&
			associate.getId() == newAssociate.getId())
		{
			return;
		}

		doSet(associate, belongsToData);
	}
	
	void set(ActiveRecordBase associate) throws ActiveRecordException
	{
		set(associate, null);
	}

	void save(Session session) throws ActiveRecordException
	{
		if(hasNewAssociate())
		{
			BelongsToData belongsToData = getBelongsToData(newAssociate);
			// The parent is linked here at save time, after it may itself have been saved since
			// set().
			belongsToData.setCurrentAssociate(getParent());

			belongsToData.save(session);
			// Reuse the getter methods
			currentAssociate = newAssociate;
			newAssociate = null;
		}
	}

	ActiveRecordBase find() throws ActiveRecordException
	{
		ActiveRecordBase parent = getParent();
		Session session = parent.getSession();
		try
		{
			StringBuilder sb = new StringBuilder(256);
			sb.append(info.getForeignKeyName()).append(" = ?");
			SqlFind<ActiveRecordBase> sql = Sql.all(info.getRightClassInfo().getType()).where(sb.toString(), parent.getId());
			return ActiveRecord.findOne(session, sql);
		}
		finally
		{
			Session.release(session);
		}
	}

	/**
	 * Like find() but reads only a slice, and returns 0 when no row holds the parent's id in the
	 * foreign key.
	 */
	long findId() throws ActiveRecordException
	{
		ActiveRecordBase parent = getParent();
		Session session = parent.getSession();
		try
		{
			StringBuilder sb = new StringBuilder(256);
			sb.append(info.getForeignKeyName()).append(" = ?");
			SqlFind<ActiveRecordSlice> sql = Sql.all(info.getRightClassInfo().getType()).slices().where(sb.toString(), parent.getId());
			ActiveRecordSlice slice = ActiveRecord.findOne(session, sql);
			if(slice == null)
				return 0;
			else
				return slice.getId();
		}
		finally
		{
			Session.release(session);
		}
	}

	long getId() throws ActiveRecordException
	{
		if(newAssociate != null)
			return newAssociate.getId();
		else if(currentAssociate != null)
			return currentAssociate.getId();
		else
			return findId();
	}

	/**
	 * A database result is not cached, so each call without a pending or saved associate runs a
	 * new query.
	 */
	ActiveRecordBase get() throws ActiveRecordException
	{
		if(newAssociate != null)
			return newAssociate;
		else if(currentAssociate != null)
			return currentAssociate;
		else
			return find();
	}

	boolean hasNewAssociate()
	{
		if(newAssociate != null)
			return true;
		return false;
	}
	
	/**
	 * Any existing associate must still be a new record, or NOT_SUPPORTED_ERR is thrown, since no
	 * database access happens here. Its link is reset by copying its current associate back into
	 * its pending one. For a saved parent, the new associate becomes currentAssociate with its
	 * BelongsToData pointing at the parent, so save() on this side does not write it.
	 */
	ActiveRecordBase build(Class<ActiveRecordBase> activeRecordClass) throws ActiveRecordException
	{		
		ActiveRecordBase associate = ActiveRecord.newInstance(activeRecordClass);
		
		associate.setDatabase(getParent().getDatabase());

		ActiveRecordBase parent = getParent();
		
		// If we already have a new or current associate, we'll be replacing it, so 
		// there needs to be a new to current transition.
		ActiveRecordBase oldAssociate = newAssociate != null ? newAssociate : currentAssociate;

		BelongsToData oldBelongsToData = getBelongsToData(oldAssociate);
		if(oldBelongsToData != null)
		{
			if(!oldAssociate.isNewRecord())
			{
				throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR,
						"We can't build a has one associate if there is already a known saved associate. No db access here");
			}
			// The oldAssociate must be new. Otherwise there is no mechanism here
			// for saving it and updating the parent foreign key.
			oldBelongsToData.newAssociate = oldBelongsToData.currentAssociate;
			oldBelongsToData.newAssociateId = oldBelongsToData.getCurrentAssociateId();
		}
		
		BelongsToData belongsToData = getBelongsToData(associate);
		
		if(parent.isNewRecord())
		{
			set(associate, belongsToData);
		}
		else
		{
			belongsToData.newAssociate = parent;
			belongsToData.newAssociateId = parent.getId();
			newAssociate = null;
			currentAssociate = associate;
		}
		
		return associate;		
	}

}
