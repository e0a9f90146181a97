/*
 * Maintains the objects table, which holds each object's Lithuanian and English texts, contact
 * data, coordinates and two active flags. updateTableData reads all CSV records, from the raw
 * resource on first execution or from the service otherwise. It then clears the table and inserts
 * one ObjectBean per record. getOneObject reads a single row back by _id. TABLE_COLUMNS,
 * TABLE_COLUMN_TYPES, the CSV field order, insert and both bean constructions all depend on the
 * same 18-position ordering.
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
import lt.quaroria.kaunas.db.bean.ObjectBean;

public class ObjectTable extends BaseTable {

	private final static String CLASS_NAME = ObjectTable.class.getSimpleName();
	public final static String TABLE_NAME = "objects";
	// columns (lietuvis and anglis)
	public final static String[] TABLE_COLUMNS = new String[] { "_id",
			"_title_lt", "_title_en",
			"_description_lt", "_description_en",
			"_address_lt", "_address_en",
			"_phone", "_email",
			"_url", "_url_inner_lt",
	        "_url_inner_en",
			"_working_hours_lt", "_working_hours_en",
			"_longitude", "_latitude" ,
			"_active_lt", "_active_en" };

	/**
	 * These are matched to TABLE_COLUMNS by index. Position 0 is the INTEGER id, 1 to 13 are TEXT,
	 * 14 and 15 are the REAL longitude and latitude, and 16 and 17 are the INTEGER active flags.
	 */
	private final static String[] TABLE_COLUMN_TYPES = new String[] { "INTEGER", "TEXT", "TEXT", "TEXT",
			"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",  
			"TEXT", "TEXT", "REAL", "REAL", "INTEGER", "INTEGER"};

	/**
	 * This statement binds by position, so the insert array must list the fields in TABLE_COLUMNS
	 * order.
	 */
	private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME,
			TABLE_COLUMNS.length);

	// ====================STATIC METHODS===============================
	public static String getCreateTableString() {
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
	}
	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}


	public static void insert(SQLiteDatabase db, ObjectBean data) {
		Object[] values = new Object[] { data.getId(), data.getTitleLt(), data.getTitleEn(),
				data.getDescriptionLt(), data.getDescriptionEn(), data.getAddressLt(),
				data.getAddressEn(),
				data.getPhone(), data.getEmail(), data.getUrl(), data.getUrlInnerLt(),
                data.getUrlInnerEn(), data.getWorkingHoursLt(),
				data.getWorkingHoursEn(), data.getLongitude(), data.getLatitude(), data.getActiveLt(), data.getActiveEn() };
		// An exception here is caught per bean by updateTableData, which then counts the row as
		// failed.
		db.execSQL(INSERT_STATEMENT, values);
	}

	public static void delete(SQLiteDatabase db) {
		Log.d(CLASS_NAME, "deleted all records");
		// The "1" clause deletes every row while still returning the count of deleted rows, which
		// a null clause would report as 0.
		int affectedRows = db.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted " + affectedRows + " records.");
	}

	public static boolean updateTableData(SQLiteDatabase db, boolean isFirstExecution) {
		boolean isTableUpdated = true;
		int insertedCount = 0;
		int failedInserts = 0;

		try {
			// Parsing finishes before the delete. A read failure therefore keeps the old rows, and
			// the outer catch makes the method return false.
			ArrayList<ObjectBean> objectList = getDataListFromService(isFirstExecution);
			if (objectList != null) {
				long tMillisStart = System.currentTimeMillis();

				// delete all rows from table
				ObjectTable.delete(db);

				// The inserts are independent, so a failed one leaves the others in place and only
				// flips the result to false. An empty list clears the table and still returns
				// true.
				for (ObjectBean objectBean : objectList) {
					try {
						// insert row to DB
						ObjectTable.insert(db, objectBean);
						insertedCount++;
					} catch (Exception e) {
						MsgUtil.logError(e.getMessage() + ". Bean: " + objectBean.toString());
						isTableUpdated = false;
						failedInserts++;
					}
				}
				long tMillisEnd = System.currentTimeMillis();
				long tMillisDiff = tMillisEnd - tMillisStart;
				Log.i(CLASS_NAME, "DB deletes and inserts executed in " + tMillisDiff + "ms");
				Log.i(CLASS_NAME, "Table " + TABLE_NAME + " update - inserted: " + insertedCount
						+ ", failed: " + failedInserts);
			} else {
				isTableUpdated = false;
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
			isTableUpdated = false;
		}
		return isTableUpdated;
	}

	/**
	 * Records are read until readRecordLine yields an empty string, and the reader is closed in
	 * finally on every path. Rows with fewer than 18 fields are logged and dropped. Rows with more
	 * use the first 18 and also log a warning.
	 */
	private static ArrayList<ObjectBean> getDataListFromService(boolean isFirstExecution)
			throws IOException {
		long tMillisStart = System.currentTimeMillis();

		ArrayList<ObjectBean> objectList = new ArrayList<ObjectBean>();
		BufferedReader reader;
		if (isFirstExecution) {
			// get reader from file
			reader = FileParser.getReaderFromRawFile(R.raw.objects);
		} else {
			// get reader from service
			reader = FileParser.getReaderFromService(TABLE_NAME);
		}
		try {
			CSVReader csvReader = new CSVReader(reader);
			String row = FileParser.readRecordLine(reader);
			String[] lineElements;
			int i;
			while (row.length() > 0) {
				lineElements = csvReader.parseLine(row);
				Log.v(CLASS_NAME, "line element size: " + lineElements.length);
				// For example, a 17-field row is skipped, while a 19-field row becomes a bean and
				// is also reported as parsed partly.
				if (lineElements.length >= TABLE_COLUMNS.length) {
					i = 0;
					int objectId = FileParser.getInt(lineElements[i++]);
					// Titles, descriptions, addresses and working hours pass through
					// FileParser.getText. Phone, email and the three url fields are kept exactly
					// as split.
					String titleLt = FileParser.getText(lineElements[i++]);
					String titleEn = FileParser.getText(lineElements[i++]);
					String descriptionLt = FileParser.getText(lineElements[i++]);
					String descriptionEn = FileParser.getText(lineElements[i++]);
					String addressLt = FileParser.getText(lineElements[i++]);
					String addressEn = FileParser.getText(lineElements[i++]);
					String phone = lineElements[i++];
					String email = lineElements[i++];
					String url = lineElements[i++];
					String urlInnerLt = lineElements[i++];
	                String urlInnerEn = lineElements[i++];
					String workingHoursLt = FileParser.getText(lineElements[i++]);
					String workingHoursEn = FileParser.getText(lineElements[i++]);
					// Coordinates become floats here and are stored in the REAL columns.
					// getOneObject reads them back with getFloat.
					float longitude = FileParser.getFloat(lineElements[i++]);
					float latitude = FileParser.getFloat(lineElements[i++]);

	                int activeLt = FileParser.getInt(lineElements[i++]);
	                int activeEn = FileParser.getInt(lineElements[i++]);

					ObjectBean objectBean = new ObjectBean(objectId, titleLt, titleEn, descriptionLt,
							descriptionEn, addressLt, addressEn, phone, email, url, urlInnerLt, urlInnerEn, workingHoursLt,
							workingHoursEn, longitude, latitude, activeLt, activeEn);

					objectList.add(objectBean);
				} else {
					Log.e(CLASS_NAME, "Row \"" + row + "\" not parsed. Expected element count "
							+ TABLE_COLUMNS.length + ", founded " + lineElements.length);
				}
				if (lineElements.length > TABLE_COLUMNS.length) {
					Log.w(CLASS_NAME, "Row \"" + row + "\" parsed partly. Expected element count "
							+ TABLE_COLUMNS.length + ", founded " + lineElements.length);
				}
				row = FileParser.readRecordLine(reader);
			}
		} finally {
			FileParser.closeReader(reader);
		}

		long tMillisEnd = System.currentTimeMillis();
		long tMillisDiff = tMillisEnd - tMillisStart;
		Log.i(CLASS_NAME, "getDataListFromService executed in " + tMillisDiff + "ms");

		return objectList;
	}

	@Override
	public boolean updateTableData(SQLiteDatabase db) {
		// Without the flag the data always comes from the service, not from the raw resource.
		return updateTableData(db, false);
	}

	public static ObjectBean getOneObject(SQLiteDatabase db, int id) {
		ObjectBean aObjectBean = null;
		Cursor cursor = null;
		try {
			String where = "_id=?";
			String[] whereArgs = {String.valueOf(id)};
			// Only the first row of the cursor is used. When no row has this id, the method
			// returns null rather than an empty bean.
			cursor = db.query(TABLE_NAME, TABLE_COLUMNS, where, whereArgs, null, null, null);
			// Positions follow TABLE_COLUMNS, so the running index below reads the columns in the
			// same order as the ObjectBean constructor expects them.
			int[] columnMap = new int[TABLE_COLUMNS.length];
			for (int i = 0; i < columnMap.length; i++) {
				columnMap[i] = cursor.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}
			if (cursor.moveToFirst()) {
				int i = 0;
				int _id = cursor.getInt(columnMap[i++]);
				String _titleLt = cursor.getString(columnMap[i++]);
				String _titleEn = cursor.getString(columnMap[i++]);
				String _descriptionLt = cursor.getString(columnMap[i++]);
				String _descriptionEn = cursor.getString(columnMap[i++]);
				String _addressLt = cursor.getString(columnMap[i++]);
				String _addressEn = cursor.getString(columnMap[i++]);
				String _phone = cursor.getString(columnMap[i++]);
				String _email = cursor.getString(columnMap[i++]);
				String _url = cursor.getString(columnMap[i++]);
				String _urlInnerLt = cursor.getString(columnMap[i++]);
				String _urlInnerEn = cursor.getString(columnMap[i++]);
				String _workingHoursLt = cursor.getString(columnMap[i++]);
				String _workingHoursEn = cursor.getString(columnMap[i++]);
				float _longitude = cursor.getFloat(columnMap[i++]);
				float _latitude = cursor.getFloat(columnMap[i++]);
                int _activeLt = cursor.getInt(columnMap[i++]);
                int _activeEn = cursor.getInt(columnMap[i++]);
				aObjectBean = new ObjectBean(_id, _titleLt, _titleEn, _descriptionLt, _descriptionEn, _addressLt, _addressEn,
						_phone, _email, _url, _urlInnerLt, _urlInnerEn,_workingHoursLt, _workingHoursEn, _longitude, _latitude,_activeLt, _activeEn);
			}
		} finally {
			DbCommons.closeCursor(cursor);
		}
		// The bean is logged through its toString, and the log shows "null" when nothing was
		// found.
		Log.d(CLASS_NAME, "getOneBean end. Found=" + aObjectBean);
		return aObjectBean;
	}

}
