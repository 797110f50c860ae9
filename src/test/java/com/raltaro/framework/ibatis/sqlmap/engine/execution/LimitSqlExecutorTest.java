/*
 * Exercises LimitSqlExecutor inside a real iBATIS client over the in-memory H2 database named by
 * sqlmap/SqlMapConfig.xml. Setup loads user_info once and writes the executor into the client's
 * delegate. All tests share that static executor, so each test sets the dialect it needs, and the
 * count test restores an H2 dialect in finally. Paging is checked through a dialect that records
 * the rewritten SQL, counting through CountResult, and fillDebugSQL on its own.
 */
package com.raltaro.framework.ibatis.sqlmap.engine.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.execution.SqlExecutor;
import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;
import com.raltaro.TestDatabase;
import com.raltaro.example.H2Dialect;
import com.raltaro.framework.jdbc.dialect.Dialect;
import com.raltaro.framework.utils.ReflectUtil;

public class LimitSqlExecutorTest {
	private static Connection conn;
	private static SqlMapClient client;
	/**
	 * The tests and the client share this one executor, so a setDialect call also changes the
	 * behaviour of later tests.
	 */
	private static LimitSqlExecutor executor = new LimitSqlExecutor();

	/** 记下改写后的sql */
	static class RecordingDialect extends H2Dialect {
		/**
		 * Holds the last SQL returned by getLimitString and stays null until a paged query runs
		 * through this dialect.
		 */
		String limitSql;

		public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
			limitSql = super.getLimitString(sql, offset, offsetPlaceholder, limit, limitPlaceholder);
			return limitSql;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 and the same database name as the sqlmap config let the client's own
		// connections see the loaded rows. conn stays open until tearDown.
		conn = TestDatabase.open("jdbc:h2:mem:raltaro;DB_CLOSE_DELAY=-1", TestDatabase.USER_INFO);
		client = SqlMapClientBuilder.buildSqlMapClient(Resources.getResourceAsReader("sqlmap/SqlMapConfig.xml"));
		ReflectUtil.setFieldValue(((ExtendedSqlMapClient) client).getDelegate(), "sqlExecutor", SqlExecutor.class, executor);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void pagedQueryThroughEachKindOfDialect() throws Exception {
		RecordingDialect offset = new RecordingDialect();
		executor.setDialect(offset);
		// Parameter 28 with skip 1 and max 2 gives u2 and u4. With offset support, the SQL carries
		// "limit 2 offset 1" directly.
		assertEquals(Arrays.asList("u2", "u4"), page());
		assertTrue(offset.limitSql, offset.limitSql.endsWith("order by ID limit 2 offset 1"));

		// 方言不支持offset：取前skip+max条，由iBATIS跳过skip条
		RecordingDialect noOffset = new RecordingDialect() {
			public boolean supportsLimitOffset() {
				return false;
			}
		};
		executor.setDialect(noOffset);
		assertEquals(Arrays.asList("u2", "u4"), page());
		// With skip 1 and max 2, the query asks for 1+2=3 rows from offset 0. iBATIS then drops
		// the first row, which leaves the same two ids.
		assertTrue(noOffset.limitSql, noOffset.limitSql.endsWith("limit 3 offset 0"));

		// 不支持分页的方言：由iBATIS跳过行
		executor.setDialect(new Dialect() {
		});
		// A bare Dialect sends the SQL unpaged and the same page still comes back, so all three
		// routes agree.
		assertEquals(Arrays.asList("u2", "u4"), page());
	}

	@Test
	public void countQueryFillsCountResult() throws Exception {
		executor.setDialect(new H2Dialect());
		CountResult<String, Object> count = new CountResult<String, Object>();
		// The very object passed in comes back filled, not a new one.
		assertTrue(count == client.queryForObject("UserInfo.listOlderThan", 28, count));
		// Four users are older than 28. The count is read through Number so the test does not
		// depend on its exact numeric class.
		assertEquals(4L, ((Number) count.get("TOTAL")).longValue());
		// 统计之后原有resultMap照常可用
		assertEquals(4, client.queryForList("UserInfo.listOlderThan", 28).size());

		// 没有方言时统计查询报错，而不是把原查询的行当作统计结果
		executor.setDialect(null);
		try {
			// An SQLException is expected here. The finally block restores the H2 dialect because
			// other tests share the executor and JUnit does not fix test order.
			client.queryForObject("UserInfo.listOlderThan", 50, new CountResult<String, Object>());
			fail();
		} catch (SQLException expected) {
		} finally {
			executor.setDialect(new H2Dialect());
		}
	}

	@Test
	public void objectTypeHandlerReturnsDatesAsTimestamp() throws Exception {
		Map row = (Map) client.queryForList("UserInfo.listOlderThan", 28).get(0);
		// The DATE column arrives as a Timestamp at midnight, not as a java.sql.Date.
		assertEquals(Timestamp.valueOf("1996-01-15 00:00:00"), row.get("birthday"));
	}

	@Test
	public void debugSqlPutsLiteralsInPlaceOfParameters() {
		executor.setDialect(new H2Dialect());
		// Each ? is replaced in order by the dialect's literal. The string is quoted with its
		// apostrophe doubled, and the number goes in bare.
		assertEquals("select * from T where NAME = 'O''Brien' and AGE > 28",
				executor.fillDebugSQL("select * from T where NAME = ? and AGE > ?", new Object[] { "O'Brien", 28 }));
	}

	/**
	 * Returns the id of each row on the page with skip 1 and max 2 for ages above 28, read from
	 * the lower-case "id" key of each row map.
	 */
	private List<String> page() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (Object row : client.queryForList("UserInfo.listOlderThan", 28, 1, 2)) {
			ids.add((String) ((Map) row).get("id"));
		}
		return ids;
	}
}
