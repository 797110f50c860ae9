/*
 * Uses an anonymous Dialect with no overrides to pin the base class's default rules for count
 * queries and SQL literals.
 */
package com.raltaro.framework.jdbc.dialect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

public class DialectTest {
	private Dialect dialect = new Dialect() {
	};

	@Test
	public void countSqlDropsOrderBy() {
		// ORDER BY is dropped whatever its case or the whitespace between "order" and "by". The
		// rest is trimmed and wrapped in a subquery that selects count(*) as total.
		assertEquals("select count(*) total from (select * from T where A = ?) abcdefg",
				dialect.getCountSql("select * from T where A = ? ORDER BY A desc"));
		assertEquals("select count(*) total from (select * from T) abcdefg",
				dialect.getCountSql(" select * from T "));
		assertEquals("select count(*) total from (select * from T) abcdefg",
				dialect.getCountSql("select * from T order\n  by A"));
	}

	@Test
	public void toStringGivesSqlLiterals() {
		// The Object cast makes the call resolve to the Object overload of toString, and null
		// becomes the keyword NULL.
		assertEquals("NULL", dialect.toString((Object) null));
		assertEquals("'it''s'", dialect.toString("it's"));
		assertEquals("12.50", dialect.toString(new BigDecimal("12.50")));
		// Booleans become the quoted characters 1 and 0, not TRUE or FALSE.
		assertEquals("'1'", dialect.toString(Boolean.TRUE));
		assertEquals("'0'", dialect.toString(Boolean.FALSE));
		assertEquals("DATE '2024-01-15'", dialect.toString((Object) java.sql.Date.valueOf("2024-01-15")));
		// A Time is written as a full TIMESTAMP, using the 1970-01-01 date that Time.valueOf gives
		// it.
		assertEquals("TIMESTAMP '1970-01-01 10:20:30'", dialect.toString((Object) Time.valueOf("10:20:30")));
		assertEquals("TIMESTAMP '2024-01-15 10:20:30'", dialect.toString((Object) Timestamp.valueOf("2024-01-15 10:20:30")));
		try {
			dialect.toString(new Object());
			fail();
		} catch (RuntimeException e) {
			// An unsupported type raises a RuntimeException that names its class.
			assertEquals("not support type : class java.lang.Object", e.getMessage());
		}
	}
}
