/*
 * Keeps one process-wide holder around a DbCreator helper and caches one readable and one writable
 * SQLiteDatabase from it, reopening either handle when it was closed. Callers get the holder
 * through getDbInstance, take handles with getReadDB or getWriteDB, and release them with
 * closeAllDB. destroyAll also closes the helper and drops the holder. The static helpers close
 * cursors and statements and accept null.
 */
package lt.quaroria.kaunas.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * Vienintelė DB prieigos vieta iš visos sistemos.
 */
public class DbCommons {
  public static final String CLASS_NAME = DbCommons.class.getSimpleName();
  /**
   * Created lazily by getDbInstance and reset to null by destroyAll.
   */
  private static DbCommons instance;

  private DbCreator databaseCreator = null;
  private SQLiteDatabase dbRead = null;
  private SQLiteDatabase dbWrite = null;

  public DbCommons() {
    databaseCreator = new DbCreator();
  }

  public static DbCommons getDbInstance() {
    if (instance == null) {
      instance = new DbCommons();
    }
    return instance;
  }

  public SQLiteDatabase getReadDB() {
    Log.v(CLASS_NAME, "getReadDB start");
    // A cached handle that was closed elsewhere is replaced rather than returned.
    if (dbRead == null || !dbRead.isOpen()) {
      Log.v(CLASS_NAME, "getReadDB creating new instance");
      dbRead = databaseCreator.getReadableDatabase();
    }
    return dbRead;
  }

  public SQLiteDatabase getWriteDB() {
    Log.v(CLASS_NAME, "getWriteDB start");
    if (dbWrite == null || !dbWrite.isOpen()) {
      Log.v(CLASS_NAME, "getWriteDB creating new instance");
      dbWrite = databaseCreator.getWritableDatabase();
    }
    return dbWrite;
  }

  public void closeAllDB() {
    Log.v(CLASS_NAME, "closeAllDB start");
    // Fields are cleared only for open handles; a handle that is already closed stays cached until
    // the next getter replaces it.
    if (dbRead != null && dbRead.isOpen()) {
      Log.v(CLASS_NAME, "closeAllDB dbRead closing");
      dbRead.close();
      dbRead = null;
    }
    if (dbWrite != null && dbWrite.isOpen()) {
      Log.v(CLASS_NAME, "closeAllDB dbWrite closing");
      dbWrite.close();
      dbWrite = null;
    }
  }

  /**
   * Jeigu toliau DB nebenaudojama, užsidaro visos su ja susietos instancijos
   */
  public void destroyAll() {
    Log.d(CLASS_NAME, "destroyAll start");
    closeAllDB();
    if (databaseCreator != null) {
      Log.d(CLASS_NAME, "destroyAll databaseCreator closing");
      databaseCreator.close();
      databaseCreator = null;
    }
    // The next getDbInstance call builds a new instance with a new helper.
    instance = null;
  }

  /**
   * Uždaro ir atlaisvina resursą
   */
  public static void closeCursor(Cursor c) {
    if (c != null && !c.isClosed()) {
      c.close();
    }
  }

  /**
   * Uždaro ir atlaisvina resursą
   */
  public static void closeStatement(SQLiteStatement ss) {
    if (ss != null) {
      ss.close();
    }
  }
}
