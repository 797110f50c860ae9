/*
 * Builds an in-memory model of database tables and columns from JDBC metadata, for use by the code
 * generator. newDatabase reads all matching columns, groups them into Table objects by table name,
 * and sends each Column through parseColumn. parseColumn first narrows numeric types and then
 * applies the directives written in the column comment. A second metadata pass then marks
 * primary-key columns. newTable wraps newDatabase and requires exactly one matching table. The
 * static parse helpers and getJavaName are public, so OracleDatabaseFactory reuses them; each
 * class exposes one shared instance through getInstance.
 */
package com.raltaro.codegen;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;

public class DefaultDatabaseFactory implements DatabaseFactory {

	/**
	 * Created eagerly and shared by all callers; the protected constructor lets subclasses keep
	 * their own singleton in the same way.
	 */
	private static DefaultDatabaseFactory INSTANCE = new DefaultDatabaseFactory();

	protected DefaultDatabaseFactory() {
	}

	public static DatabaseFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns null when the database or its name array is null; a name array of any other length
	 * than one, e.g. two tables matched by a pattern filter, raises RuntimeException.
	 */
	public Table newTable(Connection conn, String catalogFilter,
			String schemaFilter, String tableFilter) throws SQLException {
		Database database = newDatabase(conn, catalogFilter, schemaFilter,
				tableFilter);
		if (database != null) {
			String[] tableNames = database.getTableNames();
			if (tableNames != null) {
				if (tableNames.length == 1) {
					return database.getTable(tableNames[0]);
				} else {
					throw new RuntimeException("expected 1,but got "
							+ tableNames.length);
				}
			}

		}
		return null;
	}

	/**
	 * 得到数据库
	 */
	public Database newDatabase(Connection conn, String catalogFilter,
			String schemaFilter, String tableFilter) throws SQLException {
		Database database = new Database(catalogFilter, schemaFilter);
		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			try {
				// A null column pattern returns every column of every table that matches the
				// filters, so one query fills the whole model.
				rs = dbmd.getColumns(catalogFilter, schemaFilter, tableFilter,
						null);
				while (rs.next()) {
					String catalogName = rs.getString("TABLE_CAT");
					String schemaName = rs.getString("TABLE_SCHEM");
					String tableName = rs.getString("TABLE_NAME");
					String columnName = rs.getString("COLUMN_NAME");
					int dataType = rs.getInt("DATA_TYPE");
					int columnSize = rs.getInt("COLUMN_SIZE");
					int decimalDigits = rs.getInt("DECIMAL_DIGITS");
					// NULLABLE is an int in the metadata; columnNoNulls (0) reads as false.
					boolean nullable = rs.getBoolean("NULLABLE");
					String remarks = rs.getString("REMARKS");
					String defaultValue = rs.getString("COLUMN_DEF");
					// Tables are looked up by name alone, so the first row seen for a name fixes
					// that table's catalog and schema.
					Table table = database.getTable(tableName);
					if (table == null) {
						table = new Table(tableName);
						table.setCatalog(catalogName);
						table.setSchema(schemaName);
						database.addTable(table);
					}

					// pk and search start false; pk is set only in the second pass below.
					Column column = new Column(columnName, dataType,
							columnSize, decimalDigits, nullable, remarks,
							defaultValue, false, false, false, false);
					// Runs before pk is known, so parseDes never adds the primary-key validation
					// rule to columns built on this path.
					parseColumn(table, column);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
			// Must follow the column pass, because it walks the tables that pass created.
			try {
				String[] tableNames = database.getTableNames();
				for (int i = 0; i < tableNames.length; i++) {
					Table table = database.getTable(tableNames[i]);
					rs = dbmd.getPrimaryKeys(catalogFilter, schemaFilter, table
							.getName());
					while (rs.next()) {
						String columnName = rs.getString("COLUMN_NAME");
						// getPrimaryKeys returns one row per key column, so a composite key marks
						// several columns and adds each one to the table's key list.
						table.getColumn(columnName).setPk(true);
						table.addPrimaryKey(table.getColumn(columnName));
					}
					// Closes each table's result set before rs is reassigned; the finally block
					// may close the last one again, which is a no-op on a closed ResultSet.
					rs.close();
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} finally {
			try {
				// Ends any transaction the metadata queries opened. Failures here, e.g. under
				// auto-commit, are swallowed so they do not replace the result or an earlier
				// exception.
				conn.rollback();
			} catch (Exception e) {
			}
		}
		return database;
	}

	/**
	 * 解析数字类型
	 * 
	 * @param column
	 */
	public static void parseNumeric(Column column) {
		if (Types.NUMERIC == column.getType() || Types.DECIMAL == column.getType()) {
			int newType = column.getType();
			int length = column.getLength();
			int scale = column.getScale();

			// Scale 0 maps to the smallest integer type for the precision: length 1 gives BIT, 2
			// gives TINYINT, 8 gives INTEGER (8 < 10), 12 gives BIGINT. From 19 upward the
			// original type is kept. A nonzero scale, e.g. (10,2), gives DECIMAL.
			if (scale == 0) { // 整数型
				if (length == 1) {
					newType = Types.BIT;
				} else if (length < 3) {
					newType = Types.TINYINT;
				} else if (length < 5) {
					newType = Types.SMALLINT;
				} else if (length < 10) {
					newType = Types.INTEGER;
				} else if (length < 19) {
					newType = Types.BIGINT;
				}
			} else {// 浮点型
				newType = Types.DECIMAL;
			}
			column.setType(newType);
		}
	}

	/**
	 * 解析表描述
	 * 
	 * @param table
	 */
	public static void parseDes(Table table) {
		String des = table.getDes();
		// Turns a directive into a menu value, e.g. "Users${menu=System}" becomes des "Users" and
		// menu "System".
		if (StringUtils.contains(des, "${menu=")) {
			int ind = des.indexOf("${menu=");
			// The +1 keeps the closing brace, so remove deletes the whole directive.
			String menu = des.substring(ind, des.indexOf("}", ind) + 1);
			des = StringUtils.remove(des, menu);
			table.setDes(des);
			menu = menu.substring("${menu=".length(), menu.length() - 1);
			table.setMenu(menu);
		}
	}

	/**
	 * 解析字段描述
	 * 
	 * @param column
	 */
	public static void parseDes(Column column) {
		// 字段注释中有控制符来控制该字段的属性
		String des = column.getDes();
		// A blank comment falls back to the column name, and no directive or validation rule is
		// applied to it.
		if (StringUtils.isNotBlank(des)) {
			// Each directive is removed from des at once and written back, so the final
			// description holds only plain text.
			if (StringUtils.contains(des, "${unique}")) {
				des = StringUtils.remove(des, "${unique}");
				column.setDes(des);
				column.setUnique(true);
			}
			if (StringUtils.contains(des, "${search}")) {
				des = StringUtils.remove(des, "${search}");
				column.setDes(des);
				column.setSearch(true);
			}
			if (StringUtils.contains(des, "${simpleSearch}")) {
				des = StringUtils.remove(des, "${simpleSearch}");
				column.setDes(des);
				column.setSimpleSearch(true);
			}
			if (StringUtils.contains(des, "${!add}")) {
				des = StringUtils.remove(des, "${!add}");
				column.setDes(des);
				column.setAdd(false);
			}
			if (StringUtils.contains(des, "${!edit}")) {
				des = StringUtils.remove(des, "${!edit}");
				column.setDes(des);
				column.setEdit(false);
			}
			if (StringUtils.contains(des, "${!list}")) {
				des = StringUtils.remove(des, "${!list}");
				column.setDes(des);
				column.setList(false);
			}
			if (StringUtils.contains(des, "${checkbox}")) {
				des = StringUtils.remove(des, "${checkbox}");
				column.setDes(des);
				column.setCheckbox(true);
			}
			if (StringUtils.contains(des, "${password}")) {
				des = StringUtils.remove(des, "${password}");
				column.setDes(des);
				column.setPassword(true);
			}
			if (StringUtils.contains(des, "${uuid}")) {
				des = StringUtils.remove(des, "${uuid}");
				column.setDes(des);
				column.setUuid(true);
			}
			if (StringUtils.contains(des, "${be}")) {
				des = StringUtils.remove(des, "${be}");
				column.setDes(des);
				column.setBe(true);
			}
			if (StringUtils.contains(des, "${asc}")) {
				des = StringUtils.remove(des, "${asc}");
				column.setDes(des);
				column.setSort("asc");
			}
			// Checked after asc, so if a comment has both, desc wins.
			if (StringUtils.contains(des, "${desc}")) {
				des = StringUtils.remove(des, "${desc}");
				column.setDes(des);
				column.setSort("desc");
			}

			// "${lb,status,1}" gives listbox "status" and listboxvalue "1". The text is split at
			// the first comma, so "${lb,a,b,c}" gives "a" and "b,c".
			if (StringUtils.contains(des, "${lb,")) {
				int ind = des.indexOf("${lb,");
				String lb = des.substring(ind, des.indexOf("}", ind) + 1);
				des = StringUtils.remove(des, lb);
				column.setDes(des);
				lb = lb.substring("${lb,".length(), lb.length() - 1);
				column.setListbox(StringUtils.substringBefore(lb, ","));
				column.setListboxvalue(StringUtils.substringAfter(lb, ","));
			}
			if (StringUtils.contains(des, "${select=")) {
				int ind = des.indexOf("${select=");
				String select = des.substring(ind, des.indexOf("}", ind) + 1);
				des = StringUtils.remove(des, select);
				column.setDes(des);
				select = select.substring("${select=".length(), select
						.length() - 1);
				column.setSelect(select);
			}
			if (StringUtils.contains(des, "${selectsql=")) {
				int ind = des.indexOf("${selectsql=");
				String selectsql = des.substring(ind, des.indexOf("}", ind) + 1);
				des = StringUtils.remove(des, selectsql);
				column.setDes(des);
				selectsql = selectsql.substring("${selectsql=".length(),
						selectsql.length() - 1);
				column.setSelectsql(selectsql);
			}
			if (StringUtils.contains(des, "${flag=")) {
				int ind = des.indexOf("${flag=");
				String flag = des.substring(ind, des.indexOf("}", ind) + 1);
				des = StringUtils.remove(des, flag);
				column.setDes(des);
				flag = flag.substring("${flag=".length(), flag.length() - 1);
				// Any value other than exactly "true" sets the flag to false.
				if ("true".equals(flag)) {
					column.setFlag(true);
				} else {
					column.setFlag(false);
				}
			}
			// These override the type set by parseNumeric; if several are present, the later check
			// wins, so dt beats t and t beats d.
			if (StringUtils.contains(des, "${d}")) {
				des = StringUtils.remove(des, "${d}");
				column.setDes(des);
				column.setType(Types.DATE);
			}
			if (StringUtils.contains(des, "${t}")) {
				des = StringUtils.remove(des, "${t}");
				column.setDes(des);
				column.setType(Types.TIME);
			}
			if (StringUtils.contains(des, "${dt}")) {
				des = StringUtils.remove(des, "${dt}");
				column.setDes(des);
				column.setType(Types.TIMESTAMP);
			}
			if (StringUtils.contains(des, "${textarea}")) {
				des = StringUtils.remove(des, "${textarea}");
				column.setDes(des);
				column.setTextarea(true);
			}

			// Rules and messages are appended in the same order (Require, NumEng, Double, then the
			// custom ones), which keeps each message aligned with its rule.
			if (!column.isNullable()) {
				column.appendDataType("Require");
				column.appendMsg("不能为空");
			}

			if (column.isPk()) {
				column.appendDataType("NumEng");
				column.appendMsg("只能输入数字和英文字符");
			}
			// Scale-0 numerics were already narrowed to integer types, so only a nonzero scale or
			// a precision of 19 or more still reaches this rule.
			if (column.getType() == Types.NUMERIC
					|| column.getType() == Types.DECIMAL) {
				column.appendDataType("Double");
				column.appendMsg("必须是数值");
			}
			if (StringUtils.contains(des, "${dataType=")) {
				int ind = des.indexOf("${dataType=");
				String dataType = des.substring(ind, des.indexOf("}", ind) + 1);
				des = StringUtils.remove(des, dataType);
				column.setDes(des);

				dataType = dataType.substring("${dataType=".length(), dataType
						.length() - 1);
				column.appendDataType(dataType);
			}
			if (StringUtils.contains(des, "${msg=")) {
				int ind = des.indexOf("${msg=");
				String msg = des.substring(ind, des.indexOf("}", ind) + 1);
				des = StringUtils.remove(des, msg);
				column.setDes(des);

				msg = msg.substring("${msg=".length(), msg.length() - 1);
				column.appendMsg(msg);
			}
		} else {
			column.setDes(column.getName());
		}
	}

	/**
	 * 解析字段类型和描述，并加入表
	 * 
	 * @param table
	 * @param column
	 */
	public static void parseColumn(Table table, Column column) {
		// parseNumeric must run first, so that date directives can override its type and the
		// Double rule sees the narrowed type.
		parseNumeric(column);
		parseDes(column);
		table.addColumn(column);
	}

	/**
	 * Converts underscore names to UpperCamelCase: "USER_INFO" becomes "UserInfo". An underscore
	 * at index 1 drops a one-letter prefix, so "T_USER_INFO" also becomes "UserInfo". split skips
	 * empty tokens, so "A__B" becomes "AB".
	 */
	public static String getJavaName(String string) {
		if (string.indexOf("_") == 1) {// 前缀
			string = StringUtils.substringAfter(string, "_");
		}
		String[] arr = StringUtils.split(string, "_");
		String name = "";
		for (String str : arr) {
			name += StringUtils.capitalize(str.toLowerCase());
		}
		return name;
	}

}
