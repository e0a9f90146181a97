/*
 * Builds SQL text for subclasses: create, drop and positional insert statements, plus the abstract
 * refresh hook each table implements.
 */
package lt.quaroria.kaunas.db.table;

import android.database.sqlite.SQLiteDatabase;

public abstract class BaseTable {
	
	/**
	 * Pairs names with types up to the shorter array; e.g. ("t", {"a","b"}, {"INTEGER","TEXT"},
	 * true) gives "create table t(a INTEGER PRIMARY KEY, b TEXT)".
	 */
	protected static String getCreateTableString(String tableName, String[] columnName, String[] columnType, boolean isFirstColumnPrimaryKey) {
		StringBuilder sb = new StringBuilder();

		sb.append("create table ").append(tableName).append("(");
		
		if (columnName.length > 0 && columnType.length > 0) {
			sb.append(columnName[0]).append(" ").append(columnType[0]);
			
			if (isFirstColumnPrimaryKey) {
				sb.append(" PRIMARY KEY");
			}
		}
		
		int len = columnName.length;
		
		for ( int i=1; i < len && i < columnType.length; i++ ) {
			sb
			.append(", ").append(columnName[i]).append(" ").append(columnType[i]);
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
	protected static String getDropTableString(String tableName) {
		return "drop table if exists " + tableName;
	}
	
	/**
	 * Emits one placeholder per value, so callers must bind columns in table order; 3 gives
	 * "insert into t values (?, ?, ?);".
	 */
	protected static String generateInsertStatement(String tableName, int bindArgCount) {
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append(tableName).append(" values (");
		
		if ( bindArgCount > 0 ) {
			sb.append("?");
		}
		
		for ( int i=1; i < bindArgCount; i++ ) {
			sb.append(", ?");
		}
		
		sb.append(");");
		
		return sb.toString();
	}
	
	public abstract boolean updateTableData(SQLiteDatabase db);
	
}
