/*
 * Keeps an in-memory SQL table that maps ActiveRecord ids to generated MojoDB ids, so an exported
 * record keeps the same target id wherever it is referenced. getId and setId create the idMap
 * table on first use through one shared session. getId then looks an id up, and mints and stores a
 * new one when none is found. Every public method is static and synchronized on the class, so the
 * shared session, the init flag and the random generator are used by one thread at a time.
 */
package com.belraria.oasis.activerecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * This class is responsible for converting ActiveRecord to MojoDB data.
 * It provides simple mappings for IDs such that IDs can be preserved when exporting data
 * to MojoDB.
 *
 */

public class ActiveRecordExport {
	static Database db = Database.getDatabase(":memory:");
	static boolean initialized = false;
	static String getIdSql = "SELECT mojodbId from idMap where arId = ?";
	static String putIdSql = "INSERT INTO idMap VALUES (?, ?);";
	static String createIdTableSql = "CREATE TABLE idMap (arId STRING UNIQUE, mojodbId STRING)";
	static List<Column> getIdColumns = null;

	static Session dbSession = null;
	
	static Random randomGenerator = new Random();
	static long lastMsTime;
	static int nextUsOffset;
	
	static HashMap<String, String> idMapping = new HashMap<String, String>();

	/**
	 * Packs the 8-byte timestamp and the 4-byte random value into 12 bytes before Base64 encoding.
	 * An IOException from the byte array stream is rethrown unchecked.
	 */
	private static String encode(long usNowInUnix, int rand) {			
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
			DataOutputStream out = new DataOutputStream(baos);

			out.writeLong(usNowInUnix);
			out.writeInt(rand);
			out.close();

			byte[] bytes = baos.toByteArray();
			return Db8Base64.encodeBytes(bytes);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	// Time in microseconds, with a per-millisecond offset
	private static synchronized long timeInMicroseconds() {
		long msTime = System.currentTimeMillis();
		if(msTime != lastMsTime) {
			lastMsTime = msTime;
			nextUsOffset = 0;
		}
		
		return (msTime * 1000) +  Math.max(nextUsOffset++, 999);
	}
	
	public static synchronized String createNewId() {
		// The timestamp is the millisecond clock scaled to microseconds, so 1234 ms gives 1234000.
		// The random int makes a clash between ids minted in the same millisecond unlikely.
		long usNowInUnix = System.currentTimeMillis() * 1000;
		int rand = randomGenerator.nextInt(); 

		return encode(usNowInUnix, rand);
	}
	
	public static synchronized Object getId(String arIdWanted) throws ActiveRecordException {
		// initialized is set only after the table is created, so a failed CREATE is retried on the
		// next call, reusing the session already opened.
		if(!initialized) {
			initTableAndIdColumns();
			initialized = true;
		}
		
		//lookup arIdWanted and return corresponding mojoDbId if exists
		String mojoDbId = lookupMojoDbId(arIdWanted);
		// A new mapping is stored at once, so later requests for the same ActiveRecord id return
		// this same value.
		if(mojoDbId == null) {
			mojoDbId = createNewId();
			//save new mojoDbId
			insertMojoDbId(arIdWanted, mojoDbId);
		}
		
		return mojoDbId;
	}
	
	public static synchronized Object setId(String arIdWanted, Object mojoDbId) throws ActiveRecordException {
		if(!initialized) {
			initTableAndIdColumns();
			initialized = true;
		}
		
		// A null MojoDB id, or a null or empty ActiveRecord id, stores nothing, yet mojoDbId is
		// still returned. The arId column is UNIQUE, so setting an id that is already mapped fails
		// as an ActiveRecordException.
		if(mojoDbId!=null && arIdWanted!=null && !arIdWanted.equals("")) {			
			//save new mojoDbId
			insertMojoDbId(arIdWanted, mojoDbId);
		}
		
		return mojoDbId;
	}
	
	public static synchronized void printIdMapping() throws ActiveRecordException {
		// A null session means neither getId nor setId has run yet.
		if (dbSession == null) {
			return; // nothing stored yet
		}
		ReadQuery readQuery = new ReadQuery();
		
		String mojoDbId = null;
		String arId = null;
		try {
			ResultSet rs = readQuery.execute(dbSession, "SELECT * FROM idMap");
			while (readQuery.next()) {
				arId = rs.getString(1);
				mojoDbId = rs.getString(2);
				System.out.println("AR ID: " + arId + ", MojoDB ID: " + mojoDbId);
			}
		} catch (SQLException x) {
			// The table doesn't exist
	    	if (x.getMessage().startsWith("no such table")) {
				mojoDbId = null;
			} else {
				throw new ActiveRecordException(x);
			}
		} finally {
			Query.closeQuery(readQuery);
		}
	}
	
	//returns null if does not exist
	private static String lookupMojoDbId(String arId) throws ActiveRecordException {
		String dbId = null;
		ReadQuery readQuery = new ReadQuery();

		try {
			// Runs outside any lock of its own, but its only caller, getId, holds the class lock.
			ResultSet rs = readQuery.execute(dbSession, getIdSql, arId);
			if (readQuery.next()) {
				dbId = rs.getString(1);
			}
		} catch (SQLException x) {
		
			// The table doesn't exist
	    	if (x.getMessage().startsWith("no such table")) {
				dbId = null;
			} else {
				throw new ActiveRecordException(x);
			}
		} finally {
			Query.closeQuery(readQuery);
		}

		return dbId;
	}
	
	private static void insertMojoDbId(String arId, Object mojoDbId) throws ActiveRecordException {
		try {

			WriteQuery.execute(dbSession, putIdSql, arId, mojoDbId);
		} catch (SQLException x) {

			throw new ActiveRecordException(x.getMessage() + " - executing: " + putIdSql, x);
		}
	}
	
	private static void initTableAndIdColumns() throws ActiveRecordException {
		if(dbSession == null) {
			dbSession = db.getSession();
		}
		
		try {

			WriteQuery.execute(dbSession, createIdTableSql);
		} catch (SQLException x) {

			throw new ActiveRecordException(x.getMessage() + " - executing: " + createIdTableSql, x);
		}
	}

	public static synchronized void finishedMigration(String fileLC) {
	}
}
