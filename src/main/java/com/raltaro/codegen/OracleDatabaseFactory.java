/*
 * Oracle version of newDatabase that runs one query over the current user's dictionary views
 * instead of the generic metadata calls. Each row carries column details, the table comment and a
 * primary-key flag, ordered by column position. Rows go through the inherited parseColumn, and
 * each new table gets a Java alias from getJavaName and its menu from parseDes.
 */
package com.raltaro.codegen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OracleDatabaseFactory extends DefaultDatabaseFactory {

	private static OracleDatabaseFactory INSTANCE = new OracleDatabaseFactory();

	protected OracleDatabaseFactory() {

	}

	public static DatabaseFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public Database newDatabase(Connection conn, String catalogFilter,
			String schemaFilter, String tableFilter) throws SQLException {
		Database database = new Database(catalogFilter, schemaFilter);
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// DECODE maps Oracle type names to java.sql.Types codes, e.g. VARCHAR2 to 12 (VARCHAR),
		// NUMBER to 3 (DECIMAL) and DATE to 91. Names must match exactly, so TIMESTAMP(3) falls
		// through to 1111 (OTHER). column_size uses the precision when there is one and the byte
		// length otherwise. The pk column is 1 only for columns in a 'P' constraint.
		String sql = "select col.*, DECODE(pk.constraint_name,null,0,1) pk from ( "
				+ " select a.table_name, a.comments as table_des, "
				+ " DECODE (b.data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, "
				+ " 'LONG', -1, 'DATE', 91, 'RAW', -3, 'LONG RAW', -4,   "
				+ " 'BLOB', 2004, 'CLOB', 2005, 'BFILE', -13, 'FLOAT', 6,  "
				+ " 'TIMESTAMP(6)', 93, 'TIMESTAMP(6) WITH TIME ZONE', -101,  "
				+ " 'TIMESTAMP(6) WITH LOCAL TIME ZONE', -102,  "
				+ " 'INTERVAL YEAR(2) TO MONTH', -103,  "
				+ " 'INTERVAL DAY(2) TO SECOND(6)', -104,  "
				+ " 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101,  "
				+ " 1111)  AS data_type, "
				+ " b.column_name,c.comments as remarks,b.column_id,b.data_default as COLUMN_DEF, "
				+ " DECODE (b.data_precision, null, b.data_length, b.data_precision) AS column_size, b.data_scale as DECIMAL_DIGITS, DECODE (b.nullable, 'N', 0, 1) AS nullable "
				+ " from user_tab_comments a "
				+ "  left join user_tab_cols b on (a.table_name=b.table_name) "
				+ " left join user_col_comments c on (b.table_name = c.table_name and b.column_name = c.column_name) "
				+ " where a.table_name = ? "
				+ " ) col left join ( "
				+ " select a.table_name,a.constraint_name,a.constraint_type,b.column_name from user_constraints a "
				+ " left join user_cons_columns b on (a.owner=b.owner and a.table_name=b.table_name and a.constraint_name = b.constraint_name) "
				+ " where a.table_name=?  "
				+ " and a.constraint_type='P' " + " ) pk on (col.table_name=pk.table_name and col.column_name=pk.column_name) "
				+ " order by col.column_id ";
		try {
			stmt = conn.prepareStatement(sql);
			// Both placeholders take the same name as an exact match, not a pattern; the catalog
			// and schema filters are only copied onto the Table.
			stmt.setString(1, tableFilter);
			stmt.setString(2, tableFilter);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String catalogName = catalogFilter;
				String schemaName = schemaFilter;
				String tableName = rs.getString("TABLE_NAME");
				String tableDes = rs.getString("TABLE_DES");

				String columnName = rs.getString("COLUMN_NAME");
				int dataType = rs.getInt("DATA_TYPE");
				int columnSize = rs.getInt("column_size");
				// A null scale reads as 0, so a bare NUMBER (size 22, the data length) stays
				// DECIMAL in parseNumeric.
				int decimalDigits = rs.getInt("DECIMAL_DIGITS");
				boolean nullable = rs.getBoolean("NULLABLE");
				String remarks = rs.getString("REMARKS"); // 字段描述
				String defaultValue = null;
				boolean isPk = rs.getBoolean("pk");
				Table table = database.getTable(tableName);
				if (table == null) {
					table = new Table(tableName);
					table.setDes(tableDes);
					table.setCatalog(catalogName);
					table.setSchema(schemaName);
					table.setAlias(getJavaName(tableName));
					parseDes(table);
					database.addTable(table);
				}

				// isPk is already known here, so parseDes adds the primary-key rule on this path.
				boolean search = !nullable && !isPk;// 非空且非主键的字段参与搜索
				Column column = new Column(columnName, dataType, columnSize,
						decimalDigits, nullable, remarks, defaultValue,
						isPk, search, false, false);
				parseColumn(table, column);
			}
			// The finally block closes the result set and statement and rolls back before the
			// database is returned.
			return database;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			try {
				conn.rollback();
			} catch (Exception e) {
			}
		}
	}

}
