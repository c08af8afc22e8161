/*
 * Copies every record of a source database into a target database, then rebuilds their
 * associations there. copyDatabase walks each base class read from the source and loads its
 * instances with the source scope active. It passes each record, and each associate on its
 * has-side relationships, through copyRecordTo. copyRecordTo keys the copiedRecords cache by
 * source id, so a record reached both directly and through an association is duplicated once, and
 * every link points to that same copy. Saves and association changes go into one Batch, which the
 * three-argument overload executes at the end.
 */
package com.belraria.oasis.activerecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for converting MojoDB to ActiveRecord data.
 * Note: Values used by MojoDB objects are not straightforward conversions
 * of ActiveRecord data.
 *
 */

public class ActiveRecordImport {
	boolean defaultDataFlag;
	/**
	 * Each value is either the copied record or, after flushCopiedRecordsCacheToIds, its id as a
	 * Long. copyRecordTo rejects any other value.
	 */
	Map<Long, Object> copiedRecords = new HashMap<Long, Object>();
	
	public ActiveRecordImport() {
		defaultDataFlag = false;
	}
	
	//marks the copied records as default data
	public void setDefaultDataFlag(boolean newDefaultData) {
		// The warning is logged on every call, yet the flag is still applied to records copied
		// afterwards.
		ActiveRecordException.log("ActiveRecordImport.setDefaultDataFlag will be deprecated. Please set the flag in the original database instead");

		defaultDataFlag = newDefaultData;
	}

	//replaces the cached copied records by their ids
	public void flushCopiedRecordsCacheToIds() {
		// setValue on an entry changes no keys, so rewriting values during the loop is allowed.
		// Later lookups then reload the copy from the target by id.
		Set<Map.Entry<Long, Object>> copiedRecordsEntrySet = copiedRecords.entrySet();
		for(Map.Entry<Long, Object> copiedRecordEntry : copiedRecordsEntrySet) {
			if(copiedRecordEntry.getValue() instanceof ActiveRecordBase) {
				ActiveRecordBase value = (ActiveRecordBase)copiedRecordEntry.getValue();
				copiedRecordEntry.setValue(value.getId());
			}
		}
	}
	
	ActiveRecordBase copyRecordTo(Batch batch, ActiveRecordBase record, Database to) throws ActiveRecordException {

		// For example, a cached copy of source record 7 is returned as is. If the cache was
		// flushed to id 12, record 12 is loaded from the target instead.
		Object toRef = copiedRecords.get(record.getId());
		ActiveRecordBase newRecord;
		if(toRef!=null) {
			if(toRef instanceof Long) {
				//cached id: load the copied record from the target database
				Long toId = (Long)toRef;
				// The target scope is entered only around findById and left in finally, so the
				// earlier scope is restored even when the load fails.
				Scope scope = Scope.use(to);
				try {
					newRecord = ActiveRecord.findById(record.getClass(), toId);
				} finally {
					scope.leave();
				}
			} else if(toRef instanceof ActiveRecordBase) {
				return (ActiveRecordBase)toRef;
			} else {
				throw new ActiveRecordException("invalid ActiveRecord stored in copied cache");
			}
		} else {
			//create a new duplicate copy of this record
			newRecord = ActiveRecord.duplicate(record);

			newRecord.setDatabase(to);
			if(defaultDataFlag) {
				newRecord.setDefaultData(true);
			}
			
			// The copy is saved through the batch and then cached, so any later reference to the
			// same source record reuses it. A copy reloaded by id is not put back in the cache, so
			// each later hit loads it again.
			newRecord.save(batch);
			
			copiedRecords.put(record.getId(), newRecord);
		}
		
		return newRecord;
	}
	
	public void copyDatabase(Database to, Database from) throws ActiveRecordException {
		//read base superclasses from "from" database
		List<Class<? extends ActiveRecordBase>> listSuperClassesInFromDatabase = from.readBaseSuperClassList();
		
		copyDatabase(to, from, listSuperClassesInFromDatabase);
	}

	public void copyDatabase(Database to, Database from, List<Class<? extends ActiveRecordBase>> listSuperClassesInFromDatabase) throws ActiveRecordException {
	
		// Nothing is written to the target until batch.execute runs. If the copy loop throws, the
		// batch is never executed.
		Batch batch = new Batch(to);
		
		copyDatabase(batch, to, from, listSuperClassesInFromDatabase);
		
		batch.execute();
	}
	
	public void copyDatabase(Batch batch, Database to, Database from, List<Class<? extends ActiveRecordBase>> listSuperClassesInFromDatabase) throws ActiveRecordException {
		
		//iterate through list of superclasses in from database
		for(Class<? extends ActiveRecordBase> arClassInFromDatabase : listSuperClassesInFromDatabase) {
			//iterate through instances
			Scope scope = Scope.use(from);
			List<? extends ActiveRecordBase> arListInFromDatabase;
			try {
				arListInFromDatabase = ActiveRecord.findAll(arClassInFromDatabase);
			} finally {
				scope.leave();
			}
			
			for(ActiveRecordBase recordInFromDatabase : arListInFromDatabase) {
				//map from database to this database
				ActiveRecordBase newRecordInToDatabase = copyRecordTo(batch, recordInFromDatabase, to);
				
				//copy all relationships
		        Iterator<RelationshipBase> iterator = recordInFromDatabase.getClassInfo().getRelationshipsIterator();
		            
		        while (iterator.hasNext()) {
					RelationshipBase relationship = iterator.next();
					// Links are rebuilt only from the has side of a relationship. A null
					// association leaves nothing to copy.
					if (relationship.isHasSide()) {
						Association.To<ActiveRecordBase> association = (Association.To<ActiveRecordBase>)relationship.getAssociation(recordInFromDatabase);
						if (association != null) {
							// Type 1 is read as a single associate, and types 2 and 3 as lists;
							// any other type is skipped.
							switch (relationship.info.type) {
								case 1:
								{
									Association.One<ActiveRecordBase> one = (Association.One<ActiveRecordBase>)association;
									ActiveRecordBase associate = one.get();
									if (associate != null) {
										Association.One<ActiveRecordBase> newOne = (Association.One<ActiveRecordBase>)relationship.getAssociation(newRecordInToDatabase);
										ActiveRecordBase newAssociate = copyRecordTo(batch, associate, to);
										newOne.set(batch, newAssociate);
									}
									break;
								}
								case 2:
								case 3:
								{
									//copy all one side records
									Association.Many<ActiveRecordBase> many = (Association.Many<ActiveRecordBase>)association;
									List<ActiveRecordBase> associates = many.getAll();
									// Each associate is copied through the cache before it is
									// pushed, so the new record links only to copies made for the
									// target.
									if(associates.size() > 0) {
										Association.Many<ActiveRecordBase> newMany = (Association.Many<ActiveRecordBase>)relationship.getAssociation(newRecordInToDatabase);
										for(ActiveRecordBase associate : associates) {
											ActiveRecordBase newAssociate = copyRecordTo(batch, associate, to);
											
											newMany.push(batch, newAssociate);
										}
									}
									break;
								}
							}
						}
					}
				}
			}
			
		}
	}
}
