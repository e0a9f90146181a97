/*
 * Keeps link rows between event ids and category ids in SQLite. updateTableData reads two-field
 * CSV records from a bundled raw resource on first run or from the service otherwise. Only after
 * all records are read does it clear the table and insert each pair. The table has no primary key,
 * so the same pair is stored more than once if the source repeats it.
 */
package lt.quaroria.kaunas.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CSVReader;
import lt.quaroria.kaunas.common.FileParser;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.db.bean.EventCategoryBean;

public class EventCategoryTable extends BaseTable {

	private static final String CLASS_NAME = EventCategoryTable.class.getSimpleName();
	public static final String TABLE_NAME = "events_to_categories";
	private static final String[] TABLE_COLUMNS = { "_event_id", "_category_id" };
	private static final String[] TABLE_COLUMN_TYPES = { "INTEGER", "INTEGER"};
	private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);

	public static String getCreateTableString() {
		// false leaves out PRIMARY KEY, so neither column is unique.
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, false);
	}

	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}

	public static void insert(SQLiteDatabase db, EventCategoryBean bean) {
		Object[] bindArgs = { bean.getEventId(), bean.getCategoryId() };
		db.execSQL(INSERT_STATEMENT, bindArgs);
	}

	public static void delete(SQLiteDatabase db) {
		Log.d(CLASS_NAME, "deleted all records");
		// The "1" where clause deletes all rows and makes delete return the count removed.
		int count = db.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted " + count + " records.");
	}

	/**
	 * Returns false if reading throws, which happens before delete, so the old links survive. Also
	 * returns false if any insert failed; a failed insert does not stop the remaining ones.
	 */
	public static boolean updateTableData(SQLiteDatabase db, boolean firstTime) {
		int insertedCount = 0;
		int failedCount = 0;
		boolean hasErrors = false;

		try {
			ArrayList<EventCategoryBean> beanList = getDataListFromService(firstTime);
			if (beanList != null) {
				delete(db);
				for (EventCategoryBean bean : beanList) {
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

	private static ArrayList<EventCategoryBean> getDataListFromService(boolean firstTime) throws IOException {
		ArrayList<EventCategoryBean> beanList = new ArrayList<EventCategoryBean>();
		int colNumber;

		BufferedReader in;
		if ( firstTime ) {
			in = FileParser.getReaderFromRawFile(R.raw.events_to_categories);
		}
		else {
			in = FileParser.getReaderFromService(TABLE_NAME);
		}

		try {
			CSVReader reader = new CSVReader(in);
			String fileLine;

			while ( (fileLine = FileParser.readRecordLine(in)).length() > 0) {
				String[] splittedArr = reader.parseLine(fileLine);				
				Log.v(CLASS_NAME, "line element size: " + splittedArr.length);

				// Rows with fewer than two fields are logged and skipped. Extra fields after the
				// first two are ignored and get the warning below.
				if ( splittedArr.length < TABLE_COLUMNS.length ) {
					Log.e(CLASS_NAME, "Row \"" + fileLine + "\" not parsed. Expected element count " + TABLE_COLUMNS.length + ", founded " + splittedArr.length);
				}					
				else {
					colNumber = 0;
					int _event_id = FileParser.getInt(splittedArr[colNumber++]);
					int _category_id = FileParser.getInt(splittedArr[colNumber++]);

					EventCategoryBean bean = new EventCategoryBean(_event_id,_category_id);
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
	 * Always reads from the service, never from the raw resource.
	 */
	public boolean updateTableData(SQLiteDatabase db) {
		return updateTableData(db, false);
	}

}
