/*
 * Defines the SQLite schema of the kaunas.db file and its upgrade rule, and fills the tables with
 * their default data. As a SQLiteOpenHelper it receives onCreate and onUpgrade when DbCommons
 * first opens a handle. onUpgrade drops every table and then calls onCreate, so a version change
 * wipes all stored rows. loadDefaultData runs the per-table loaders in one transaction through
 * DbCommons, and getTable looks up a table description in a static registry filled when the class
 * loads.
 */
package lt.quaroria.kaunas.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.holders.ContextHolder;
import lt.quaroria.kaunas.db.table.BaseTable;
import lt.quaroria.kaunas.db.table.CategoryEventTable;
import lt.quaroria.kaunas.db.table.CategoryTable;
import lt.quaroria.kaunas.db.table.EventCategoryTable;
import lt.quaroria.kaunas.db.table.EventTable;
import lt.quaroria.kaunas.db.table.HashTable;
import lt.quaroria.kaunas.db.table.ObjectCategoryTable;
import lt.quaroria.kaunas.db.table.ObjectPhotoTable;
import lt.quaroria.kaunas.db.table.ObjectTable;
import lt.quaroria.kaunas.db.table.RecordsAudioTable;
import lt.quaroria.kaunas.db.table.RecordsVideoSignedTable;
import lt.quaroria.kaunas.db.table.RecordsVideoTable;
import lt.quaroria.kaunas.db.table.TextTable;
import lt.quaroria.kaunas.db.table.UserFavoritesTable;
import lt.quaroria.kaunas.db.table.UserSettingsTable;

/**
 * DB struktūros informacija apie visų taikomųjų lentelių sukūrimą ir apie duomenų užkrovimą į jas.
 */
public class DbCreator extends SQLiteOpenHelper {

  public static final String CLASS_NAME = DbCreator.class.getSimpleName();

  private static final String DATABASE_NAME = "kaunas.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on an older file, and here that
   * deletes and recreates every table.
   */
  private static final int DATABASE_VERSION = 8;

  /**
   * Registry of table descriptions keyed by each table's TABLE_NAME and read only by getTable; a
   * table missing here cannot be looked up even if onCreate creates it.
   */
  private static HashMap<String, BaseTable> TABLE_LIST = new HashMap<String, BaseTable>();
  static {
    TABLE_LIST.put(CategoryTable.TABLE_NAME, new CategoryTable());
    TABLE_LIST.put(CategoryEventTable.TABLE_NAME, new CategoryEventTable());
    TABLE_LIST.put(EventTable.TABLE_NAME, new EventTable());
    TABLE_LIST.put(EventCategoryTable.TABLE_NAME, new EventCategoryTable());
    TABLE_LIST.put(ObjectTable.TABLE_NAME, new ObjectTable());
    TABLE_LIST.put(ObjectCategoryTable.TABLE_NAME, new ObjectCategoryTable());
    TABLE_LIST.put(ObjectPhotoTable.TABLE_NAME, new ObjectPhotoTable());
    TABLE_LIST.put(RecordsAudioTable.TABLE_NAME, new RecordsAudioTable());
    TABLE_LIST.put(RecordsVideoTable.TABLE_NAME, new RecordsVideoTable());
    TABLE_LIST.put(RecordsVideoSignedTable.TABLE_NAME, new RecordsVideoSignedTable());
    TABLE_LIST.put(TextTable.TABLE_NAME, new TextTable());
    TABLE_LIST.put(HashTable.TABLE_NAME, new HashTable());
    TABLE_LIST.put(UserFavoritesTable.TABLE_NAME, new UserFavoritesTable());
    TABLE_LIST.put(UserSettingsTable.TABLE_NAME, new UserSettingsTable());
  }

  public DbCreator() {
    // The context comes from ContextHolder when the helper is constructed, and no cursor factory
    // is passed.
    super(ContextHolder.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    Log.d(CLASS_NAME, "Creating database.");
    // HashTable is created first and dropped last in onUpgrade, which drops the tables in the
    // reverse of this creation order.
    database.execSQL(HashTable.getCreateTableString());
    database.execSQL(CategoryTable.getCreateTableString());
    database.execSQL(CategoryEventTable.getCreateTableString());
    database.execSQL(EventTable.getCreateTableString());
    database.execSQL(EventCategoryTable.getCreateTableString());
    database.execSQL(ObjectTable.getCreateTableString());
    database.execSQL(ObjectCategoryTable.getCreateTableString());
    database.execSQL(ObjectPhotoTable.getCreateTableString());
    database.execSQL(RecordsAudioTable.getCreateTableString());
    database.execSQL(RecordsVideoTable.getCreateTableString());
    database.execSQL(RecordsVideoSignedTable.getCreateTableString());
    database.execSQL(TextTable.getCreateTableString());
    database.execSQL(UserFavoritesTable.getCreateTableString());
    database.execSQL(UserSettingsTable.getCreateTableString());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(CLASS_NAME, "Upgrading database from version " + oldVersion + " to version " + newVersion
        + ". All data will be lost.");
    // Each drop statement comes from its table class, and recreation reuses onCreate so both paths
    // build the same schema; user favorites and settings are deleted as well.
    db.execSQL(UserSettingsTable.getDropTableString());
    db.execSQL(UserFavoritesTable.getDropTableString());
    db.execSQL(TextTable.getDropTableString());
    db.execSQL(RecordsVideoSignedTable.getDropTableString());
    db.execSQL(RecordsVideoTable.getDropTableString());
    db.execSQL(RecordsAudioTable.getDropTableString());
    db.execSQL(ObjectPhotoTable.getDropTableString());
    db.execSQL(ObjectCategoryTable.getDropTableString());
    db.execSQL(ObjectTable.getDropTableString());
    db.execSQL(EventCategoryTable.getDropTableString());
    db.execSQL(EventTable.getDropTableString());
    db.execSQL(CategoryEventTable.getDropTableString());
    db.execSQL(CategoryTable.getDropTableString());
    db.execSQL(HashTable.getDropTableString());
    onCreate(db);
  }

  /**
   * Įrašo į lenteles default duomenų rinkinį
   */
  public static void loadDefaultData() {
    // The handles come from the shared DbCommons holder, so closeAllDB in the finally block also
    // closes handles that other callers got from it.
    DbCommons dbCaller = DbCommons.getDbInstance();
    SQLiteDatabase db = dbCaller.getWriteDB();
    try {
      // All loads share one transaction. If any loader throws, setTransactionSuccessful is skipped
      // and endTransaction rolls back every table loaded before it. The user favorites and
      // settings tables get no default data here.
      db.beginTransaction();
      CategoryTable.updateTableData(db, true);
      CategoryEventTable.updateTableData(db, true);
      EventTable.updateTableData(db, true);
      EventCategoryTable.updateTableData(db, true);
      ObjectTable.updateTableData(db, true);
      ObjectCategoryTable.updateTableData(db, true);
      ObjectPhotoTable.updateTableData(db, true);
      RecordsAudioTable.updateTableData(db, true);
      RecordsVideoTable.updateTableData(db, true);
      RecordsVideoSignedTable.updateTableData(db, true);
      TextTable.updateTableData(db, true);
      HashTable.updateTableData(db, true);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      // The exception is logged and not rethrown, so the method returns normally either way.
      MsgUtil.logError(e);
    } finally {
      db.endTransaction();
      dbCaller.closeAllDB();
    }
  }

  /**
   * Grąžina programai žinomos lentelės duomenis
   */
  public static BaseTable getTable(String tableName) {
    BaseTable result = null;
    // An unknown name yields null after an error is logged, so callers must check the result.
    if (TABLE_LIST.containsKey(tableName)) {
      result = TABLE_LIST.get(tableName);
    } else {
      MsgUtil.logError("Table " + tableName + " not registered in application");
    }
    return result;
  }
}
