/*
 * Holds video URLs per object and language in the records_video table, with the same four-column
 * layout, CSV refill and lookups as RecordsVideoSignedTable. updateTableData gets a parsed list
 * from getDataListFromService, deletes every existing row and then inserts the beans one by one,
 * counting successes and failures. getAllBeans reads the whole table back into RecordsVideoBean
 * objects, and getObjectVideo picks one URL for an object in the current TheGlobals.language.
 * insert, the cursor reads and the CSV parser all assume the order of TABLE_COLUMNS, so they must
 * change together with it.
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
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.RecordsVideoBean;

public class RecordsVideoTable extends BaseTable {

	private static final String CLASS_NAME = RecordsVideoTable.class
			.getSimpleName();

	/** Table name */
	public static final String TABLE_NAME = "records_video";

	/** Table columns */
	public static final String[] TABLE_COLUMNS = { "_id", "_object_id", "_url", "_language" };

	/** Column types */
	public static final String[] TABLE_COLUMN_TYPES = { "INTEGER", "INTEGER", "TEXT", "TEXT" };

	/** Insert statement is generated dynamically when class is loaded */
	private static final String INSERT_STATEMENT = generateInsertStatement(
			TABLE_NAME, TABLE_COLUMNS.length);

	/**
	 * Create table string
	 */
	public static String getCreateTableString() {
		// Column names and types are paired by index, so both arrays need the same length and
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
	public static void insert(SQLiteDatabase db, RecordsVideoBean data) {
		// Order of these values must absolutely be in sync with columns
		// definition!!

		Object[] bindArgs = { data.getId(), data.getObjectId(), data.getUrl(), data.getLanguage() };

		// Values are bound positionally in TABLE_COLUMNS order; an SQL error is thrown to the
		// caller.
		db.execSQL(INSERT_STATEMENT, bindArgs);
	}

	/**
	 * Delete operation
	 */
	public static void delete(SQLiteDatabase db) {
		Log.d(CLASS_NAME, "deleted all records");
		// Passing "1" rather than null as the where clause removes all rows and still reports how
		// many were deleted.
		int deleted = db.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted " + deleted + " records.");
	}

	/**
	 * Get all beans from database
	 */
	public static ArrayList<RecordsVideoBean> getAllBeans(SQLiteDatabase db) {
        ArrayList<RecordsVideoBean> resultList = new ArrayList<RecordsVideoBean>();
		Cursor c = null;
        try {

            c = db.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, null);

            // Workarounds for dynamic column names
            int[] ci = new int[TABLE_COLUMNS.length];
            for (int i = 0; i < ci.length; i++) {
                // Resolves each column index once; an unknown column name throws
                // IllegalArgumentException, and the finally block still closes the cursor.
                ci[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
            }

            // No rows means moveToFirst returns false and the empty list is returned.
            if (c.moveToFirst()) {
                do {

                    int i = 0;
                    // Left-to-right evaluation of i++ maps ci[0] to ci[3] onto id, objectId, url
                    // and language in that order.
                    RecordsVideoBean data = new RecordsVideoBean(
                            c.getInt(ci[i++]), c.getInt(ci[i++]), c.getString(ci[i++]), c.getString(ci[i++]));

                    resultList.add(data);
                } while (c.moveToNext());
            }

            return resultList;

        } finally {
            DbCommons.closeCursor(c);
        }
	}

	/**
	 * Update table data.
	 */
	public static boolean updateTableData(SQLiteDatabase db, boolean newInstall) {

		int recordCounterInserted = 0, recordCounterFailed = 0;
		boolean result = true;

		try {

			// If reading or parsing throws, the outer catch returns false and the delete below
			// never runs.
			ArrayList<RecordsVideoBean> dataList = getDataListFromService(newInstall); // can be exception

			if (dataList == null) {
				return false;
			}

			// Old data is deleted only after the service call succeeded
			delete(db);

			// An empty list still clears the table, because delete has already run.
			for (RecordsVideoBean row : dataList) {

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
			// One failed insert among all rows is enough to make this false, while the other rows
			// stay inserted.
			return result;
		} catch (Exception e) {
			// Any exception from the fetch or the delete ends up here and yields false.
			MsgUtil.logError(e);
			return false;
		}
	}

	/**
	 * Builds beans from CSV record lines and drops lines with fewer than four fields; lines with
	 * extra fields keep their first four.
	 */
	private static ArrayList<RecordsVideoBean> getDataListFromService(boolean newInstall)
			throws IOException {
		ArrayList<RecordsVideoBean> dataList = new ArrayList<RecordsVideoBean>();

		BufferedReader csvIn;
		if (newInstall) {
			// newInstall selects the bundled raw resource records_video over the service feed for
			// this table.
			csvIn = FileParser.getReaderFromRawFile(R.raw.records_video);
		} else {
			csvIn = FileParser.getReaderFromService(TABLE_NAME);
		}

		try {
			CSVReader reader = new CSVReader(csvIn);

			String nextLine = null;

			int i;

			// A zero-length record line ends reading, so nothing after it is parsed.
			while ((nextLine = FileParser.readRecordLine(csvIn)).length() > 0) {

				String[] lineElements = reader.parseLine(nextLine); // eliminates
																	// quotes

				Log.v(CLASS_NAME, "line element size: " + lineElements.length);

				// Three fields, for example, is below the four columns, so the line is logged as
				// not parsed and skipped.
				if (lineElements.length < TABLE_COLUMNS.length) {

					Log.e(CLASS_NAME,
							"Row \""
									+ nextLine
									+ "\" not parsed. Expected element count "
									+ TABLE_COLUMNS.length + ", founded "
									+ lineElements.length);

				} else {

					i = 0;
	                int id = FileParser.getInt(lineElements[i++]);
	                int objectId = FileParser.getInt(lineElements[i++]);
	                String url = lineElements[i++];
					String language = lineElements[i++];

					dataList.add(new RecordsVideoBean(id, objectId, url, language));
				}

				// Checked separately from the if above, so an over-long row is both kept and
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
		// Always passes false, so refills through this override read from the service.
		return updateTableData(database, false);
	}

	/**
	 * Returns the url of the first row whose _object_id equals objectId and whose _language equals
	 * the current TheGlobals.language name, or null if none.
	 */
	public static String getObjectVideo(SQLiteDatabase db, int objectId) {
		Cursor c = null;
		String result = null;
		try {
			String whereClause = "_object_id = ? and _language = ?";
			String[] whereClauseArgs = new String[] { String.valueOf(objectId), TheGlobals.language.name() };

			// Selects _url only, with object id and language name bound as string arguments.
			c = db.query(TABLE_NAME, new String[] { "_url" }, whereClause, whereClauseArgs, null, null, null);

			int colUrl = c.getColumnIndexOrThrow("_url");

			// Only the first matching row is read; its position is unordered because no sort order
			// is given.
			if (c.moveToFirst()) {
				result = c.getString(colUrl);
			}
		} finally {
			DbCommons.closeCursor(c);

		}

		// A miss logs and returns null.
		Log.d(CLASS_NAME, "getObjectVideo found video url=" + result);
		return result;
	}
}
