/*
 * Stores the category tree (id, two titles, parent id, icon and two filter flags) in SQLite and
 * serves it to lists and the map filter. updateTableData replaces the table's contents with CSV
 * records read from a bundled raw resource or from the service; the filter-checked flag is not in
 * the source and starts as 1 for every row. Query methods return beans in the current language's
 * title order, filtered by parent or by the filter flags, and updateCategoriesFilter writes
 * checked states back. getCategoryIcons resolves an icon for each category by walking up parent
 * links until it finds an id listed in TheLists.CATEGORY_ICON_LIST.
 */
package lt.quaroria.kaunas.db.table;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CSVReader;
import lt.quaroria.kaunas.common.FileParser;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.common.TheLists;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.CategoryBean;

public class CategoryTable extends BaseTable {

	private static final String CLASS_NAME = CategoryTable.class.getSimpleName();
	public static final String TABLE_NAME = "categories";
	private static final String[] TABLE_COLUMNS = { "_id", "_title_lt", "_title_en", "_parent_id", "_icon", "_show_in_filter", "_filter_checked" };
	private static final String[] TABLE_COLUMN_TYPES = { "INTEGER", "TEXT","TEXT", "INTEGER", "TEXT", "INTEGER", "INTEGER"};
	/**
	 * One placeholder per column, so insert binds seven values in TABLE_COLUMNS order.
	 */
	private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);

	public static String getCreateTableString() {
		return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
	}

	public static String getDropTableString() {
		return getDropTableString(TABLE_NAME);
	}

	public static void insert(SQLiteDatabase db, CategoryBean bean) {
		Object[] bindArgs = { bean.getId(), bean.getTitleLt(), bean.getTitleEn(), 
				bean.getParentId(), bean.getIcon(), bean.getShowInFilter(), bean.getFilterChecked() };
		db.execSQL(INSERT_STATEMENT, bindArgs);
	}

	public static void delete(SQLiteDatabase db) {
		Log.d(CLASS_NAME, "deleted all records");
		// "1" as the where clause removes all rows and makes the returned count the number
		// deleted.
		int count = db.delete(TABLE_NAME, "1", null);
		Log.d(CLASS_NAME, "deleted " + count + " records.");
	}

	/**
	 * Reads the whole source first and deletes only after parsing succeeds, then inserts bean by
	 * bean. An exception while reading returns false and leaves the old rows. Failed inserts are
	 * counted and logged and make the result false, while the other rows stay.
	 */
	public static boolean updateTableData(SQLiteDatabase db, boolean firstTime) {
		int insertedCount = 0;
		int failedCount = 0;
		boolean hasErrors = false;

		try {
			ArrayList<CategoryBean> beanList = getDataListFromService(firstTime);
			if (beanList != null) {
				delete(db);
				for (CategoryBean bean : beanList) {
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

	private static ArrayList<CategoryBean> getDataListFromService(boolean firstTime) throws IOException {
		ArrayList<CategoryBean> beanList = new ArrayList<CategoryBean>();
		int colNumber;

		BufferedReader in;
		if ( firstTime ) {
			in = FileParser.getReaderFromRawFile(R.raw.categories);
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

				// Source rows carry six fields, one fewer than the table, because _filter_checked
				// is not read. Fewer than six fields skips the row; more than six still uses the
				// first six and warns below.
				if ( splittedArr.length < TABLE_COLUMNS.length - 1) {
					Log.e(CLASS_NAME, "Row \"" + fileLine + "\" not parsed. Expected element count " + TABLE_COLUMNS.length + ", founded " + splittedArr.length);
				}					
				else {
					colNumber = 0;
					int _id = FileParser.getInt(splittedArr[colNumber++]);
					String _title_lt = FileParser.getText(splittedArr[colNumber++]);
					String _title_en = FileParser.getText(splittedArr[colNumber++]);
					int _parent_id = FileParser.getInt(splittedArr[colNumber++]);
					// Icon text is kept as read, without the getText conversion used for the
					// titles.
					String _icon = splittedArr[colNumber++];
					int _show_in_filter = FileParser.getInt(splittedArr[colNumber++]);
					// Every refresh marks all categories as checked, replacing filter choices
					// stored earlier by updateCategoriesFilter.
					int _filter_checked = 1;
				
					CategoryBean bean = new CategoryBean(_id, _title_lt, _title_en, _parent_id, _icon, _show_in_filter, _filter_checked);
					beanList.add(bean);
				}

				if ( splittedArr.length > TABLE_COLUMNS.length - 1) {
					Log.w(CLASS_NAME, "Row \"" + fileLine + "\" parsed partly. Expected element count " + TABLE_COLUMNS.length + ", founded " + splittedArr.length);
				}
			}
		} finally {
			FileParser.closeReader(in);
		}
		return beanList;
	}

	/**
	 * The instance hook reads from the service, never from the raw resource.
	 */
	public boolean updateTableData(SQLiteDatabase db) {
		return updateTableData(db, false);
	}

	/**
	 * Returns direct children only; e.g. parentId 5 binds "5" and returns rows whose _parent_id is
	 * 5, sorted by the current language's title column.
	 */
	public static ArrayList<CategoryBean> getChildCategories(SQLiteDatabase db, int parentId) {
		ArrayList<CategoryBean> resultList = new ArrayList<CategoryBean>();
		Cursor c = null;
		try {
			String resultWhereClause = "_parent_id = ?";
			String[] resultWhereArgs =  { String.valueOf(parentId) };
			String resultOrderBy = "_title_" + TheGlobals.language.name();
			c = db.query(TABLE_NAME, TABLE_COLUMNS, resultWhereClause, resultWhereArgs, null, null, resultOrderBy);

			// Resolved once; getColumnIndexOrThrow throws if the query lacks a column, and the
			// finally block still closes the cursor.
			int[] colIndex = new int[TABLE_COLUMNS.length];
			for ( int i = 0; i < colIndex.length; i++ ) {
				colIndex[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}

			if (c.moveToFirst()) {
				do {
					int colNumber = 0;

					CategoryBean bean = new CategoryBean(
							c.getInt(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++])
							);
					resultList.add(bean);
				} while (c.moveToNext());
			}
		} finally {
			DbCommons.closeCursor(c);
		}

		Log.d(CLASS_NAME , "getChildCategories end files found=" + resultList.size());
		return resultList;
	}

	/**
	 * Returns categories flagged to appear in the map filter, whether or not they are checked.
	 */
	public static ArrayList<CategoryBean> getMapFilterCategories(SQLiteDatabase db) {
		ArrayList<CategoryBean> resultList = new ArrayList<CategoryBean>();
		Cursor c = null;
		try {
			String resultWhereClause = "_show_in_filter = ?";
			String[] resultWhereArgs =  { String.valueOf(1) };
			String resultOrderBy = "_title_" + TheGlobals.language.name();
			c = db.query(TABLE_NAME, TABLE_COLUMNS, resultWhereClause, resultWhereArgs, null, null, resultOrderBy);

			int[] colIndex = new int[TABLE_COLUMNS.length];
			for ( int i = 0; i < colIndex.length; i++ ) {
				colIndex[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}

			if (c.moveToFirst()) {
				do {
					int colNumber = 0;

					CategoryBean bean = new CategoryBean(
							c.getInt(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++])
							);
					resultList.add(bean);
				} while (c.moveToNext());
			}
		} finally {
			DbCommons.closeCursor(c);
		}

		Log.d(CLASS_NAME , "getMapFilterCategories end files found=" + resultList.size());
		return resultList;
	}

	/**
	 * Returns the subset of getMapFilterCategories whose _filter_checked is also 1.
	 */
	public static ArrayList<CategoryBean> getMapSelectedFilterCategories(SQLiteDatabase db) {
		ArrayList<CategoryBean> resultList = new ArrayList<CategoryBean>();
		Cursor c = null;
		try {
			String resultWhereClause = "_show_in_filter = ? and _filter_checked = ? ";
			String[] resultWhereArgs =  { String.valueOf(1), String.valueOf(1) };
			String resultOrderBy = "_title_" + TheGlobals.language.name();
			c = db.query(TABLE_NAME, TABLE_COLUMNS, resultWhereClause, resultWhereArgs, null, null, resultOrderBy);

			int[] colIndex = new int[TABLE_COLUMNS.length];
			for ( int i = 0; i < colIndex.length; i++ ) {
				colIndex[i] = c.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
			}

			if (c.moveToFirst()) {
				do {
					int colNumber = 0;

					CategoryBean bean = new CategoryBean(
							c.getInt(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++]),
							c.getString(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++]),
							c.getInt(colIndex[colNumber++])
							);
					resultList.add(bean);
				} while (c.moveToNext());
			}
		} finally {
			DbCommons.closeCursor(c);
		}

		Log.d(CLASS_NAME , "getMapFilterCategories end files found=" + resultList.size());
		return resultList;
	}

	/**
	 * Maps every category id to an icon id. Ids whose parent chain yields no icon are logged and
	 * left out of the map.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, Integer> getCategoryIcons(SQLiteDatabase db) {
		HashMap<Integer, Integer> categoryIconMap = new HashMap<Integer, Integer>();
		// Holds id to parent id for every row and is loaded in full before resolving, so the walk
		// needs no further queries.
		HashMap<Integer, Integer> categoryMap = new HashMap<Integer, Integer>();
		Cursor c = null;
		try {
			String[] COLUMNS = {"_id", "_parent_id"};
			c = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);

			int[] colIndex = new int[COLUMNS.length];
			for ( int i = 0; i < colIndex.length; i++ ) {
				colIndex[i] = c.getColumnIndexOrThrow(COLUMNS[i]);
			}

			if (c.moveToFirst()) {
				do {
					int _id = c.getInt(colIndex[0]);
					int _parent_id = c.getInt(colIndex[1]);
					
					categoryMap.put(_id, _parent_id);
				} while (c.moveToNext());
			}
		} finally {
			DbCommons.closeCursor(c);
		}

		for (Map.Entry<Integer, Integer> item : categoryMap.entrySet()) {
			// The counter starts at 1, so each walk checks at most ten ids.
			Integer iconId = getParentIcon(item.getKey(), categoryMap, 1);
			if ( iconId != null ) {
				categoryIconMap.put(item.getKey(), iconId);
			}
			else {
				Log.e(CLASS_NAME, "Category icon not found for category " + item.getKey());
			}
		}

		return categoryIconMap;
	}
	
	/**
	 * Returns the icon of the nearest id in the chain that is listed in CATEGORY_ICON_LIST,
	 * starting with the category itself. Example: 42 has parent 7 and 7 is listed, so 42 gets the
	 * icon of 7. Returns null when a parent id is not a key in categoryMap (get gives null) or
	 * after ten levels, which also ends cycles in parent links.
	 */
	private static Integer getParentIcon(Integer _id, HashMap<Integer, Integer> categoryMap, int iterationCounter) {
		if ( _id == null || iterationCounter > 10) {
			return null;
		}

		if (TheLists.CATEGORY_ICON_LIST.containsKey(_id)) {
			return TheLists.CATEGORY_ICON_LIST.get(_id);
		}
		
		Integer _parent_id  = categoryMap.get(_id);
		return getParentIcon(_parent_id, categoryMap, iterationCounter + 1);
	}

	/**
	 * Updates only _filter_checked, with one update per bean matched by id. A null list does
	 * nothing, and ids with no matching row change nothing.
	 */
	public static void updateCategoriesFilter(SQLiteDatabase db, ArrayList<CategoryBean> categories) {
		if ( categories == null ) {
			return;
		}

		for ( CategoryBean c : categories ) {
			ContentValues values = new ContentValues();
			values.put("_filter_checked", c.getFilterChecked());

			db.update(TABLE_NAME, values, "_id=?", new String[] {String.valueOf(c.getId())});
		}
	}

}
