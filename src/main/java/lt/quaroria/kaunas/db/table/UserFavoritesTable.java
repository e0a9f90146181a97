/*
 * Records which objects the user has marked as favorites, as rows of _object_id in the
 * user_favorites table. insert first removes any row for the object and then adds one, so repeated
 * inserts of one id leave a single row. deleteObject and isObjectInFavorites match on _object_id,
 * and getAllData returns every row as a UserFavoritesBean. Unlike the other tables,
 * updateTableData does nothing, so a refill never touches these rows.
 */
package lt.quaroria.kaunas.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.UserFavoritesBean;

public class UserFavoritesTable extends BaseTable{

	/** Table name */
	public static final String TABLE_NAME = "user_favorites";
		
	/** Table columns */
	public static final String[] TABLE_COLUMNS = { "_id", "_object_id"};
	
	/** Column types */
	public static final String[] TABLE_COLUMN_TYPES = { "INTEGER", "INTEGER"};
    
	/**
	 * Create table string
	 */
	public static String getCreateTableString() {
		// Column names and types are paired by index from the two arrays above.
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
	}
	
	/**
	 * Drop table string
	 */
	public static String getDropTableString() { return getDropTableString(TABLE_NAME); }
	
	/**
	 * Insert operation
	 */
	public static void insert(SQLiteDatabase db, int object_id) {
        
        // remove existing entry so the object is stored only once
        deleteObject(db, object_id);
        
        // Only _object_id is set; _id is not given, so its value comes from the table definition.
        ContentValues cv = new ContentValues();
                
        cv.put(TABLE_COLUMNS[1], object_id);
        
        // SQLiteDatabase.insert reports a failure by returning -1 instead of throwing, and this
        // method does not pass that result on.
        db.insert(TABLE_NAME, null, cv);
	}
    
    /**
     *  Delete all data
     */
    public static void delete(SQLiteDatabase db) {
        // A null where clause removes every favorite.
        db.delete(TABLE_NAME, null, null);
    }
    
    /**
     *  Delete data
     */
    public static void deleteObject(SQLiteDatabase db, int object_id) {
        // Removes every row for the object, so a duplicate stored any other way is cleared as
        // well.
        db.delete(TABLE_NAME, 
                TABLE_COLUMNS[1] + "=?", 
                new String[] {String.valueOf(object_id)});
    }
    
    /**
     * Get all data from database
     */
    public static ArrayList<UserFavoritesBean> getAllData(SQLiteDatabase db) {
       
        ArrayList<UserFavoritesBean> typeList = new ArrayList<UserFavoritesBean>();
        Cursor c = null;
        try {
            
            // Reads all rows with no sort order, so the list order is whatever SQLite returns.
            c = db.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, null);

            // Workarounds for dynamic column names
            int[] ci = new int[TABLE_COLUMNS.length];
            for (int i = 0; i < ci.length; i++) {
                ci[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
            }

            if (c.moveToFirst()) {
                do {
                    
                    // ci[0] is _id and ci[1] is _object_id, in the order of TABLE_COLUMNS.
                    UserFavoritesBean data = new UserFavoritesBean(
                                c.getInt(ci[0]),
                                c.getInt(ci[1])
                                );
                    typeList.add(data);                
                    
                } while (c.moveToNext());
            }

            return typeList;

        } finally {
            DbCommons.closeCursor(c);
        }
    }
    
    /**
     * Is object marked in favorites
     */
    public static boolean isObjectInFavorites(SQLiteDatabase db, int object_id) {
        boolean result = false;
        Cursor c = null;
        try {
            
           c = db.query(TABLE_NAME, TABLE_COLUMNS, 
                    TABLE_COLUMNS[1] + "=?", 
                    new String[] {String.valueOf(object_id)}, 
                    null, null, null);
           
            // One matching row is enough for true; an empty result gives false.
            if (c.moveToFirst()) {
                result = true;
            }
          
        } finally {
            DbCommons.closeCursor(c);
        }
        return result;
    }

	@Override
	public boolean updateTableData(SQLiteDatabase database) {
		// Always returns false: favorites are user data and are not reloaded from any feed.
		return false;
	}
}
