/*
 * Mirrors an events data set into a local SQLite table of nine columns, with Lithuanian and
 * English titles, descriptions and active flags. updateTableData reads every CSV row into
 * EventBean objects, either from a bundled raw resource or via FileParser from a service source
 * named after the table, then clears the table and inserts the beans one by one. getAllBeans and
 * getOneEvent read rows back into beans. All of them rely on the column order fixed by
 * TABLE_COLUMNS, which the insert values, the CSV field order and the bean constructor arguments
 * follow.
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
import lt.quaroria.kaunas.db.bean.EventBean;

public class EventTable extends BaseTable {

	public static final String TABLE_NAME = "events";
	private static final String CLASS_NAME = EventTable.class.getSimpleName();

	/**
	 * Parallel to TABLE_COLUMN_TYPES: the name at each index is paired with the type at the same
	 * index, so both arrays must keep the same length and order.
	 */
	public static final String[] TABLE_COLUMNS = new String[]{"_id","_title_lt","_title_en",
		"_description_lt", "_description_en", "_url", "_date", "_active_lt", "_active_en"};
	public static final String[] TABLE_COLUMN_TYPES = new String[]{"INTEGER","TEXT","TEXT",
		"TEXT", "TEXT", "TEXT", "TEXT", "INTEGER", "INTEGER"};

	public static String getCreateTableString() {
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
	}

	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}

	/**
	 * Built once from the table name and column count; execSQL binds its arguments by position, so
	 * vValues below must list fields in TABLE_COLUMNS order.
	 */
	private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);
	public static void insert(SQLiteDatabase pDataBase, EventBean pEventBean) {
		Object[] vValues = new Object[]{pEventBean.getId(),pEventBean.getTitleLt(),pEventBean.getTitleEn(),
			pEventBean.getDescriptionLt(), pEventBean.getDescriptionEn(), pEventBean.getUrl(),
			pEventBean.getDate(), pEventBean.getActiveLt(), pEventBean.getActiveEn()};
		pDataBase.execSQL(INSERT_STATEMENT, vValues);
	}

	public static void delete(SQLiteDatabase pDataBase) {
		Log.d(CLASS_NAME, "deleted all records");
		// Passing "1" as the where clause matches every row and makes delete return the number of
		// rows removed, which is then logged.
		int cnt = pDataBase.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted "+cnt+" records.");
	} 

	public static ArrayList<EventBean> getAllBeans(SQLiteDatabase pDataBase) {

		ArrayList<EventBean> retList = new ArrayList<EventBean>();
		Cursor vCursor = null;
		try {
			// Sorts by _date, which is declared TEXT, so events come back in string order of that
			// column, not in any parsed date order.
			vCursor = pDataBase.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, "_date");
			// Indices are resolved by name once before the loop, so reads do not depend on the
			// column order the cursor reports; a missing column throws IllegalArgumentException.
			int[] vColumnIndices = new int[TABLE_COLUMNS.length];
			for (int i=0; i<vColumnIndices.length; i++) {
				vColumnIndices[i] = vCursor.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}

			if (vCursor.moveToFirst()) {
				do {
					// Java evaluates constructor arguments left to right, so id runs 0 through 8
					// and each value comes from the column at the same position in TABLE_COLUMNS;
					// id is reset for each row.
					int id = 0;
					retList.add(new EventBean(vCursor.getInt(vColumnIndices[id++]), 
											  vCursor.getString(vColumnIndices[id++]),
											  vCursor.getString(vColumnIndices[id++]),
											  vCursor.getString(vColumnIndices[id++]),
											  vCursor.getString(vColumnIndices[id++]),
											  vCursor.getString(vColumnIndices[id++]),
											  vCursor.getString(vColumnIndices[id++]),
											  vCursor.getInt(vColumnIndices[id++]),
											  vCursor.getInt(vColumnIndices[id++])));
				} while(vCursor.moveToNext());
			}

			return retList;

		} finally {
			// Runs on the return path and on any exception, so the cursor is released either way;
			// on an empty table the loop is skipped and an empty list is returned.
			DbCommons.closeCursor(vCursor);
		}

	}

	public static boolean updateTableData(SQLiteDatabase pDataBase, boolean pIsRawFile) {
		int vInsertCnt = 0;
		int vErrorCnt = 0;
		try {
			// The whole source is read before anything is deleted, so an IOException while reading
			// is caught below and the existing rows stay in place.
			ArrayList<EventBean> vDataList = getDataListFromService(pIsRawFile);
			if (null != vDataList) {

				boolean isSuccessfull = true; 
				// delete all and insert
				delete(pDataBase);
				// A failing insert is logged and counted but does not stop the rest; for example,
				// 10 beans with one failure leave 9 rows and the method returns false.
				for (EventBean vBean : vDataList) {
					try {
						insert(pDataBase, vBean);
						vInsertCnt++;
					} catch (Exception e) {
						MsgUtil.logError(e.getMessage()+". Bean: "+vBean.toString());
						isSuccessfull = false;
						vErrorCnt ++;
					}
				}

				Log.i(CLASS_NAME, "Table "+TABLE_NAME+" update - inserted: "+vInsertCnt+", failed: "+vErrorCnt);
				return isSuccessfull;    		
			} else {
				return false;
			}
		} catch (Exception e) {
			MsgUtil.logError(e);
		}
		return false;
	}
	
	private static ArrayList<EventBean> getDataListFromService(boolean pIsRawFile) throws IOException  {
		ArrayList<EventBean> vReturnList = new ArrayList<EventBean>();
		
		BufferedReader in = (pIsRawFile)?
			FileParser.getReaderFromRawFile(R.raw.events):
				FileParser.getReaderFromService(TABLE_NAME);
		
		try {
			CSVReader vCsvReader = new CSVReader(in);
			String vRecord;
			String[] vRecordElements;
			// Reading stops at the first line for which readRecordLine returns an empty string, so
			// any rows after it are ignored.
			while((vRecord = FileParser.readRecordLine(in)).length() > 0) {
				vRecordElements = vCsvReader.parseLine(vRecord);
				Log.v(CLASS_NAME, "line element size: " + vRecordElements.length);
				// Rows with fewer than nine fields are logged and dropped. Rows with more are
				// still stored from their first nine fields, and the check below only logs a
				// warning; for example, 11 fields keep fields 0 to 8.
				if (vRecordElements.length < TABLE_COLUMNS.length) {
					Log.e(CLASS_NAME, "Row \""+vRecord+"\" not parsed. Expected element count "+TABLE_COLUMNS.length + ", founded " + vRecordElements.length);
				} else {
					int pos = 0;
					int _id = FileParser.getInt(vRecordElements[pos++]);
					String _title_lt = FileParser.getText(vRecordElements[pos++]);
					String _title_en = FileParser.getText(vRecordElements[pos++]);
					String _description_lt = FileParser.getText(vRecordElements[pos++]);
					String _description_en = FileParser.getText(vRecordElements[pos++]);
					String _url = FileParser.getText(vRecordElements[pos++]);
					String _date = FileParser.getText(vRecordElements[pos++]);
					int _active_lt = FileParser.getInt(vRecordElements[pos++]);
					int _active_en = FileParser.getInt(vRecordElements[pos++]);
				
					vReturnList.add(new EventBean(_id, _title_lt, _title_en, _description_lt, _description_en, _url, _date, _active_lt, _active_en));
				}

				if (vRecordElements.length > TABLE_COLUMNS.length) {
					Log.w(CLASS_NAME, "Row \""+vRecord+"\" parsed partly. Expected element count "+TABLE_COLUMNS.length + ", founded " + vRecordElements.length);
				}
			}
		} finally {
			FileParser.closeReader(in);
		}
		
		return vReturnList;
	}
	
	/**
	 * The instance entry point always reads from the service source, never from the bundled raw
	 * file.
	 */
	@Override
	public boolean updateTableData(SQLiteDatabase pDataBase) {
		return EventTable.updateTableData(pDataBase, false);
	}

	public static EventBean getOneEvent(SQLiteDatabase pDataBase, int pEventId) {

		EventBean retBean = null;
		Cursor vCursor = null;
		try {
			String vWhereClause = "_id=?";
			String[] vSelectionArgs = new String[]{String.valueOf(pEventId)};
			vCursor = pDataBase.query(TABLE_NAME, TABLE_COLUMNS, vWhereClause, vSelectionArgs, null, null, null);
			int[] vColumnIndices = new int[TABLE_COLUMNS.length];
			for (int i=0; i<vColumnIndices.length; i++) {
				vColumnIndices[i] = vCursor.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}

			// Returns null when no row has the id; if several rows match, only the first one the
			// cursor returns is used.
			if (vCursor.moveToFirst()) {
				int id = 0;
				retBean = new EventBean(vCursor.getInt(vColumnIndices[id++]), 
										  vCursor.getString(vColumnIndices[id++]),
										  vCursor.getString(vColumnIndices[id++]),
										  vCursor.getString(vColumnIndices[id++]),
										  vCursor.getString(vColumnIndices[id++]),
										  vCursor.getString(vColumnIndices[id++]),
										  vCursor.getString(vColumnIndices[id++]),
										  vCursor.getInt(vColumnIndices[id++]),
										  vCursor.getInt(vColumnIndices[id++]));
			}

		} finally {
			DbCommons.closeCursor(vCursor);
		}
		Log.d(CLASS_NAME, "getOneBean end. Found="+retBean);

		return retBean;
	}
	
}
