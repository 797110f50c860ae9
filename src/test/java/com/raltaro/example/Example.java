/*
 * Runs the library end to end against in-memory H2 databases and prints what each part produces.
 * Step 1 loads every .sql resource into the named database that the sqlmap config also uses, and
 * DB_CLOSE_DELAY=-1 keeps it alive for later connections. Step 2 reads T_USER_INFO through the
 * default factory, and step 3 builds a separate Oracle-mode database from the dictionary stub and
 * the user_info script for the Oracle factory. Step 4 puts LimitSqlExecutor into an iBATIS client
 * for paging and counting, and step 5 prints a hash. Steps 2 and 4 depend on the data from step 1,
 * so the order matters.
 */
package com.raltaro.example;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.codehaus.plexus.util.DirectoryScanner;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.execution.SqlExecutor;
import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;
import com.raltaro.codegen.Column;
import com.raltaro.codegen.DefaultDatabaseFactory;
import com.raltaro.codegen.OracleDatabaseFactory;
import com.raltaro.codegen.Table;
import com.raltaro.framework.ibatis.sqlmap.engine.execution.CountResult;
import com.raltaro.framework.ibatis.sqlmap.engine.execution.LimitSqlExecutor;
import com.raltaro.framework.jdbc.sql.SqlRunner;
import com.raltaro.framework.utils.EncryptUtil;
import com.raltaro.framework.utils.ReflectUtil;

/**
 * 示例：在H2内存数据库上使用本库
 */
public class Example {
	/** 与sqlmap/SqlMapConfig.xml中的数据库相同 */
	private static final String URL = "jdbc:h2:mem:raltaro;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		// 1. SqlRunner：运行sql目录下的脚本，每个文件一个事务
		DirectoryScanner fileset = new DirectoryScanner();
		// new File(URI) accepts only file URIs, so the /sql resource must sit unpacked on disk,
		// not inside a jar.
		fileset.setBasedir(new File(Example.class.getResource("/sql").toURI()));
		fileset.setIncludes(new String[] { "*.sql" });
		SqlRunner runner = new SqlRunner();
		runner.setDriver("org.h2.Driver");
		runner.setUrl(URL);
		runner.setUsername("sa");
		runner.setPassword("");
		runner.setEncoding("UTF-8");
		runner.setFileset(fileset);
		// execute opens its own connection from the driver, URL and credentials set above. Step 3
		// instead hands the runner an existing connection.
		runner.execute();
		System.out.println("SqlRunner: " + runner.getSuccessfulStatements() + " of " + runner.getTotalStatements() + " statements ran");

		// 2. DefaultDatabaseFactory：从JDBC元数据读表
		Connection conn = DriverManager.getConnection(URL, "sa", "");
		// This new connection sees step 1's tables because the URL names the same in-memory
		// database, and DB_CLOSE_DELAY=-1 keeps that database alive while no connection is open.
		print("DefaultDatabaseFactory", DefaultDatabaseFactory.getInstance().newTable(conn, null, "PUBLIC", "T_USER_INFO"));
		conn.close();

		// 3. OracleDatabaseFactory：Oracle模式的H2，数据字典由stubs/oracle-dictionary.sql替代
		Connection oracle = DriverManager.getConnection("jdbc:h2:mem:oracle;MODE=Oracle", "sa", "");
		// On the setConnection route, createStatement must come before runStatements and
		// closeStatement after it. The caller keeps the connection and closes it below.
		SqlRunner dictionary = new SqlRunner();
		dictionary.setConnection(oracle);
		dictionary.createStatement();
		dictionary.runStatements(new FileReader("stubs/oracle-dictionary.sql"));
		// The table script is read from the classpath as UTF-8, while the stub above is read from
		// a path relative to the working directory.
		dictionary.runStatements(new InputStreamReader(Example.class.getResourceAsStream("/sql/user_info.sql"), "UTF-8"));
		dictionary.closeStatement();
		// Catalog and schema are both null here, unlike the PUBLIC schema in step 2.
		print("OracleDatabaseFactory", OracleDatabaseFactory.getInstance().newTable(oracle, null, null, "T_USER_INFO"));
		oracle.close();

		// 4. iBATIS：把LimitSqlExecutor交给SqlMapClient
		SqlMapClient client = SqlMapClientBuilder.buildSqlMapClient(Resources.getResourceAsReader("sqlmap/SqlMapConfig.xml"));
		LimitSqlExecutor executor = new LimitSqlExecutor();
		executor.setDialect(new H2Dialect());
		// ReflectUtil writes the delegate's sqlExecutor field, declared on SqlExecutor.class, so
		// this client's statements run through LimitSqlExecutor and its H2 dialect.
		ReflectUtil.setFieldValue(((ExtendedSqlMapClient) client).getDelegate(), "sqlExecutor", SqlExecutor.class, executor);
		// The arguments are parameter 28, skip 1 and max 2. LimitSqlExecutorTest checks that the
		// dialect turns this into "limit 2 offset 1".
		List<?> page = client.queryForList("UserInfo.listOlderThan", 28, 1, 2);
		System.out.println("iBATIS page (skip 1, max 2): " + page);
		// Passing a CountResult as the result object runs the count form of the same statement and
		// fills that object; its TOTAL key holds the row count.
		CountResult<?, ?> count = (CountResult<?, ?>) client.queryForObject("UserInfo.listOlderThan", 28, new CountResult<String, Object>());
		System.out.println("iBATIS count: " + count.get("TOTAL"));
		// Printing the runtime class shows how the DATE column is mapped; LimitSqlExecutorTest
		// expects a Timestamp.
		Object birthday = ((Map<?, ?>) page.get(0)).get("birthday");
		System.out.println("iBATIS DATE column: " + birthday + " (" + birthday.getClass().getName() + ")");

		// 5. EncryptUtil
		System.out.println("EncryptUtil.SHA(\"secret\"): " + EncryptUtil.SHA("secret"));
	}

	/**
	 * Needs at least one primary key, since get(0) throws on an empty list.
	 */
	private static void print(String factory, Table table) {
		System.out.println(factory + ": " + table.getName() + ", des=" + table.getDes() + ", menu=" + table.getMenu()
				+ ", alias=" + table.getAlias() + ", pk=" + table.getPrimaryKeys().get(0).getName());
		for (Column column : table.getColumns()) {
			System.out.println("  " + column.getName() + " " + column.getTypeName() + "(" + column.getLength() + ")"
					+ ", nullable=" + column.isNullable() + ", des=" + column.getDes() + ", unique=" + column.isUnique()
					+ ", sort=" + column.getSort() + ", search=" + column.isSearch() + ", dataType=" + column.getDataType());
		}
	}
}
