/*
 * Holds a catalog, a schema and tables keyed by name, which getTableNames lists in insertion
 * order.
 */
package com.raltaro.codegen;

import java.util.LinkedHashMap;
import java.util.Map;

public class Database {
	private String catalog;
	private String schema;
	/** 表，按加入的顺序 */
	private Map<String, Table> tables = new LinkedHashMap<String, Table>();

	public Database(String catalog, String schema) {
		this.catalog = catalog;
		this.schema = schema;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String[] getTableNames() {
		return tables.keySet().toArray(new String[tables.size()]);
	}

	public Table getTable(String name) {
		return tables.get(name);
	}

	/**
	 * Adding a name that is already present replaces that table but keeps its original position.
	 */
	public void addTable(Table table) {
		tables.put(table.getName(), table);
	}
}
