/*
 * Stores app settings as key/value text rows in the user_settings table and reads them back. The
 * static SQL strings are built once from the table name and the column array, and every query
 * addresses columns by position in that array, so index 0 is always the key and index 1 the value.
 * insertOrUpdate first looks up the key with getData, then chooses a plain insert for an unknown
 * key or an update of the value column for a known one. Each cursor opened here is closed in a
 * finally block through DbCommons.
 */
package lt.quaroria.kaunas.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.UserSettingsBean;

public class UserSettingsTable extends BaseTable {
	public static final String TABLE_NAME = "user_settings";

	// START --- AVAILABLE KEYS FOR SETTINGS
	public static final String KEY_LAST_UPDATE = "key_last_update";
	public static final String KEY_NEAR_ME = "key_near_me";
	
	// END ----- AVAILABLE KEYS FOR SETTINGS
	
    public static final String[] TABLE_COLUMNS = {
		"_key", 
		"_value"
	};
    /**
     * Entry i gives the SQL type of TABLE_COLUMNS entry i, as the trailing comments mark, so both
     * arrays must keep the same order and length.
     */
    public static final String[] TABLE_COLUMN_TYPES = {
		"TEXT"	,	// _key
		"TEXT"	// _value		
	};
	
    ///////////////////////////////////// SQL statements
    public static String getCreateTableString()
	{
		return getCreateTableString(
    		TABLE_NAME,
    		TABLE_COLUMNS,
    		TABLE_COLUMN_TYPES,
    		true
		);
	}

	public static String getDropTableString()
	{
		return getDropTableString(TABLE_NAME);
	}


    /**
     * Built once at class load from the column count; the two bind arguments in insert are matched
     * to it in TABLE_COLUMNS order.
     */
    private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);


    ///////////////////////////////// Executors of SQL statements

    /**
     * Inserts user setting bean to DB
     */
    public static void insert( SQLiteDatabase db, final UserSettingsBean theSetting )
	{
		// The order must match TABLE_COLUMNS: key first, value second.
		final Object[] bindArgs = { 
				theSetting.getKey(), 
				theSetting.getValue()
		};

		// Just like this -> avoid string concat
        db.execSQL( INSERT_STATEMENT, bindArgs );
	}

	
    /**
    * Updates user setting value in DB
    */
   public static void update(SQLiteDatabase db, final UserSettingsBean setting )
	{
		final ContentValues updatedValues = new ContentValues();
		// Only the value column is written; the key is used in the where clause to pick the row,
		// and a key with no row changes nothing.
		updatedValues.put(TABLE_COLUMNS[1], setting.getValue());

        db.update(
        	TABLE_NAME,
        	updatedValues,
        	TABLE_COLUMNS[0] + "=?",
        	new String[] { setting.getKey() }
        );
	}

	
   /**
    * Inserts or updates user setting bean in DB
    */
   public static void insertOrUpdate( SQLiteDatabase db, final UserSettingsBean theSetting )
	{
   		// A null result means no row was found for this key, which selects insert; otherwise the
   		// existing row's value is overwritten.
   		final String value = getData(db, theSetting.getKey());
    	
   		if ( value == null )
   		{
   			insert(db, theSetting);
   		}
   		else
   		{
   			update(db, theSetting);
   		}
	}

		
	/**
     * Removes UserSettings object from DB.
     */
    public static void delete( SQLiteDatabase db, String theKey )
	{
        // Removes every row whose key equals theKey; an absent key deletes nothing.
        db.delete(
	    	TABLE_NAME,
	    	TABLE_COLUMNS[0] + "=?",
	    	new String[] { theKey }
        );
	}

    /**
     * Returns all user settings from DB
     */
    public static ArrayList<UserSettingsBean> getAllData( SQLiteDatabase db )
	{
		final ArrayList<UserSettingsBean> typeList = new ArrayList<UserSettingsBean>();
        Cursor cursor = null;

	    try
	    {
	        cursor = db.query(
		        TABLE_NAME,
		        TABLE_COLUMNS,
		        null,
		        null,
		        null,
		        null,
		        null
	        );

	        // Column indexes are looked up once before the loop rather than per row, and
	        // getColumnIndexOrThrow fails at once if a column name is missing from the result.
	        final int[] columnIndices = new int[TABLE_COLUMNS.length]; 
	        for (int i = 0; i < columnIndices.length; i++) 
	        {
	            columnIndices[i] = cursor.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
	        }

	        // moveToFirst is false on an empty table, so the loop is skipped and an empty list,
	        // not null, is returned.
	        if ( cursor.moveToFirst() )
	        {
	            do
	            {
	                final UserSettingsBean data = new UserSettingsBean(
			            cursor.getString( columnIndices[0] ),
			            cursor.getString( columnIndices[1] )
		            );
	
	                typeList.add( data );
	            }
	            while( cursor.moveToNext() );
	        }	
        	
        	return typeList;
	    }
	    finally
	    {
			DbCommons.closeCursor( cursor );
	    }
	}
	
    /**
     * Returns the value stored for the given key, or null if there is none
     */
    public static String getData( SQLiteDatabase db, String key )
	{
    	String result = null;
        Cursor cursor = null;

	    try
	    {
            cursor = db.rawQuery("select _value from user_settings where _key = ?", new String[] { key });
            final int valueIndex = cursor.getColumnIndexOrThrow("_value");
	                	        
	        // Only the first matching row is read; with no match, result stays null.
	        if ( cursor.moveToFirst() )
	        {	            	
            	result = cursor.getString( valueIndex );
	        }
        	
        	return result;
	    }
	    finally
	    {
			DbCommons.closeCursor( cursor );
	    }
	}
    
    @Override
    public boolean updateTableData(SQLiteDatabase theDB)
    {
    	// Returns false without touching the table.
    	return false;
    }
}
