/*
 * Keeps a three-column table of event categories (an id and two title columns) in SQLite.
 * updateTableData reads CSV records from a bundled raw resource on first run or from FileParser's
 * service reader otherwise, turns each valid row into a bean, then clears the table and inserts
 * the beans one by one. getAllEventCategories reads every row back, sorted by the title column
 * that matches the current language.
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
import lt.quaroria.kaunas.db.bean.CategoryEventBean;

public class CategoryEventTable extends BaseTable {

	private static final String CLASS_NAME = CategoryEventTable.class.getSimpleName();
	public static final String TABLE_NAME = "categories_events";
	private static final String[] TABLE_COLUMNS = { "_id", "_title_lt", "_title_en" };
	private static final String[] TABLE_COLUMN_TYPES = { "INTEGER", "TEXT","TEXT" };
	/**
	 * Built once at class load from the column count, so insert must supply exactly three bind
	 * values in TABLE_COLUMNS order.
	 */
	private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);

	public static String getCreateTableString() {
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
	}

	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}

	public static void insert(SQLiteDatabase db, CategoryEventBean bean) {
		Object[] bindArgs = { bean.getId(), bean.getTitleLt(), bean.getTitleEn() };
		db.execSQL(INSERT_STATEMENT, bindArgs);
	}

	public static void delete(SQLiteDatabase db) {
		Log.d(CLASS_NAME, "deleted all records");
		// Passing "1" as the where clause deletes every row and makes delete return the number
		// removed.
		int count = db.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted " + count + " records.");
	}

	/**
	 * Returns true only when the source was read and every bean inserted. A read or parse
	 * exception returns false before delete runs, so the existing rows stay. A failing insert is
	 * logged and counted, but the remaining beans are still inserted, which leaves a partly filled
	 * table and a false result.
	 */
	public static boolean updateTableData(SQLiteDatabase db, boolean firstTime) {
		int insertedCount = 0;
		int failedCount = 0;
		boolean hasErrors = false;

		try {
			ArrayList<CategoryEventBean> beanList = getDataListFromService(firstTime);
			if (beanList != null) {
				delete(db);
				for (CategoryEventBean bean : beanList) {
					try {
						insert(db, bean);
						insertedCount++;
					} catch (Exception e) {
						MsgUtil.logError(e.getMessage() + ". Bean: " + bean.toString());
						hasErrors = true;
						failedCount++;
					}
				}
				Log.i(CLASS_NAME , "Table " + TABLE_NAME + " update - inserted: " + insertedCount + ", failed: " + failedCount);
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			MsgUtil.logError(e);
			return false;
		}

		return !hasErrors;
	}

	private static ArrayList<CategoryEventBean> getDataListFromService(boolean firstTime) throws IOException {
		ArrayList<CategoryEventBean> beanList = new ArrayList<CategoryEventBean>();
		int colNumber;

		BufferedReader in;
		if ( firstTime ) {
			in = FileParser.getReaderFromRawFile(R.raw.categories_events);
		}
		else {
			in = FileParser.getReaderFromService(TABLE_NAME);
		}

		try {
			CSVReader reader = new CSVReader(in);
			String fileLine;

			// Reading stops at the first record for which readRecordLine returns an empty string.
			while ( (fileLine = FileParser.readRecordLine(in)).length() > 0) {
				String[] splittedArr = reader.parseLine(fileLine);				
				Log.v(CLASS_NAME, "line element size: " + splittedArr.length);

				// Short rows are logged and skipped. Longer rows are still used, taking the first
				// three fields, and then get the warning below.
				if ( splittedArr.length < TABLE_COLUMNS.length ) {
					Log.e(CLASS_NAME, "Row \"" + fileLine + "\" not parsed. Expected element count " + TABLE_COLUMNS.length + ", founded " + splittedArr.length);
				}					
				else {
					colNumber = 0;
					int _id = FileParser.getInt(splittedArr[colNumber++]);
					String _title_lt = FileParser.getText(splittedArr[colNumber++]);
					String _title_en = FileParser.getText(splittedArr[colNumber++]);

					CategoryEventBean bean = new CategoryEventBean(_id, _title_lt, _title_en);
					beanList.add(bean);
				}

				if ( splittedArr.length > TABLE_COLUMNS.length ) {
					Log.w(CLASS_NAME, "Row \"" + fileLine + "\" parsed partly. Expected element count " + TABLE_COLUMNS.length + ", founded " + splittedArr.length);
				}
			}
		} finally {
			FileParser.closeReader(in);
		}
		return beanList;
	}

	/**
	 * The instance form of the abstract hook always refreshes from the service, never from the raw
	 * resource.
	 */
	public boolean updateTableData(SQLiteDatabase db) {
		return updateTableData(db, false);
	}

	public static ArrayList<CategoryEventBean> getAllEventCategories(SQLiteDatabase db) {
		ArrayList<CategoryEventBean> resultList = new ArrayList<CategoryEventBean>();
		Cursor c = null;
		try {
			// The order column is picked from the current language; e.g. a language constant named
			// en sorts by _title_en.
			String resultOrderBy = "_title_" + TheGlobals.language.name();
			c = db.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, resultOrderBy);

			// Indices are resolved once before iterating, and getColumnIndexOrThrow fails at once
			// if a column is missing.
			int[] colIndex = new int[TABLE_COLUMNS.length];
			for ( int i = 0; i < colIndex.length; i++ ) {
				colIndex[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}

			if (c.moveToFirst()) {
				do {
					int colNumber = 0;

					CategoryEventBean bean = new CategoryEventBean(
							c.getInt(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++])
							);
					resultList.add(bean);
				} while (c.moveToNext());
			}
		} finally {
			DbCommons.closeCursor(c);
		}

		Log.d(CLASS_NAME , "getAllEventCategories end files found=" + resultList.size());
		return resultList;
	}

}
