/*
 * Drives SqlRunner through scripts written into a temporary folder and run against named in-memory
 * H2 databases, then reads table T back over a fresh connection to see what took effect. The
 * runner helper builds a runner over every .sql file in the folder in case-insensitive name order,
 * and execute adds the database type that selects the delimiter rules. Each test uses its own
 * database name with DB_CLOSE_DELAY=-1, so the data outlives the runner's connection and no test
 * sees another's tables. The cases cover comments, shortcut checks, per-file rollback, MySQL
 * delimiter lines, SQL Server GO, repeated runs and driver properties.
 */
package com.raltaro.framework.jdbc.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.codehaus.plexus.util.DirectoryScanner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqlRunnerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void executeRunsEachStatementOnceAmongComments() throws Exception {
		write("1.sql", "/* one-line comment */\n"
				+ "CREATE TABLE T (\n"
				+ "\tID INT\n"
				+ ");\n"
				+ "/*\n"
				+ " INSERT INTO T VALUES (9);\n"
				+ "*/\n"
				+ "INSERT INTO T /* inline */\n"
				+ "VALUES (1);\n"
				+ "INSERT INTO T VALUES (2);\n");
		SqlRunner runner = execute("jdbc:h2:mem:runner_comments;DB_CLOSE_DELAY=-1", null);
		// The INSERT of 9 inside the block comment is skipped, and the inline comment does not
		// split its statement.
		assertEquals(Arrays.asList(1, 2), ids("jdbc:h2:mem:runner_comments"));
		// The three statements are the CREATE and two INSERTs; comment blocks are not counted.
		assertEquals(3, runner.getTotalStatements());
		assertEquals(3, runner.getSuccessfulStatements());
	}

	@Test
	public void shortcutThatAnswersTrueStopsTheFile() throws Exception {
		write("1.sql", "CREATE TABLE T (ID INT);\n"
				+ "/*${select count(*) = 1 from T}*/\n"
				+ "INSERT INTO T VALUES (1);\n"
				+ "/*${select count(*) = 1 from T}*/\n"
				+ "INSERT INTO T VALUES (2);\n");
		// The first check runs while T is empty and answers false, so the insert of 1 runs. The
		// second check answers true and ends the file before the insert of 2. That leaves two
		// counted statements, since the checks themselves are not counted.
		SqlRunner runner = execute("jdbc:h2:mem:runner_shortcut;DB_CLOSE_DELAY=-1", null);
		assertEquals(Arrays.asList(1), ids("jdbc:h2:mem:runner_shortcut"));
		assertEquals(2, runner.getTotalStatements());
	}

	@Test
	public void failingStatementRollsBackItsFile() throws Exception {
		write("a.sql", "CREATE TABLE T (ID INT);\nINSERT INTO T VALUES (1);\n");
		// Files run in name order, so a runs before b. In b, the first insert succeeds but the
		// insert into MISSING fails, so all of b is rolled back while a stays committed, which
		// leaves only 1.
		write("b.sql", "INSERT INTO T VALUES (2);\nINSERT INTO MISSING VALUES (3);\n");
		try {
			execute("jdbc:h2:mem:runner_fail;DB_CLOSE_DELAY=-1", null);
			fail();
		} catch (RuntimeException e) {
			assertEquals(Arrays.asList(1), ids("jdbc:h2:mem:runner_fail"));
		}
	}

	@Test
	public void mysqlDelimiterLinesChangeTheDelimiter() throws Exception {
		write("1.sql", "CREATE TABLE T (ID INT);\n"
				+ "delimiter //\n"
				+ "INSERT INTO T VALUES (1);\n"
				+ "INSERT INTO T VALUES (2)//\n"
				+ "delimiter ;\n"
				+ "INSERT INTO T VALUES (3);\n");
		// With MYSQL, "delimiter //" makes the semicolon after VALUES (1) plain text, so the
		// inserts of 1 and 2 go as one statement ending at //. "delimiter ;" restores the default,
		// which gives three statements in all.
		SqlRunner runner = execute("jdbc:h2:mem:runner_mysql;DB_CLOSE_DELAY=-1", SqlRunner.MYSQL);
		assertEquals(Arrays.asList(1, 2, 3), ids("jdbc:h2:mem:runner_mysql"));
		assertEquals(3, runner.getTotalStatements());

		// parseDbType maps a driver class name to a database type and returns null for a driver it
		// does not recognize, such as H2's.
		assertEquals(SqlRunner.ORACLE, SqlRunner.parseDbType("oracle.jdbc.driver.OracleDriver"));
		assertEquals(SqlRunner.MYSQL, SqlRunner.parseDbType("com.mysql.jdbc.Driver"));
		assertEquals(SqlRunner.SQLSERVER, SqlRunner.parseDbType("com.microsoft.sqlserver.jdbc.SQLServerDriver"));
		assertNull(SqlRunner.parseDbType("org.h2.Driver"));
	}

	@Test
	public void sqlServerGoEndsOnlyAWholeWord() throws Exception {
		// GO on its own line ends a statement, but the GO at the end of CARGO does not. The
		// trailing lower-case go after a space also ends the last insert, so T is created empty
		// from CARGO and then gets 1.
		write("1.sql", "CREATE TABLE CARGO (ID INT)\nGO\nCREATE TABLE T AS SELECT ID FROM CARGO\nGO\n"
				+ "INSERT INTO T VALUES (1) go\n");
		execute("jdbc:h2:mem:runner_sqlserver;DB_CLOSE_DELAY=-1", SqlRunner.SQLSERVER);
		assertEquals(Arrays.asList(1), ids("jdbc:h2:mem:runner_sqlserver"));
	}

	@Test
	public void runnerRunsAgainAndReportsItsOwnDriverFailure() throws Exception {
		write("1.sql", "CREATE TABLE IF NOT EXISTS T (ID INT);\nINSERT INTO T VALUES (1);\n");
		SqlRunner runner = runner("jdbc:h2:mem:runner_again;DB_CLOSE_DELAY=-1");
		// Running twice adds the row twice, so the first run does not stop a second one, and IF
		// NOT EXISTS keeps the CREATE from failing.
		runner.execute();
		runner.execute();
		assertEquals(Arrays.asList(1, 1), ids("jdbc:h2:mem:runner_again"));

		// An unknown driver class fails with a RuntimeException that names the class.
		runner.setDriver("no.such.Driver");
		try {
			runner.execute();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Driver class not found: no.such.Driver", e.getMessage());
		}
	}

	@Test
	public void driverPropertiesAreParsed() {
		SqlRunner runner = new SqlRunner();
		// Pairs are key=value, separated by commas, and the space after a comma is ignored.
		runner.setDriverProperties("a=1, b=2");
		Properties expected = new Properties();
		expected.setProperty("a", "1");
		expected.setProperty("b", "2");
		assertEquals(expected, runner.getDriverProperties());

		// The setter accepts a pair without =, and it is rejected only when getDriverProperties
		// parses it.
		runner.setDriverProperties("a=1, b");
		try {
			runner.getDriverProperties();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid JDBC Driver properties: a=1, b", e.getMessage());
		}
	}

	private void write(String name, String sql) throws Exception {
		Writer writer = new FileWriter(new File(folder.getRoot(), name));
		writer.write(sql);
		writer.close();
	}

	private SqlRunner execute(String url, String dbType) {
		SqlRunner runner = runner(url);
		// Most tests pass a null type, which still splits statements on semicolons.
		runner.setDbType(dbType);
		runner.execute();
		return runner;
	}

	private SqlRunner runner(String url) {
		DirectoryScanner fileset = new DirectoryScanner();
		fileset.setBasedir(folder.getRoot());
		fileset.setIncludes(new String[] { "*.sql" });
		// Case-insensitive name order makes a.sql run before b.sql, which the rollback test
		// depends on.
		fileset.setFilenameComparator(String.CASE_INSENSITIVE_ORDER);
		SqlRunner runner = new SqlRunner();
		runner.setDriver("org.h2.Driver");
		runner.setUrl(url);
		runner.setUsername("sa");
		runner.setPassword("");
		runner.setFileset(fileset);
		return runner;
	}

	private List<Integer> ids(String url) throws Exception {
		// A fresh connection to the same database name sees what the runner committed, because
		// DB_CLOSE_DELAY=-1 kept that database alive.
		Connection conn = DriverManager.getConnection(url, "sa", "");
		try {
			List<Integer> ids = new ArrayList<Integer>();
			ResultSet rs = conn.createStatement().executeQuery("SELECT ID FROM T ORDER BY ID");
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
			return ids;
		} finally {
			conn.close();
		}
	}
}
