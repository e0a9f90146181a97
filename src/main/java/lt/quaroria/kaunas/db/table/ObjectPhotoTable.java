/*
 * Keeps the objects_photos SQLite table in step with a CSV source and reads photo rows back out.
 * updateTableData first reads every row, from the bundled raw file on first execution or from the
 * service otherwise. Only then does it wipe the table and insert the parsed beans one by one.
 * getPhotoUriList turns all rows into relative file paths, and getObjectPhotosBeans returns one
 * object's photos sorted by _order. The column names, their types and the insert statement are
 * static and shared by every method, so their order must stay aligned with the CSV field order and
 * the bean constructor.
 */
package lt.quaroria.kaunas.db.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import lt.quaroria.kaunas.R;
import lt.quaroria.kaunas.common.CSVReader;
import lt.quaroria.kaunas.common.FileParser;
import lt.quaroria.kaunas.common.MsgUtil;
import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.ObjectPhotoBean;

public class ObjectPhotoTable extends BaseTable {

    private static final String CLASS_NAME = ObjectPhotoTable.class.getSimpleName();

    public static final String TABLE_NAME = "objects_photos";

    // columns
    private static final String[] TABLE_COLUMNS = {
            "_id",
            "_object_id",
            "_object_type",
            "_order",
            "_extension",
            "_date"};

    // columns types
    private static final String[] TABLE_COLUMN_TYPES = {
            "INTEGER",
            "INTEGER",
            "TEXT",
            "INTEGER",
            "TEXT",
            "TEXT"};

    /**
     * Built from the table name and column count only, so insert binds its values by position.
     * Adding or moving a column means changing TABLE_COLUMNS, TABLE_COLUMN_TYPES, the parser and
     * insert together.
     */
    private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);

    public static String getCreateTableString() {
        // The name and type arrays are parallel and must have the same length; the trailing true
        // is passed on to the shared builder in BaseTable.
        return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
    }

    public static String getDropTableString() {
        return getDropTableString(TABLE_NAME);
    }

    public static void insert(SQLiteDatabase db, ObjectPhotoBean data)  {
        // The value order must match TABLE_COLUMNS exactly, because the prepared statement has no
        // column names to match against.
        Object[] values = new Object[]{
                data.getId(),
                data.getObjectId(),
                data.getObjectType(),
                data.getOrder(),
                data.getExtension(),
                data.getDate()
        };
        // execSQL throws on a binding or constraint failure. updateTableData catches that per row,
        // so one bad bean does not stop the rest.
        db.execSQL(INSERT_STATEMENT, values);
    }

    public static void delete(SQLiteDatabase db) {
        Log.d(CLASS_NAME, "deleted all records");
        // Passing "1" as the where clause still matches every row but makes SQLiteDatabase.delete
        // return the real number removed. A null clause would also delete everything but report 0.
        int affectedRows = db.delete(TABLE_NAME, "1", null);
        Log.d(CLASS_NAME, "deleted " + affectedRows + " records.");
    }

    public static boolean updateTableData(SQLiteDatabase db, boolean isFirstExecution) {
        boolean isTableUpdated = true;
        int insertedCount = 0;
        int failedInserts = 0;

        try {
            // The whole list is read before anything is deleted. A read or parse exception thrown
            // here leaves the existing rows untouched, and the outer catch turns it into a false
            // result.
            ArrayList<ObjectPhotoBean> dataList = getDataListFromService(isFirstExecution);
            if (dataList != null) {
                long tMillisStart = System.currentTimeMillis();

                // delete all rows from table
                ObjectPhotoTable.delete(db);

                // Each insert stands alone, so a failing row does not undo the others. The table
                // keeps every row that succeeded, the bad bean is logged and the result becomes
                // false. An empty list still clears the table and returns true.
                for (ObjectPhotoBean entryBean : dataList) {
                    try {
                        // insert row to DB
                        ObjectPhotoTable.insert(db, entryBean);
                        insertedCount++;
                    } catch (Exception e) {
                        MsgUtil.logError(e.getMessage() + ". Bean: " + entryBean.toString());
                        isTableUpdated = false;
                        failedInserts++;
                    }
                }
                long tMillisEnd = System.currentTimeMillis();
                long tMillisDiff = tMillisEnd - tMillisStart;
                Log.i(CLASS_NAME, "DB deletes and inserts executed in " + tMillisDiff + "ms");
                Log.i(CLASS_NAME, "Table " + TABLE_NAME + " update - inserted: " + insertedCount + ", failed: " + failedInserts);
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
     * Reading stops at the first record that FileParser.readRecordLine returns as an empty string.
     * The reader is closed in the finally block even when parsing throws, and the IOException then
     * propagates to the caller.
     */
    private static ArrayList<ObjectPhotoBean> getDataListFromService(boolean isFirstExecution) throws IOException {
        long tMillisStart = System.currentTimeMillis();

        ArrayList<ObjectPhotoBean> dataList = new ArrayList<ObjectPhotoBean>();
        BufferedReader reader;
        if (isFirstExecution) {
            // get reader from file
            reader = FileParser.getReaderFromRawFile(R.raw.objects_photos);
        } else {
            // get reader from service
            reader = FileParser.getReaderFromService(TABLE_NAME);
        }
        try {
            // Only parseLine is used from csvReader, to split a record. The records themselves are
            // pulled from the same reader with FileParser.readRecordLine.
            CSVReader csvReader = new CSVReader(reader);
            String row = FileParser.readRecordLine(reader);
            String[] lineElements;
            int i;
            while (row.length() > 0) {
                lineElements = csvReader.parseLine(row);
                Log.v(CLASS_NAME, "line element size: " + lineElements.length);
                // With six columns, a row of 5 fields goes to the error branch and is skipped. A
                // row of 7 builds a bean from fields 0 to 5 and then also triggers the warning
                // below.
                if (lineElements.length >= TABLE_COLUMNS.length) {
                    i = 0;
                    // Fields are consumed by a running index in TABLE_COLUMNS order. Id, object id
                    // and order go through FileParser.getInt, while type, extension and date are
                    // kept exactly as split.
                    int _id = FileParser.getInt(lineElements[i++]);
                    int _object_id = FileParser.getInt(lineElements[i++]);
                    String _object_type = lineElements[i++];
                    int _order = FileParser.getInt(lineElements[i++]);
                    String _extension = lineElements[i++];
                    String _date = lineElements[i++];

                    ObjectPhotoBean entryBean = new ObjectPhotoBean(_id, _object_id, _object_type, _order,
                            _extension, _date);

                    dataList.add(entryBean);
                } else {
                    Log.e(CLASS_NAME, "Row \"" + row + "\" not parsed. Expected element count " + TABLE_COLUMNS.length + ", founded " + lineElements.length);
                }
                if (lineElements.length > TABLE_COLUMNS.length) {
                    Log.w(CLASS_NAME, "Row \"" + row + "\" parsed partly. Expected element count " + TABLE_COLUMNS.length + ", founded " + lineElements.length);
                }
                row = FileParser.readRecordLine(reader);
            }
        } finally {
            FileParser.closeReader(reader);
        }

        long tMillisEnd = System.currentTimeMillis();
        long tMillisDiff = tMillisEnd - tMillisStart;
        Log.i(CLASS_NAME, "getDataListFromService executed in " + tMillisDiff + "ms");
        return dataList;
    }

    @Override
    public boolean updateTableData(SQLiteDatabase db) {
        // The instance form always reads from the service, never from the bundled raw file.
        return updateTableData(db, false);
    }

    /**
     * Returns list of strings like ${first letter of _object_type}${_object_id}{folder:/}${_id}${_extension}
     */
    public static ArrayList<String> getPhotoUriList(SQLiteDatabase db) {
        ArrayList<String> fileUris = new ArrayList<String>();

        Cursor cursor = null;
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("_id").append(", ");
        query.append("_object_id").append(", ");
        query.append("_object_type").append(", ");
        query.append("_extension").append(" ");
        query.append("FROM ");
        query.append(TABLE_NAME);
        try {
            cursor = db.rawQuery(query.toString(), null);
            // Cursor positions are stored in the order id, object id, type, extension, so indices
            // 0 to 3 below refer to those columns.
            int[] columnMap = new int[4];
            int i = 0;
            columnMap[i++] = cursor.getColumnIndexOrThrow("_id");
            columnMap[i++] = cursor.getColumnIndexOrThrow("_object_id");
            columnMap[i++] = cursor.getColumnIndexOrThrow("_object_type");
            columnMap[i++] = cursor.getColumnIndexOrThrow("_extension");
            if (cursor.moveToFirst()) {
                do {
                    String fileName = cursor.getString(columnMap[2]);
                    // Example: type "museum", object id 12, id 345 and extension ".jpg" give
                    // "m12/345.jpg" with Android's "/" separator. An empty type adds nothing,
                    // giving "12/345.jpg". The extension is appended as stored, so any dot must be
                    // part of the stored value.
                    if (fileName.length() > 0) {
                        fileName = fileName.substring(0, 1);
                    }
                    fileName = fileName + cursor.getInt(columnMap[1]) + File.separator + cursor.getInt(columnMap[0]) + cursor.getString(columnMap[3]);
                    fileUris.add(fileName);
                } while (cursor.moveToNext());
            }
        } finally {
            DbCommons.closeCursor(cursor);
        }
        Log.d(CLASS_NAME, "getPhotoUriList end files found=" + fileUris.size());
        return fileUris;
    }

    public static ArrayList<ObjectPhotoBean> getObjectPhotosBeans(SQLiteDatabase db, int objectId,
                                                                  String objectType) {
        ArrayList<ObjectPhotoBean> result = new ArrayList<>();
        // An objectId equal to TheConstants.INT_NULL skips the query and yields an empty list, the
        // same result as no matching rows.
        if (TheConstants.INT_NULL != objectId) {
            Cursor cursor = null;
            try {
                String where = "_object_id=? and _object_type=?";
                String[] whereArgs = {String.valueOf(objectId), objectType};
                // Both id and type must match exactly, and rows come back in ascending _order.
                cursor = db.query(TABLE_NAME, TABLE_COLUMNS, where, whereArgs, null, null, "_order");
                // The mapping follows TABLE_COLUMNS order, so the positional reads in the
                // constructor call below line up with the bean's parameter order.
                int[] columnMap = new int[TABLE_COLUMNS.length];
                for (int i = 0; i < columnMap.length; i++) {
                    columnMap[i] = cursor.getColumnIndexOrThrow(TABLE_COLUMNS[i]);
                }
                if (cursor.moveToFirst()) {
                    do {
                        int i = 0;
                        ObjectPhotoBean bean = new ObjectPhotoBean(cursor.getInt(columnMap[i++]),
                                cursor.getInt(columnMap[i++]),
                                cursor.getString(columnMap[i++]),
                                cursor.getInt(columnMap[i++]),
                                cursor.getString(columnMap[i++]),
                                cursor.getString(columnMap[i++]));
                        result.add(bean);
                    } while (cursor.moveToNext());
                }
            } finally {
                DbCommons.closeCursor(cursor);
            }
        }
        Log.d(CLASS_NAME, "getObjectPhotosBeans found=" + result.size());
        return result;
    }
}
