/*
 * Opens an H2 database through DriverManager and runs each given script file, in argument order,
 * through one SqlRunner statement, so a test starts from a known schema. The connection is
 * returned open, and the caller must close it.
 */
package com.raltaro;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;

import com.raltaro.framework.jdbc.sql.SqlRunner;

/**
 * 测试用的H2内存数据库
 */
public class TestDatabase {
	public static final String USER_INFO = "src/test/resources/sql/user_info.sql";

	/**
	 * This path is relative to the working directory, like USER_INFO, so these tests must run from
	 * the project root.
	 */
	public static final String ORACLE_DICTIONARY = "stubs/oracle-dictionary.sql";

	/**
	 * 打开数据库，并用SqlRunner运行脚本
	 */
	public static Connection open(String url, String... scripts) throws Exception {
		Connection conn = DriverManager.getConnection(url, "sa", "");
		SqlRunner runner = new SqlRunner();
		runner.setConnection(conn);
		runner.createStatement();
		for (String script : scripts) {
			Reader reader = new FileReader(script);
			try {
				runner.runStatements(reader);
			} finally {
				reader.close();
			}
		}
		runner.closeStatement();
		return conn;
	}
}
