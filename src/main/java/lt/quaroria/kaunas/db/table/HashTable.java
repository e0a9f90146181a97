/*
 * Keeps a small title-to-hash table in SQLite and compares incoming hash values against the stored
 * ones. updateTableData refills the whole table from a CSV source, bundled or from a service
 * source named after the table. setHash changes one title at a time, updating the row when the
 * title exists and inserting one otherwise. getAllBeans loads all stored pairs, and callers can
 * pass that list to isHashValid to tell whether a given title is missing, unchanged or changed.
 */
package lt.quaroria.kaunas.db.table;

import android.content.ContentValues;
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
import lt.quaroria.kaunas.db.bean.HashBean;

public class HashTable extends BaseTable {

	public static final String TABLE_NAME = "hash";
	private static final String CLASS_NAME = HashTable.class.getSimpleName();

	private static final String[] TABLE_COLUMNS = new String[]{"_title","_hash"};
	private static final String[] TABLE_COLUMN_TYPES = new String[]{"TEXT","TEXT"};

	public static String getCreateTableString() {
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
	}

	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}

	private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);
	/**
	 * Upsert keyed on title: a count query decides between rewriting the stored hash and inserting
	 * a new row.
	 */
	public static void setHash(SQLiteDatabase pDataBase, HashBean pHashBean) {
		if (isRecord(pDataBase, pHashBean.getTitle())) {
			update(pDataBase, pHashBean);
		} else {
			insert(pDataBase, pHashBean);
		}
	}
	
	private static boolean isRecord(SQLiteDatabase pDataBase, String pTitle) {
		int cnt = 0;
		Cursor vCursor = null;
		try {
			// count(*) always yields exactly one row; it is aliased _count so the column can be
			// looked up by name, and cnt stays 0 only if that row cannot be read.
			String vQuery = "select count(*) _count from "+TABLE_NAME+" where _title=? ";
			vCursor = pDataBase.rawQuery(vQuery, new String[]{pTitle});
			
			int vCountIndex = vCursor.getColumnIndexOrThrow("_count");
			if (vCursor.moveToFirst()) {
				cnt = vCursor.getInt(vCountIndex);
			}
		} finally {
			DbCommons.closeCursor(vCursor);
		}
		
		Log.d(CLASS_NAME, "Hash "+pTitle+" found "+cnt+" records");
		
		return (cnt > 0);
	}

	private static void insert(SQLiteDatabase pDataBase, HashBean pHashBean) {
		Object[] vValues = new Object[]{pHashBean.getTitle(), pHashBean.getHash()};
		pDataBase.execSQL(INSERT_STATEMENT, vValues);
	}
	/**
	 * Only _hash is changed; every row whose _title matches gets the new value, and the number of
	 * rows touched is logged.
	 */
	private static void update(SQLiteDatabase pDataBase, HashBean pHashBean) {
		String vWhereClause = "_title=?";
		String[] vSelectionArgs = new String[]{pHashBean.getTitle()};
		ContentValues vValues = new ContentValues();
		vValues.put("_hash", pHashBean.getHash());

		int cnt = pDataBase.update(TABLE_NAME, vValues , vWhereClause , vSelectionArgs);
		Log.d(CLASS_NAME, "updated "+cnt+" records.");
	}

	public static void delete(SQLiteDatabase pDataBase) {
		// The "1" where clause removes all rows and makes delete return the count that is logged.
		int cnt = pDataBase.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted "+cnt+" records.");
	} 

	public static ArrayList<HashBean> getAllBeans(SQLiteDatabase pDataBase) {

		ArrayList<HashBean> retList = new ArrayList<HashBean>();
		Cursor vCursor = null;
		try {
			// No order is given, so rows come back in whatever order SQLite returns them.
			vCursor = pDataBase.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, null);
			int[] vColumnIndices = new int[TABLE_COLUMNS.length];
			for (int i=0; i<vColumnIndices.length; i++) {
				vColumnIndices[i] = vCursor.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}

			if (vCursor.moveToFirst()) {
				do {
					int id = 0;
					// Arguments are evaluated left to right, so id 0 reads _title and id 1 reads
					// _hash, matching the HashBean constructor order used in
					// getDataListFromService.
					retList.add(new HashBean(vCursor.getString(vColumnIndices[id++]), 
											  vCursor.getString(vColumnIndices[id++])));
				} while(vCursor.moveToNext());
			}

		} finally {
			DbCommons.closeCursor(vCursor);
		}
		Log.d(CLASS_NAME, "getAllBeans end files found="+retList.size());
		return retList;

	}

	public static boolean updateTableData(SQLiteDatabase pDataBase, boolean pIsRawFile) {
		int vInsertCnt = 0;
		int vErrorCnt = 0;
		try {
			// Reading finishes before delete runs, so a failure while reading returns false and
			// the old hashes are kept.
			ArrayList<HashBean> vDataList = getDataListFromService(pIsRawFile);
			if (null != vDataList) {
				boolean isSuccessfull = true; 
				delete(pDataBase);
				// One failed insert marks the result false, but the remaining beans are still
				// inserted.
				for (HashBean vBean : vDataList) {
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
	
	private static ArrayList<HashBean> getDataListFromService(boolean pIsRawFile) throws IOException  {
		ArrayList<HashBean> vReturnList = new ArrayList<HashBean>();
		
		BufferedReader in = (pIsRawFile)?FileParser.getReaderFromRawFile(R.raw.hash):FileParser.getReaderFromService(TABLE_NAME);
		
		try {
			CSVReader vCsvReader = new CSVReader(in);
			String vRecord;
			String[] vRecordElements;
			// The loop ends at the first record line that comes back empty; rows after it are not
			// read.
			while((vRecord = FileParser.readRecordLine(in)).length() > 0) {
				vRecordElements = vCsvReader.parseLine(vRecord);
				Log.v(CLASS_NAME, "line element size: " + vRecordElements.length);
				if (vRecordElements.length < TABLE_COLUMNS.length) {
					Log.e(CLASS_NAME, "Row \""+vRecord+"\" not parsed. Expected element count "+TABLE_COLUMNS.length + ", founded " + vRecordElements.length);
				} else {
					int pos = 0;
					// Title and hash are stored as the raw parsed CSV strings, with no FileParser
					// conversion.
					String title = vRecordElements[pos++];
					String hashValue = vRecordElements[pos++];
				
					vReturnList.add(new HashBean(title, hashValue));
				}

				// Rows with more than two fields were already stored from their first two fields;
				// this only logs a warning.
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
	 * Returns -1 when the list is null or holds no bean with the title, 1 when the first bean with
	 * that title has an equal hash, and 0 when its hash differs. For example, with a stored pair
	 * ("events", "a1"): title "events" with value "a1" gives 1, with "b2" gives 0, and title
	 * "hash" gives -1. pNewHashTitle must be non-null when the list is non-empty, and
	 * pNewHashValue must be non-null once a title matches, or equals throws NullPointerException.
	 */
	public static int isHashValid(ArrayList<HashBean> pDbHashList, String pNewHashTitle, String pNewHashValue) {
		int result = -1;
		if (null != pDbHashList) {
			for (HashBean vDbHash : pDbHashList) {
				if (pNewHashTitle.equals(vDbHash.getTitle())) {
					result = (pNewHashValue.equals(vDbHash.getHash()))? 1 : 0;
					// Only the first bean with a matching title counts; later duplicates in the
					// list are ignored.
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The instance entry point always reads from the service source, never from the bundled raw
	 * file.
	 */
	@Override
	public boolean updateTableData(SQLiteDatabase pDataBase) {
		return HashTable.updateTableData(pDataBase, false);
	}

}
