/*
 * Checks that both table factories turn the same T_USER_INFO script into the same Table model. The
 * default factory reads JDBC metadata from a plain in-memory H2 database. The Oracle factory reads
 * an Oracle-mode H2 database whose dictionary views come from a stub script run before the table
 * script. The shared assertUserInfo helper pins column order, primary key, types, lengths and
 * per-column settings, and each test then checks what only its own factory supplies.
 */
package com.raltaro.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.raltaro.TestDatabase;

public class DatabaseFactoryTest {

	@Test
	public void defaultFactoryReadsJdbcMetadata() throws Exception {
		Connection conn = TestDatabase.open("jdbc:h2:mem:codegen", TestDatabase.USER_INFO);
		try {
			// The catalog is null and the schema is PUBLIC. The table name acts as a pattern,
			// which the T% call below relies on.
			Table table = DefaultDatabaseFactory.getInstance().newTable(conn, null, "PUBLIC", "T_USER_INFO");
			assertUserInfo(table);
			assertEquals("PUBLIC", table.getSchema());
			assertEquals("ID", table.getColumn("ID").getDes());

			// A second table whose name starts with T makes the pattern T% match both T_ROLE and
			// T_USER_INFO. The factory must refuse with a count message rather than pick one.
			conn.createStatement().execute("CREATE TABLE T_ROLE (ID INT)");
			try {
				DefaultDatabaseFactory.getInstance().newTable(conn, null, "PUBLIC", "T%");
				fail();
			} catch (RuntimeException e) {
				assertEquals("expected 1,but got 2", e.getMessage());
			}
		} finally {
			conn.close();
		}
	}

	@Test
	public void oracleFactoryReadsDataDictionary() throws Exception {
		// Scripts run in the order given: the dictionary stub first, then the table script.
		Connection conn = TestDatabase.open("jdbc:h2:mem:codegen_oracle;MODE=Oracle",
				TestDatabase.ORACLE_DICTIONARY, TestDatabase.USER_INFO);
		try {
			Table table = OracleDatabaseFactory.getInstance().newTable(conn, null, null, "T_USER_INFO");
			assertUserInfo(table);
			assertEquals("User info", table.getDes());
			assertEquals("System", table.getMenu());
			assertEquals("UserInfo", table.getAlias());
			// 非空且非主键的字段参与搜索
			assertTrue(table.getColumn("NAME").isSearch());
			assertFalse(table.getColumn("ID").isSearch());
			assertFalse(table.getColumn("AGE").isSearch());
		} finally {
			conn.close();
		}
	}

	/**
	 * Asserts what both factories must agree on. For an unknown name, getColumn returns null
	 * rather than throwing.
	 */
	private void assertUserInfo(Table table) {
		assertEquals("T_USER_INFO", table.getName());
		List<String> names = new ArrayList<String>();
		for (Column column : table.getColumns()) {
			names.add(column.getName());
		}
		// Comparing lists pins the column order as well as the set of names.
		assertEquals(Arrays.asList("ID", "NAME", "AGE", "SALARY", "BIRTHDAY", "MEMO"), names);
		assertEquals(Arrays.asList(table.getColumn("ID")), table.getPrimaryKeys());
		assertTrue(table.getColumn("ID").isPk());
		assertNull(table.getColumn("NONE"));

		Column name = table.getColumn("NAME");
		assertEquals(Types.VARCHAR, name.getType());
		// getLength and getScale return Integer objects, so the expected values are boxed with
		// Integer.valueOf.
		assertEquals(Integer.valueOf(50), name.getLength());
		assertFalse(name.isNullable());
		assertEquals("Require", name.getDataType());
		assertEquals("Name", name.getDes());
		assertTrue(name.isUnique());
		assertEquals("asc", name.getSort());

		assertEquals(Types.SMALLINT, table.getColumn("AGE").getType());
		assertEquals(Types.DECIMAL, table.getColumn("SALARY").getType());
		assertEquals(Integer.valueOf(2), table.getColumn("SALARY").getScale());
		assertEquals(Types.DATE, table.getColumn("BIRTHDAY").getType());
		assertEquals(Types.CLOB, table.getColumn("MEMO").getType());
		assertTrue(table.getColumn("MEMO").isNullable());
	}
}
