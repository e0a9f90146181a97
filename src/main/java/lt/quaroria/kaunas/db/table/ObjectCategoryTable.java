/*
 * Stores links between object ids and category ids in a two-column SQLite table and answers which
 * category an object belongs to. updateTableData reads integer pairs from a CSV source, either a
 * bundled raw resource or a service source named after the table, clears the table and inserts
 * each pair. getObjectCategory then looks up the category for one object id. The insert values,
 * the CSV field order and TABLE_COLUMNS all keep the same object-then-category order.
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
import lt.quaroria.kaunas.db.bean.ObjectCategoryBean;

public class ObjectCategoryTable extends BaseTable {

	public static final String TABLE_NAME = "objects_categories";
	private static final String CLASS_NAME = ObjectCategoryTable.class.getSimpleName();

	private static final String[] TABLE_COLUMNS = new String[]{"_object_id","_category_id"};
	private static final String[] TABLE_COLUMN_TYPES = new String[]{"INTEGER","INTEGER"};

	public static String getCreateTableString() {
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, false);
	}

	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}

	/**
	 * Values are bound by position, so the array in insert must keep the object id first and the
	 * category id second.
	 */
	private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);
	public static void insert(SQLiteDatabase pDataBase, ObjectCategoryBean pBean) {
		Object[] vValues = new Object[]{pBean.getObjectId(), pBean.getCategoryId()};
		pDataBase.execSQL(INSERT_STATEMENT, vValues);
	}

	public static void delete(SQLiteDatabase pDataBase) {
		Log.d(CLASS_NAME, "deleted all records");
		// The "1" where clause matches every row and lets delete return the removed count for the
		// log.
		int cnt = pDataBase.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted "+cnt+" records.");
	} 

	public static boolean updateTableData(SQLiteDatabase pDataBase, boolean pIsRawFile) {
		int vInsertCnt = 0;
		int vErrorCnt = 0;
		try {
			// The source is read completely before delete, so a read failure returns false and
			// leaves the existing links untouched.
			ArrayList<ObjectCategoryBean> vDataList = getDataListFromService(pIsRawFile);
			if (null != vDataList) {
				boolean isSuccessfull = true; 
				delete(pDataBase);
				// Each insert stands alone: a failure is logged and counted and turns the result
				// false, while later pairs are still inserted.
				for (ObjectCategoryBean vBean : vDataList) {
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
	
	private static ArrayList<ObjectCategoryBean> getDataListFromService(boolean pIsRawFile) throws IOException  {
		ArrayList<ObjectCategoryBean> vReturnList = new ArrayList<ObjectCategoryBean>();
		
		BufferedReader in = (pIsRawFile)?
			FileParser.getReaderFromRawFile(R.raw.objects_categories):
				FileParser.getReaderFromService(TABLE_NAME);

		try {
			CSVReader vCsvReader = new CSVReader(in);
			String vRecord;
			String[] vRecordElements;
			// Reading ends at the first record line that comes back empty, so rows after it are
			// skipped.
			while((vRecord = FileParser.readRecordLine(in)).length() > 0) {
				vRecordElements = vCsvReader.parseLine(vRecord);
				Log.v(CLASS_NAME, "line element size: " + vRecordElements.length);
				// Rows with fewer than two fields are dropped. Rows with more are kept using their
				// first two fields, and the check below only warns.
				if (vRecordElements.length < TABLE_COLUMNS.length) {
					Log.e(CLASS_NAME, "Row \""+vRecord+"\" not parsed. Expected element count "+TABLE_COLUMNS.length + ", founded " + vRecordElements.length);
				} else {
					int pos = 0;
					// A row whose fields convert to 12 and 3 becomes object 12 in category 3.
					int objectId = FileParser.getInt(vRecordElements[pos++]);
					int categoryId = FileParser.getInt(vRecordElements[pos++]);
					vReturnList.add(new ObjectCategoryBean(objectId, categoryId));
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
		return ObjectCategoryTable.updateTableData(pDataBase, false);
	}

	public static int getObjectCategory(SQLiteDatabase pDataBase, int pObjectId) {

		// Stays 0 when no row has the object id, so callers receive 0 for an object with no link.
		int retCategoryId = 0;

		Cursor vCursor = null;
		try {
			String vWhereClause = "_object_id = ?";
			String[] vSelectionArgs = new String[]{String.valueOf(pObjectId)};
			String[] vColumns = new String[]{"_category_id"};
			vCursor = pDataBase.query(TABLE_NAME, vColumns, vWhereClause, vSelectionArgs, null, null, null);
			int vColumnIndex = vCursor.getColumnIndexOrThrow("_category_id");
			// If the object has several links, only the first row the cursor returns is used; no
			// ordering is set on the query.
			if (vCursor.moveToFirst()) {
				retCategoryId = vCursor.getInt(vColumnIndex);
			}
		} finally {
			DbCommons.closeCursor(vCursor);
		}
		Log.d(CLASS_NAME, "getObjectCategory found category="+retCategoryId);
		
		return retCategoryId;
		
	}
	
}
