/*
 * Base for database dialects: paging is off and the five-argument getLimitString throws, so a
 * subclass that overrides it also gains the three-argument form, while getCountSql and the
 * toString overloads render count queries and inline SQL literals.
 */
package com.raltaro.framework.jdbc.dialect;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 *　数据库方言
 */
public abstract class Dialect
{
	protected DateFormat dft = new SimpleDateFormat("HH:mm:ss");
	
	protected DateFormat dfts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected DateFormat dfd = new SimpleDateFormat("yyyy-MM-dd");

	public boolean supportsLimit()
	{
		return false;
	}

	public boolean supportsLimitOffset()
	{
		return supportsLimit();
	}

	/**
	 * Uses the numbers' own text as the placeholders, so the resulting SQL carries literal values
	 * rather than parameters.
	 */
	public String getLimitString(String sql, int offset, int limit)
	{
		return getLimitString(sql, offset,
				Integer.toString(offset), limit,
				Integer.toString(limit));
	}

	/**
	 * 将sql变成分页sql语句,提供将offset及limit使用占位符
	 * 
	 * 
	 * @param sql  实际SQL语句
	 * @param offset 第一条记录索引
	 * @param offsetPlaceholder 
	 * @param limit 每页记录数
	 * @param limitPlaceholder
	 * @return 包含占位符的分页sql
	 */
	public String getLimitString(
			String sql,
			int offset,
			String offsetPlaceholder,
			int limit,
			String limitPlaceholder)
	{
		throw new UnsupportedOperationException("paged queries not supported");
	}

	/**
	 * Cuts from the last order by to the end, then wraps the rest as an aliased derived table:
	 * "select a from t order by a" gives "select count(*) total from (select a from t) abcdefg".
	 */
	public String getCountSql(String sql)
	{
		String countsql = "select count(*) total from (";

		if (isContains(sql, "order\\s+by"))
		{
			sql = sql.replaceAll("(?is)(.*)order\\s+by.*", "$1");
		}

		countsql += sql.trim() + ") abcdefg";

		return countsql;
	}

	private static boolean isContains(String lineText, String word)
	{
		Pattern pattern = Pattern.compile(word, Pattern.CASE_INSENSITIVE); //忽略大小写
		Matcher matcher = pattern.matcher(lineText);
		return matcher.find();
	}

	/**
	 * Embedded quotes are doubled, so it's becomes 'it''s'; booleans become '1' or '0'; any type
	 * not listed here throws.
	 */
	public String toString(Object value)
	{
		if (null == value)
		{
			return "NULL";
		}
		else if (value instanceof String)
		{
			return "'" + StringUtils.replace(value.toString(), "'", "''") + "'";
		}
		else if (value instanceof Number)
		{
			return value.toString();
		}
		else if (value instanceof Boolean)
		{
			return "'" + (((Boolean) value).booleanValue() ? "1" : "0") + "'";
		}
		else if (value instanceof java.util.Date)
		{
			return toString((java.util.Date) value);
		}
		else
		{
			throw new RuntimeException("not support type : " + value.getClass());
		}
	}

	/**
	 * Time and Timestamp extend java.util.Date, so they are tested before the DATE fallback; a
	 * Time is given the epoch date to form a TIMESTAMP literal.
	 */
	protected String toString(java.util.Date date)
	{
		if (date instanceof java.sql.Time)
		{
			return "TIMESTAMP '1970-01-01 " + this.dft.format(date) + "'";
		}
		else if (date instanceof java.sql.Timestamp)
		{
			return "TIMESTAMP '" + this.dfts.format(date) + "'";
		}
		else
		{
			return "DATE '" + this.dfd.format(date) + "'";
		}
	}
}
