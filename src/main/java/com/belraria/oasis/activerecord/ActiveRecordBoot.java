package com.belraria.oasis.activerecord;

import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.ServiceLauncher;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.SqlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor does the boot-time database setup. Corruption found during boot is held in
 * static flags and reported only from finishedBoot, once com.belraria.vm can receive the message.
 */
public class ActiveRecordBoot {
  DatabaseManager manager = DatabaseManager.getInstance();

  /**
   * True only while the constructor runs. While it is true, databaseCorrupt defers its
   * notification.
   */
  private static boolean initializing = false;
  /**
   * Set together with dBPath, with notification deferred until finishedBoot, which clears both.
   */
  private static boolean dBCorrupt = false;
  private static String dBPath = null;
  private static boolean fsCorrupt = false;
  /**
   * Set when a CorruptRuntime marker is left over from the previous run. In that case
   * sendDBCorruptMessage deletes the marker instead of posting a message.
   */
  private static boolean dBWasCorruptAtRuntime = false;
  private static final String fsErrorFilename = "/var/log/.fsck_error";
  private static final String moveScriptLocation = "/usr/bin/mvDBFiles.sh";
  private static final String cleanupScriptLocation = "/usr/bin/cleanupDBFiles.sh";
  private static final String corruptRuntimeSuffix = "CorruptRuntime";
  private static final String carrierDBName = "CarrierNetworkSettings";

  public ActiveRecordBoot() {
    // Set this to false when all of the boot init is done
    initializing = true;
    // True only when a fresh default database is copied in, so any journal lying beside it belongs
    // to an earlier database.
    boolean needToDeleteJournal = false;
    String dbPath = DatabaseManager.createDatabasePath(null, "PalmDatabase", false);

    // Copy default dB to the data directory if we need to,
    // only when we're not in hosted mode
    if (!ConfigRoot.isHosted())
    {
      // check for the existence of the fsck error file
      File fsError = new File(fsErrorFilename);
      if (fsError.exists())
      {
        ActiveRecordException.logSevere("filesystem is corrupt but we're still booting, wait until com.belraria.vm is on the bus before notifying accountservices");
        fsCorrupt = true;
      }
      File targetDir = new File("dbdata");
      if (!targetDir.exists())
        targetDir.mkdirs();
      File targetDB = new File(dbPath);
      if (!targetDB.exists())
      {
        ActiveRecordException.log("Database does not exist at boot - need to copy default");
        needToDeleteJournal = true;
        // checking if there is a journal, but the database is new; it is deleted before the
        // copy is first opened, so it cannot be rolled into it
        File journal = new File(dbPath+"-journal");
        if(journal.exists()&&needToDeleteJournal)
        {
          ActiveRecordException.log("Journal exists but the database did not exist, delete the journal");
          journal.delete();
        }
        copyDefaultDatabase(targetDB);
      }
      else
        ActiveRecordException.log("Database already exists - no need to copy default");
    }

    // Delete a leftover journal corrupt marker file
    File journalCorrupt = new File(dbPath + "-journalCorrupt");
    if (journalCorrupt.exists()) {
      journalCorrupt.delete();
    }

    // Delete a leftover corrupt database file
    File corruptDB = new File(dbPath + "Corrupt");
    if (corruptDB.exists()) {
      corruptDB.delete();
    }


    //checking if there exists a CorruptRuntime database file.
    File runtimeCorruption = new File(dbPath+corruptRuntimeSuffix);
    if(runtimeCorruption.exists()){
      dBWasCorruptAtRuntime = true;
    }

    // Runs before initializeClassInfo, so the locale is set before boot queries _Class.
    setLocaleInSqliteExtension(dbPath);

    // Failures here are only logged, and boot continues.
    try {
      initializeClassInfo();  // Can potentially throw an ActiveRecordException
    } catch (ActiveRecordException e) {
      ActiveRecordException.log("AR Exception analyzing class info");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(bos);
      e.printStackTrace(printStream);
      ActiveRecordException.log(bos.toString());
    }

    //try to invoke the method DataMigration.cleanupData()
    //A ClassNotFoundException is logged if the class is not there
    try {      
        // Looked up by name so boot works without this class. Any failure is logged, and migrated
        // classes are reset in every case.
        Class<?> dataMigrationClass = Class.forName("com.belraria.datamigration.DataMigration");
        if( dataMigrationClass != null){
        Method cleanupDataMethod = dataMigrationClass.getDeclaredMethod("cleanupData");
          if(cleanupDataMethod != null){
            cleanupDataMethod.invoke(null);
          }
        }
    } catch(ClassNotFoundException e) {
      ActiveRecordException.logSevere("ClassNotFoundException trying to invoke DataMigration.cleanupData" + e.getMessage());
    } catch(NoSuchMethodException e) {
      ActiveRecordException.logSevere("NoSuchMethodException trying to invoke DataMigration.cleanupData" + e.getMessage());
    } catch(IllegalArgumentException e) {
      ActiveRecordException.logSevere("IllegalArgumentException trying to invoke DataMigration.cleanupData" + e.getMessage());
    } catch(IllegalAccessException e) {
      ActiveRecordException.logSevere("IllegalAccessException trying to invoke DataMigration.cleanupData" + e.getMessage());
    } catch(InvocationTargetException e) {
      ActiveRecordException.logSevere("InvocationTargetException trying to invoke DataMigration.cleanupData" + e.getMessage());
    } finally {
      Migration.resetMigratedClasses();
    }

    // Set this to false when all of the boot init is done
    initializing = false;

    // if the database was determined to be corrupt during boot, execute
    // a script to move its associated files
    if (!ConfigRoot.isHosted() && dBCorrupt && dBPath.equals(dbPath))
    {
      Process process;
      Runtime runtime = Runtime.getRuntime();
      ActiveRecordException.logSevere("executing move script for db files");
      try
      {
        // execute the script and wait for it to complete before continuing
        process = runtime.exec(moveScriptLocation);
        process.waitFor();
      }
      catch (IOException ioe)
      {
        ActiveRecordException.log("IOException trying to move directories after detecting db corruption" + ioe.getMessage());
      }
      catch (InterruptedException ite)
      {
        ActiveRecordException.log("InterruptedException trying to move directories after detecting db corruption" + ite.getMessage());
      }
    }
  }

  /*
   * Reads the locale from the signature of the database at dbPath and
   * sets it in the sqlite extension.
   */
  public static void setLocaleInSqliteExtension(String dbPath) {
    // Opens a session of its own on dbPath, bound to this thread, with integrity checking off. It
    // is released in finally.
    Session session = new Session(new Database(dbPath));
    session.setThread(Thread.currentThread());
    session.nestedRefCount++;
    session.checkDBIntegrity = false;
    
    try {   
      Database.Signature sig = session.readSignature();
      ActiveRecordException.log("Signature from DB ON BOOT: " + sig.locale);
      if (sig.locale != null) {
         // Only the part before the first ':' is the locale name, so "en_us:3" sets "en_us". With
         // no ':' nothing is set.
         int index = sig.locale.indexOf(':');
         if (index > -1) {
            String localeName = sig.locale.substring(0, index);
            ActiveRecordException.log("Setting LOCALE: " + localeName);
            SqliteAccess.setLocale(session, localeName);
            SqliteAccess.localeVersion = SqliteAccess.readLocaleVersion(session);
         }
      }
    }
    catch (ActiveRecordException e) {
       ActiveRecordException.log("AR Exception reading locale ");
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       PrintStream printStream = new PrintStream(bos);
       e.printStackTrace(printStream);
       ActiveRecordException.log(bos.toString());
    } finally {
       Session.release(session);
    }
  }
  
  /**
   * If a database doesn't exist at boot, copy the default database
   * in from /usr/lib/luna/PalmDatabase.db3
   */
  public static boolean copyDefaultDatabase(File targetDB)
  {
    File originalDB = new File("/usr/lib/luna/PalmDatabase.db3");

    if (originalDB.exists())
    {
      try
      {
        ActiveRecordException.log("Copying default database to " + targetDB.getAbsolutePath());
        copyfile(originalDB, targetDB);
        Database target = Database.getDatabase();
        Session session = target.getSession();
        boolean ok = true;
        try {
          ok = session.checkDatabaseIntegrity(true);
          if (ok) {    
            return true;
          }
          else {
            ActiveRecordException.logSevere("Default database is corrupt! Deleting and letting java start with an empty dB");
            cleanupDatabase(targetDB);
            return false;
          }
        } catch (ActiveRecordException e) {
          ActiveRecordException.logSevere("ARException while checking integrity of dB! Deleting and letting java start with an empty dB");
          cleanupDatabase(targetDB);
          return false;
        } finally {
          Session.release(session);
        }
      }
      catch(IOException e)
      {
        ActiveRecordException.log("IOException while copying default dB, deleting " +
            "/var/luna/data/dbdata/PalmDatabase.db3 in case it was partially written! " + 
            "This is the exception message: " + e.getMessage());
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(bos);
        e.printStackTrace(printStream);
        ActiveRecordException.log(bos.toString());
  
        cleanupDatabase(targetDB);
        return false;
      }
    }
    else
    {
      ActiveRecordException.log("Default database was not found!!!");
    }
    return false;
  }
  
  /**
   * Deletes the database and its journal, and logs if the database file still exists afterwards.
   */
  private static void cleanupDatabase(File targetDB) {
    // get rid of the target and its journal
    targetDB.delete();
    File targetJournal = new File(targetDB.getPath() + "-journal");
    if (targetJournal.exists()) {
      ActiveRecordException.logSevere("Deleting journal file as well");
      targetJournal.delete();
    }
    if (targetDB.exists())
      ActiveRecordException.logSevere("********* database wasn't deleted!!!!!");
  }

  /**
   * Utility for copying a file
   */
  public static File copyfile(File fromFile, File toFile) throws IOException 
  {
    // Both streams are closed on the way out, also when reading or writing fails.
    try (InputStream in = new FileInputStream(fromFile);
        OutputStream out = new FileOutputStream(toFile))
    {
    byte[] buf = new byte[1024];
    int len;
    
    while ((len = in.read(buf)) > 0)
    {
    out.write(buf, 0, len);
    }
    }
    
    return toFile;
  }
  
  /**
   * Loads class info for every row of _Class whose base class id column equals its own id. Query
   * errors are logged, and whatever names were read are still processed. Names that fail to load
   * or are not ActiveRecordBase subclasses are skipped.
   */
  public static void initializeClassInfo() throws ActiveRecordException {
    long start = System.currentTimeMillis();

    // Get the list of classes
    Database dB = DatabaseManager.getDatabase();
    List<String> names = new ArrayList<String>();
    Session session = dB.getSession();
    try {
      ReadQuery query = new ReadQuery();
      try {
        StringBuilder sbSelect = new StringBuilder();
        sbSelect.append(DynamicColumn.className.getName());
        StringBuilder sbWhere = new StringBuilder();
        sbWhere.append(ClassTable.baseClassIdColumn.getName());
        sbWhere.append(" = ");
        sbWhere.append("id");
        SqlStatement statement = 
            new SqlStatement.SelectFromWhere(sbSelect.toString(),
                                             "_Class",
                                             sbWhere.toString());
        ResultSet rs = query.execute(session, statement.getStatement(), statement.getParams());
  
        // do-while, because this call has already moved to the first row.
        if (query.next()) {
          do {
            String name = rs.getString(1);
            names.add(name);
          } while (query.next());
        }
      } catch (SQLException e) {
        ActiveRecordException.logAndFineStack("SqlException during class loading");
      } catch (ActiveRecordException e) {
        ActiveRecordException.logAndFineStack("ARException during class loading");
      } finally {
        query.close();
      }
      
      for (String name : names) {
        Class<?> klass = null;
        try {
          klass = Class.forName(name);
        } catch (ClassNotFoundException e) {
        }
  
        if (klass != null) {
          Class<? extends ActiveRecordBase> arClass = null;
          if (ActiveRecordBase.class.isAssignableFrom(klass))
            arClass = (Class<? extends ActiveRecordBase>) klass;
          try {
            if (arClass != null)
              ActiveRecordCollection.getCollection(arClass).getClassId(); // This initializes class info
          } catch (ActiveRecordException e) {
            ActiveRecordException.logAndFineStack("ARException during class loading");
          }
        } else
          ActiveRecordException.log("Can't load class: " + name);
      }
    } finally {
      Session.release(session);
    }
    ActiveRecordException.log("Total time to cache class info: " + (System.currentTimeMillis() - start) + " ms");   
  }

  /**
   * Called when a database is found to be corrupt. While booting, the
   * notification is deferred until the boot is finished.
   * 
   * @param path Path of the database which was/is corrupt
   * @param message The exception message
   */
  
  public static void databaseCorrupt(String path, String message)
  {
    // During boot only the most recent path is kept, so a second corrupt database replaces the
    // first in dBPath.
    if(initializing)
    {
      // We will catch this error and handle it on boot complete
      dBCorrupt = true;
      dBPath = path;
      ActiveRecordException.logSevere("database " + path +
                " is corrupt but we're still booting, wait until com.belraria.vm is on the bus before notifying accountservices");
    }
    else
    {
      sendDBCorruptMessage(path, message);
    }
  }
  
  /**
   * Called on a runtime database corruption. For the default database this
   * marks it corrupt and creates the CorruptRuntime marker file.
   * 
   * @return The database path
   */
  public static String notifyRuntimeDBCorruption() 
  {
    Database dB = Database.getDatabase();
    String path = dB.getPath();
    // only for the default database
    if (path.equals(DatabaseManager.createDatabasePath(null, "PalmDatabase", false)))
    {
      dB.setDatabaseCorrupt(true);
      File corruptDB = new File(path+corruptRuntimeSuffix);
      try
      {
        corruptDB.createNewFile();
      }
      catch(IOException e)
      {
         ActiveRecordException.log("IO Exception trying to create corrupt dB marker at runtime"+e.getMessage());
      }
    }
    return path;
  }
  
  /**
   * Try to send a db corrupt system message to the VM thread so com.belraria.vm can
   * notify the application to handle the error.
   * 
   * @param dBPath Path of the database which was corrupt
   */
  private static void sendDBCorruptMessage(String dBPath, String message)
  {
  //In case we don't get a path bail early
    if (dBPath == null)
      return;

    // If this is for the carrier net settings DB, skip the recovery.
    if (dBPath.contains(carrierDBName))
      return;

    if(!dBWasCorruptAtRuntime){
      // send the corruption notification message
      SqlUtils.DatabaseCorruptionMsg notif = new SqlUtils.DatabaseCorruptionMsg();
      notif.deletedDB = true;
      notif.message = message;
      notif.dBPath = dBPath;
      SimpleMessage<SqlUtils.DatabaseCorruptionMsg> msg = new SimpleMessage<SqlUtils.DatabaseCorruptionMsg>();
      msg.setMethod("databaseCorruptionDetected");
      msg.setCategory("/");
      msg.setPayload(notif);

      // send the message to the VM thread
      ServiceLauncher launcher = ServiceLauncher.getVMThread();
      if (launcher != null)
      {
        ActiveRecordException.logSevere("database: " + dBPath + " is corrupt - posting message to com.belraria.vm");
        launcher.postMessage(msg);
      }

    }
    else{
      //the corruption was found at runtime: remove the CorruptRuntime marker file
      //instead of sending a message.
      File runtimeCorruption = new File(dBPath+corruptRuntimeSuffix);
      if(runtimeCorruption.exists())
        runtimeCorruption.delete();
    }
  }

  /**
   * Try to send a fs corrupt system message to the VM thread so it can
   * notify the application to handle the error.
   */
  private static void sendFSCorruptMessage()
  {
    // send the corruption notification message
    SqlUtils.FileSystemCorruptionMsg notif = new SqlUtils.FileSystemCorruptionMsg();
    notif.fsckError = true;   
    SimpleMessage<SqlUtils.FileSystemCorruptionMsg> msg = new SimpleMessage<SqlUtils.FileSystemCorruptionMsg>();
    msg.setMethod("fileSystemCorruptionDetected");
    msg.setCategory("/");
    msg.setPayload(notif);

    // send the message to the VM thread
    ServiceLauncher launcher = ServiceLauncher.getVMThread();
    if (launcher != null)
    {
      ActiveRecordException.logSevere("filesystem is corrupt - posting message to com.belraria.vm");
      launcher.postMessage(msg);
    }
  }
  
  /**
   * Called once the boot process is complete.
   * This method is responsible for the following: 
   * <ul>
   * <li>notifying of any filesystem or database corruption encountered up to this point
   * <li>executing a script (on device) to clean up the files associated with the databases
   * </ul>
   *
   */
  public static void finishedBoot()
  {
    // Filesystem corruption takes precedence. Any pending database corruption is cleared without a
    // message of its own.
    if(fsCorrupt)
    {
      // com.belraria.vm is on the bus, inform accountservices of filesystem corruption
      sendFSCorruptMessage();
      fsCorrupt = false;
      dBCorrupt = false;
      dBPath = null;
    }
    else if(dBCorrupt){
      // com.belraria.vm is on the bus, inform accountservices of db corruption
      sendDBCorruptMessage(dBPath, "database corrupt on boot");
      dBCorrupt = false;
      dBPath = null;
    }
    // Starts the cleanup script on every non-hosted boot, whether or not corruption was found, and
    // does not wait for it.
    if(!ConfigRoot.isHosted())
    {
      // execute a cleanup script to delete db files associated with this database
      Runtime runtime = Runtime.getRuntime();
      ActiveRecordException.log("executing cleanup script for db files");
      try
      {
        runtime.exec(cleanupScriptLocation);
      }
      catch (IOException ioe)
      {
        ActiveRecordException.log("IOException trying to clean up associated files after detecting db corruption" + ioe.getMessage());
      }
    }    
  }
  
}
