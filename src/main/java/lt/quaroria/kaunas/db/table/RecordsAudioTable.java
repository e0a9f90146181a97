/*
 * Mirrors records_audio, which maps objects to audio file names per language, from a CSV source
 * into SQLite. updateTableData reads every record first, from the raw resource on first execution
 * or from the service otherwise, and then replaces the whole table. getAudioUriList builds a
 * language-folder path for every row. getObjectAudio looks up one file name for an object in the
 * language currently held in TheGlobals.language. The four-column order is shared by the parser,
 * insert and the positional insert statement.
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
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.RecordsAudioBean;

public class RecordsAudioTable extends BaseTable {

    private final static String CLASS_NAME = RecordsAudioTable.class.getSimpleName();

    public final static String TABLE_NAME = "records_audio";

    public final static String[] TABLE_COLUMNS = new String[]{"_id", "_object_id", "_file_name", "_language"};

    /**
     * Paired with TABLE_COLUMNS by index: id and object id are INTEGER, while file name and
     * language are TEXT.
     */
    public final static String[] TABLE_COLUMN_TYPES = new String[] { "INTEGER", "INTEGER", "TEXT", "TEXT" };

    private static final String INSERT_STATEMENT = generateInsertStatement(TABLE_NAME, TABLE_COLUMNS.length);

    // ====================STATIC METHODS===============================
    public static String getCreateTableString() {
        return getCreateTableString(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMN_TYPES, true);
    }

    public static String getDropTableString() {
        return getDropTableString(TABLE_NAME);
    }

    public static void insert(SQLiteDatabase db, RecordsAudioBean data) {
        // The order must follow TABLE_COLUMNS because INSERT_STATEMENT binds by position.
        Object[] values = new Object[]{data.getId(), data.getObjectId(), data.getFileName(), data.getLanguage()};
        db.execSQL(INSERT_STATEMENT, values);
    }

    public static void delete(SQLiteDatabase db) {
        Log.d(CLASS_NAME, "deleted all records");
        // The "1" clause matches all rows and makes delete return the true number removed.
        int affectedRows = db.delete(TABLE_NAME, "1", null);
        Log.d(CLASS_NAME, "deleted " + affectedRows + " records.");
    }

    public static boolean updateTableData(SQLiteDatabase db, boolean isFirstExecution) {
        boolean isTableUpdated = true;
        int insertedCount = 0; // number of records inserted
        int failedInserts = 0; // number of records failed to insert
        try {
            ArrayList<RecordsAudioBean> dataList = getDataListFromService(isFirstExecution);
            if (dataList != null) {
                // Deletion happens only after the full list was read, so a read failure keeps the
                // old data. After that each insert stands alone: failures are logged and counted
                // and make the result false, while the rows that succeeded remain.
                delete(db);
                for (RecordsAudioBean bean : dataList) {
                    try {
                        insert(db, bean);
                        insertedCount++;
                    } catch (Exception e) {
                        MsgUtil.logError(e.getMessage() + ". Bean: " + bean.toString());
                        isTableUpdated = false;
                        failedInserts++;
                    }
                }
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
     * Stops at the first empty record from readRecordLine and closes the reader in finally.
     * IOException from opening or reading is passed to the caller.
     */
    private static ArrayList<RecordsAudioBean> getDataListFromService(boolean isFirstExecution) throws IOException {
        ArrayList<RecordsAudioBean> dataList = new ArrayList<RecordsAudioBean>();
        BufferedReader reader;
        if (isFirstExecution) {
            // get reader from file
            reader = FileParser.getReaderFromRawFile(R.raw.records_audio);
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
                // A row needs at least four fields. For example, three fields are logged and
                // skipped, while five use the first four and also log the partly-parsed warning.
                if (lineElements.length >= TABLE_COLUMNS.length) {
                    i = 0;
                    int _id = FileParser.getInt(lineElements[i++]);
                    int _objectId = FileParser.getInt(lineElements[i++]);
                    String _fileName = lineElements[i++];
                    String _language = lineElements[i++];
                    RecordsAudioBean bean = new RecordsAudioBean(_id, _objectId, _fileName, _language);
                    dataList.add(bean);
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
        return dataList;
    }

    @Override
    public boolean updateTableData(SQLiteDatabase db) {
        // The instance form always takes the service source.
        return updateTableData(db, false);
    }

    /**
     * Returns list of strings like ${_language}{folder:/}${_file_name}
     */
    public static ArrayList<String> getAudioUriList(SQLiteDatabase db) {
        ArrayList<String> files = new ArrayList<String>();

        Cursor cursor = null;
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("_file_name").append(", ");
        query.append("_language").append(" ");
        query.append("FROM ");
        query.append(TABLE_NAME);
        try {
            cursor = db.rawQuery(query.toString(), null);
            // Index 0 holds the file name position and index 1 holds the language position, which
            // is the reverse of the order in which they are joined below.
            int[] columnMap = new int[2];
            int i = 0;
            columnMap[i++] = cursor.getColumnIndexOrThrow("_file_name");
            columnMap[i++] = cursor.getColumnIndexOrThrow("_language");
            if (cursor.moveToFirst()) {
                do {
                    // Example: language "LT" and file name "intro.mp3" give "LT/intro.mp3" on
                    // Android, where the separator is "/".
                    String audioUri = cursor.getString(columnMap[1]) + File.separator + cursor.getString(columnMap[0]);
                    files.add(audioUri);
                } while (cursor.moveToNext());
            }
        } finally {
            DbCommons.closeCursor(cursor);
        }
        return files;
    }

    public static String getObjectAudio(SQLiteDatabase db, int objectId) {
        String result = null;
        Cursor cursor = null;
        try {
            String where = "_object_id = ? and _language = ?";
            // The language filter uses the enum constant name, so the stored _language must equal
            // that name exactly, including case.
            String[] whereArgs = {String.valueOf(objectId), TheGlobals.language.name()};
            cursor = db.query(TABLE_NAME, new String[]{"_file_name"}, where, whereArgs, null, null, null);
            int columnPosition = cursor.getColumnIndexOrThrow("_file_name");
            // Only the first matching row is read. Without an ORDER BY, which row that is when
            // several match is up to SQLite. No match returns null.
            if (cursor.moveToFirst()) {
                result = cursor.getString(columnPosition);
            }
        } finally {
            DbCommons.closeCursor(cursor);
        }
        Log.d(CLASS_NAME, "getObjectAudio found audio name=" + result);
        return result;
    }
}
