/*
 * Pages H2 queries by appending the limit and offset placeholders to the query. The numeric offset
 * and limit arguments are not used.
 */
package com.raltaro.example;

import com.raltaro.framework.jdbc.dialect.Dialect;

/**
 * H2的分页方言：调用方为自己的数据库写的Dialect
 */
public class H2Dialect extends Dialect {

	public boolean supportsLimit() {
		return true;
	}

	public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
		// The placeholders are inserted as given: with "2" and "1" the query ends in "limit 2
		// offset 1", as LimitSqlExecutorTest records.
		return sql + " limit " + limitPlaceholder + " offset " + offsetPlaceholder;
	}
}
