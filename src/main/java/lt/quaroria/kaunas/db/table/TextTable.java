/*
 * Keeps texts in the texts table, each row having an id, a string key, two title and two text
 * columns suffixed _lt and _en, and an _order number. To refill the table, updateTableData parses
 * CSV from the raw resource texts or from the service, deletes all rows, and inserts each TextBean
 * on its own so a failing row is only logged. getAllTexts lists the rows with a positive _order,
 * sorted by it, and the two public getOneText overloads fetch a single row by id or by key through
 * one private query helper. TABLE_COLUMNS is private here, and its seven-column order is shared by
 * insert, both cursor reads and the CSV parser.
 */
package lt.quaroria.kaunas.db.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CSVReader;
import lt.quaroria.kaunas.common.FileParser;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.TextBean;

public class TextTable extends BaseTable {

	private static final String CLASS_NAME = TextTable.class
			.getSimpleName();

	/** Table name */
	public static final String TABLE_NAME = "texts";

	/** Table columns */
	private static final String[] TABLE_COLUMNS = { "_id", "_key", "_title_lt", "_title_en",
			"_text_lt", "_text_en", "_order" };

	/** Column types */
	private static final String[] TABLE_COLUMN_TYPES = { "INTEGER", "TEXT", "TEXT", "TEXT",
			"TEXT", "TEXT", "INTEGER" };

	/** Insert statement is generated dynamically when class is loaded */
	private static final String INSERT_STATEMENT = generateInsertStatement(
			TABLE_NAME, TABLE_COLUMNS.length);

	/**
	 * Create table string
	 */
	public static String getCreateTableString() {
		// Name and type arrays are zipped by index, so both must list seven entries in the same
		// order.
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS,
				TABLE_COLUMN_TYPES, true);
	}

	/**
	 * Drop table string
	 */
	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}

	/**
	 * Insert operation
	 */
	public static void insert(SQLiteDatabase db, TextBean data) {
		// Order of these values must absolutely be in sync with columns
		// definition!!

		Object[] bindArgs = { data.getId(),
                data.getKey(),
				data.getTitleLt(),
				data.getTitleEn(),
				data.getTextLt(),
				data.getTextEn(),
                data.getOrder() };

		// Binds the seven values positionally; a failure throws and is counted by updateTableData.
		db.execSQL(INSERT_STATEMENT, bindArgs);
	}

	/**
	 * Delete operation
	 */
	public static void delete(SQLiteDatabase db) {
		Log.d(CLASS_NAME, "deleted all records");
		// The "1" where clause deletes every row and makes delete return the count.
		int deleted = db.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted " + deleted + " records.");
	}

	/**
	 * Update table data.
	 */
	public static boolean updateTableData(SQLiteDatabase db, boolean newInstall) {

		int recordCounterInserted = 0, recordCounterFailed = 0;
		boolean result = true;

		try {

			// A throw here reaches the outer catch, so the table is left untouched when the fetch
			// or parse fails.
			ArrayList<TextBean> dataList = getDataListFromService(newInstall); // can be exception

			if (dataList == null) {
				return false;
			}

			// Old data is deleted only after the service call succeeded
			delete(db);

			// Inserts are attempted one by one, so a bad row is logged with its bean and the rest
			// are still written.
			for (TextBean row : dataList) {

				try {

					insert(db, row);
					recordCounterInserted++;

				} catch (Exception e) {
                    MsgUtil.logError(e.getMessage() + ". Bean: " + row.toString());
					result = false;
					recordCounterFailed++;
				}
			}
			Log.i(CLASS_NAME, "Table " + TABLE_NAME + " update - inserted: "
					+ recordCounterInserted + ", failed: " + recordCounterFailed);
			// False if any single insert failed, even though the other rows were stored.
			return result;
		} catch (Exception e) {
			MsgUtil.logError(e);
			return false;
		}
	}

	/**
	 * Turns CSV record lines into TextBean objects; rows with fewer than seven fields are dropped,
	 * and longer rows use their first seven.
	 */
	private static ArrayList<TextBean> getDataListFromService(boolean newInstall)
			throws IOException {
		ArrayList<TextBean> dataList = new ArrayList<TextBean>();

		BufferedReader csvIn;
		if (newInstall) {
			// On a new install the texts come from the raw resource texts, otherwise from the
			// service feed named after the table.
			csvIn = FileParser.getReaderFromRawFile(R.raw.texts);
		} else {
			csvIn = FileParser.getReaderFromService(TABLE_NAME);
		}

		try {
			CSVReader reader = new CSVReader(csvIn);

			String nextLine = null;

			int i;

			// Reading ends at the first zero-length record line.
			while ((nextLine = FileParser.readRecordLine(csvIn)).length() > 0) {

				String[] lineElements = reader.parseLine(nextLine); // eliminates
					// quotes

				Log.v(CLASS_NAME, "line element size: " + lineElements.length);

				// A line that splits into six fields, for example, is logged and not added.
				if (lineElements.length < TABLE_COLUMNS.length) {

					Log.e(CLASS_NAME,
							"Row \""
									+ nextLine
									+ "\" not parsed. Expected element count "
									+ TABLE_COLUMNS.length + ", founded "
									+ lineElements.length);

				} else {

					i = 0;
	                // Fields are taken strictly by position: id, key, the four text fields run
	                // through FileParser.getText, then order.
	                int id = FileParser.getInt(lineElements[i++]);
	                String key = lineElements[i++];
	                String titleLt = FileParser.getText(lineElements[i++]);
	                String titleEn = FileParser.getText(lineElements[i++]);
	                String textLt = FileParser.getText(lineElements[i++]);
	                String textEn = FileParser.getText(lineElements[i++]);
	                int order = FileParser.getInt(lineElements[i++]);

	                dataList.add(new TextBean(id, key, titleLt, titleEn, textLt, textEn, order));
				}

				// Runs after the row has been added, so a line with eight fields is kept and also
				// warned about.
				if (lineElements.length > TABLE_COLUMNS.length) {
					Log.w(CLASS_NAME,
							"Row \""
									+ nextLine
									+ "\" parsed partly. Expected element count "
									+ TABLE_COLUMNS.length + ", founded "
									+ lineElements.length);
				}
			}
		} finally {
			FileParser.closeReader(csvIn);
		}

		return dataList;
	}

	@Override
	public boolean updateTableData(SQLiteDatabase database) {
		// The instance override always refills from the service, never from the raw resource.
		return updateTableData(database, false);
	}
    
    /**
     * Returns only rows whose _order is above zero, sorted ascending by _order; rows with zero or
     * negative order are left out.
     */
    public static ArrayList<TextBean> getAllTexts(SQLiteDatabase db) {
        ArrayList<TextBean> resultList = new ArrayList<TextBean>();
        Cursor c = null;
        try {
            
            c = db.query(TABLE_NAME, TABLE_COLUMNS, "_order > 0", null, null, null, "_order");

            // Workarounds for dynamic column names
            int[] ci = new int[TABLE_COLUMNS.length];
            for (int i = 0; i < ci.length; i++) {
                // Indexes are fetched once; a missing column throws, and the cursor is still
                // closed in finally.
                ci[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
            }

            if (c.moveToFirst()) {
                do {
                    
                    int i = 0;
                    // Arguments are evaluated left to right, so ci[0] to ci[6] feed id, key,
                    // titleLt, titleEn, textLt, textEn and order.
                    resultList.add(new TextBean(
                            c.getInt(ci[i++]), c.getString(ci[i++]), c.getString(ci[i++]), 
                            c.getString(ci[i++]), c.getString(ci[i++]), c.getString(ci[i++]), 
                            c.getInt(ci[i++])));
                } while (c.moveToNext());
            }

        } finally {
            DbCommons.closeCursor(c);
        }
        
        Log.d(CLASS_NAME, "getAllEventCategories end files found=" + resultList.size());    

        return resultList;
    }
    
    /**
     * Looks up by primary id, passing the number as a string argument.
     */
    public static TextBean getOneText(SQLiteDatabase db, int id) {
        return getOneText(db, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Looks up by the _key text value.
     */
    public static TextBean getOneText(SQLiteDatabase db, String key) {
        return getOneText(db, "_key=?", new String[] {key});
    }

    /**
     * Shared by both public overloads; it returns the first matching row, or null when none
     * matches.
     */
    private static TextBean getOneText(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        Cursor c = null;
        try {

            TextBean resultBean = null;
            c = db.query(TABLE_NAME, TABLE_COLUMNS, whereClause, whereArgs, null, null, null);

            // Workarounds for dynamic column names
            int[] ci = new int[TABLE_COLUMNS.length];
            for (int i = 0; i < ci.length; i++) {
                ci[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
            }

            // If several rows match, only the first is read, and with no ORDER BY the row chosen
            // is not fixed.
            if (c.moveToFirst()) {

                int i = 0;
                resultBean = new TextBean(
                        c.getInt(ci[i++]), c.getString(ci[i++]), c.getString(ci[i++]),
                        c.getString(ci[i++]), c.getString(ci[i++]), c.getString(ci[i++]),
                        c.getInt(ci[i++]));
            }

            return resultBean;

        } finally {
            DbCommons.closeCursor(c);
        }
    }
}
