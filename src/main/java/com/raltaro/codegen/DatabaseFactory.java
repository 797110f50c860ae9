/*
 * Builds a Table or a whole Database from a JDBC connection, narrowing the metadata read by
 * catalog, schema and table filters.
 */
package com.raltaro.codegen;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseFactory {
	Table newTable(Connection conn, String catalogFilter, String schemaFilter,
			String tableFilter) throws SQLException;

	Database newDatabase(Connection conn, String catalogFilter,
			String schemaFilter, String tableFilter) throws SQLException;
}
