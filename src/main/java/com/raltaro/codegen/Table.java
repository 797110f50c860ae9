/*
 * Describes one table: its name, descriptive labels, and its columns in insertion order, with the
 * key columns also kept in a second list filled by addColumn and addPrimaryKey.
 */
package com.raltaro.codegen;

import java.util.ArrayList;
import java.util.List;

public class Table {
	/** Table name */
	private String name;
	private String catalog;
	private String schema;
	/** Description */
	private String des;
	/** 菜单 */
	private String menu;
	/** Java name */
	private String alias;
	/** 字段，按加入的顺序 */
	private List<Column> columns = new ArrayList<Column>();
	/** 主键字段 */
	private List<Column> primaryKeys = new ArrayList<Column>();

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void addColumn(Column column) {
		columns.add(column);
		// Columns flagged as key also go into primaryKeys, so both lists hold the same Column
		// objects.
		if (column.isPk()) {
			addPrimaryKey(column);
		}
	}

	/**
	 * Linear search by exact, case-sensitive name that returns the first match, or null when no
	 * column matches.
	 */
	public Column getColumn(String name) {
		for (Column column : columns) {
			if (column.getName().equals(name)) {
				return column;
			}
		}
		return null;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void addPrimaryKey(Column column) {
		// Duplicates are detected with Column.equals, so calling this after addColumn for a key
		// column adds nothing more.
		if (!primaryKeys.contains(column)) {
			primaryKeys.add(column);
		}
	}

	public List<Column> getPrimaryKeys() {
		return primaryKeys;
	}
}
