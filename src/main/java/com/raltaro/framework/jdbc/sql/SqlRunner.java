/*
 * Runs SQL script files over JDBC: execute scans the fileset, opens one statement on a supplied
 * connection or on one created with auto-commit off, and passes each file through runTransaction
 * and runStatements, committing after each file and rolling back and rethrowing on the first
 * failure. runStatements reads line by line, strips block comments through getSql while commentNum
 * carries comment depth across lines, gathers text until containsSqlEnd sees the delimiter, and
 * hands each statement to execSQL, which trims leftover delimiters and keeps the counters. The
 * delimiter follows dbType, which is guessed from the driver class name when not set; Oracle
 * blocks switch it to a slash for one statement, and MySQL scripts can change it with a delimiter
 * line.
 */
package com.raltaro.framework.jdbc.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.codehaus.plexus.util.DirectoryScanner;

public class SqlRunner
{
	private static Logger LOG = Logger.getLogger(SqlRunner.class);

	/**
	 * Type names that parseDbType looks for inside the driver class name; they pick the delimiter
	 * and the database-specific parsing.
	 */
	public final static String ORACLE = "oracle";

	public final static String MYSQL = "mysql";

	public final static String SQLSERVER = "sqlserver";

	/**
	 * 用户名
	 */
	private String username;

	/**
	 * 口令
	 */
	private String password;

	/**
	 * 
	 * "user=x1, password=y1, autocommit=true"
	 *  分别的值为 x1 , y1
	 */
	private String driverProperties;

	/**
	 * 目录扫描器
	 */
	private DirectoryScanner fileset;

	/**
	 * 数据库类型
	 */
	private String dbType;

	/**
	 * 数据库连接URL
	 */
	private String url;

	/**
	 * Fully qualified driver class, loaded reflectively when no connection was set, and also used
	 * to infer dbType.
	 */
	private String driver;

	/**
	 * 行标识
	 */
	private String delimiter = ";";

	/**
	 * 编码 UTF8，GBK ...默认编码
	 */
	private String encoding = null;

	/**
	 * 成功收行语句
	 */
	private int successfulStatements = 0;

	/**
	 * 总共运行的语句
	 */
	private int totalStatements = 0;

	/**
	 * 数据库连接
	 */
	private Connection connection = null;

	/**
	 * 数据库命令
	 */
	private Statement statement = null;

	/**
	 * A connection given here is used instead of creating one, but execute still closes it and
	 * clears the field when it finishes.
	 */
	public void setConnection(Connection conn)
	{
		this.connection = conn;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Only takes effect for a dbType that parseDelimiter does not recognise, because runStatements
	 * calls parseDelimiter first and overwrites it for oracle, mysql and sqlserver.
	 */
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	/**
	 * Counters reset on each run, and an empty or missing fileset returns before any connection is
	 * opened. Each file is committed on its own, so a failure rolls back only work since the last
	 * commit, that is, the file in progress.
	 */
	public void execute()
	{
		long startTimeMillis = System.currentTimeMillis();
		String[] includedFiles = null;
		try
		{
			this.successfulStatements = 0;
			this.totalStatements = 0;
			// Must come before parsing, since parseDelimiter and the Oracle and MySQL branches in
			// runStatements read dbType.
			parseDbType();

			/* 扫描文件 */
			if (this.fileset != null)
			{
				this.fileset.scan();
				includedFiles = this.fileset.getIncludedFiles();
			}
			else
			{
				includedFiles = new String[0];
			}

			if (includedFiles.length == 0)
			{
				return;
			}

			try
			{
				createStatement(); //TODO 每次都创建事务吗？

				for (int j = 0; j < includedFiles.length; ++j)
				{
					File srcFile = new File(this.fileset.getBasedir(), includedFiles[j]);
					runTransaction(srcFile);

					LOG.info("Commiting this transactions");
					this.connection.commit();
				}
			}
			catch (Exception e)
			{
				LOG.error(e.getMessage());
				LOG.error("Rollback this transactions");
				rollback();

				throw new RuntimeException(e.getMessage(), e);
			}
			finally
			{
				// Runs on success and failure alike, so a later execute creates a new connection
				// unless setConnection is called again.
				close();
			}

			if (this.totalStatements != this.successfulStatements)
			{
				LOG.error("Some SQL statements failed to execute");
			}
		}
		finally
		{
			long endTimeMillis = System.currentTimeMillis();
			if (LOG.isInfoEnabled())
			{
				LOG.info("------------------------------------------------------------------------");
				// Integer division of milliseconds, so a run shorter than one second reports zero.
				LOG.info("Total time: " + (endTimeMillis - startTimeMillis) / 1000 + " seconds.");
				LOG.info("Files: " + (includedFiles == null ? 0 : includedFiles.length));
				LOG.info("Statements: " + getTotalStatements() + " , "
						+ "Successes: " + getSuccessfulStatements() + " , "
						+ "Errors: " + (getTotalStatements() - getSuccessfulStatements()));
				LOG.info("------------------------------------------------------------------------");
			}
		}
	}

	/**
	 * Depth of open block comments, kept across lines so every line of a multi-line comment is
	 * dropped; reset at the start of each script.
	 */
	int commentNum = 0;
	/**
	 * Returned by containsSqlEnd when the line does not end with the delimiter; a match returns 1.
	 */
	public static final int NO_END=-1;
	/**
	 * 执行语句
	 * @param reader
	 * @throws SQLException
	 * @throws IOException
	 */
	public void runStatements(Reader reader) throws SQLException, IOException
	{
		// Lines are trimmed and joined with a leading space, with a newline after each line that
		// does not end a statement. With ';', the lines "insert into t" and "values (1);" build "
		// insert into t\n values (1);", and the delimiter's length is cut before execSQL.
		String line;
		int lineNum = 0;
		StringBuffer sql = new StringBuffer();
		BufferedReader in = new BufferedReader(reader);
		parseDelimiter();
		// Kept so the temporary slash used for an Oracle block can be reset once that block has
		// run.
		String delimiterTemp = delimiter;
		boolean comment = false;
		commentNum = 0; //遇到多少个注释符号
		while ((line = in.readLine()) != null)
		{
			lineNum++;
			line = line.trim();

			if (line != null && line.startsWith("/*${") && line.endsWith("}*/"))
			{
				if(isShortCut(line))
				{
					LOG.info("------------------\u74ba\u5ba0\u7e43\u93c2\u56e6\u6b22\u6d63\u6b0e\u7b05\u95ae\u3125\u578e------------------");
					return;
				}
			}
			
			line = getSql(line);

			if (line.length() == 0){
				continue;
			}

			// Only the last character becomes the delimiter, so "delimiter //" sets "/"; the line
			// itself is not added to any statement.
			if (MYSQL.equals(dbType) && startsWithIgnoreCase(line, "delimiter "))
			{
				delimiter = line.substring(line.length() - 1);
			}
			else
			{
				sql.append(" ").append(line);

				//加换行符号
				if (containsSqlEnd(line, delimiter) == NO_END)
				{
					sql.append("\n");
				}
				
				// PL/SQL units contain semicolons, so a line with CREATE OR REPLACE, CREATE
				// SEQUENCE or a leading DECLARE switches the delimiter to a slash until that
				// statement ends.
				if(ORACLE.equals(dbType) && (line.toUpperCase(Locale.ENGLISH).indexOf("CREATE OR REPLACE")!=-1
						|| line.toUpperCase(Locale.ENGLISH).trim().startsWith("DECLARE")
						|| line.toUpperCase(Locale.ENGLISH).trim().indexOf("CREATE SEQUENCE")!=-1
						))
				{
					delimiter="/";
				}
				
				// A line holding only the delimiter also ends a statement; for an Oracle block the
				// trailing slash is the part cut from the buffer.
				if (containsSqlEnd(line, delimiter) > 0 || line.trim().equalsIgnoreCase(delimiter))
				{
					execSQL(sql.substring(0, sql.length() - delimiter.length()), lineNum);
					if (ORACLE.equals(dbType))
					{
						delimiter = delimiterTemp;//恢复
					}
					sql.setLength(0);
				}
			}
		}

		// Text left without a final delimiter at end of input still runs as a last statement.
		if (sql.toString().equals("") == false)
		{
			execSQL(sql.toString(), lineNum);
		}
	}
	
	private boolean isShortCut(String line) throws SQLException {
		// Takes the text between the four-character opener and the three-character closer as the
		// query.
		String sql=line.substring(4, line.length()-3);
		ResultSet rs=statement.executeQuery(sql);
		if(rs.next()){
			return rs.getBoolean(1);
		}
		return true;
	}


	//TODO 处理注释
	private String getSql(String line)
	{
		if (line.length() == 0)
		{
			return line;
		}
		//同时处理多个注释信息
		if (line.contains("/*") == true && line.contains("*/") == true)
		{			
			//BBB/*AAAA*/CCC 或  *//*BBB/*AAAA*/CCC
			if (line.indexOf("/*") < line.indexOf("*/"))
			{
				if (commentNum == 0)
				{
					commentNum++;
					//将注释之前的返回
					return line.substring(0, line.indexOf("/*"))
									+ getSql(line.substring(line.indexOf("/*")
											+ "/*".length()));

				}
				commentNum++;
				return getSql(line.substring(line.indexOf("/*")
						+ "/*".length()));

			}
			//AAAA*/BBBB/*CCC
			else
			{
				//前面没有告诉注释却出现了*/
				if (commentNum == 0)
				{
					// A closer with no comment open counts as malformed input and stops the
					// script.
					throw new RuntimeException("\u7459\uff46\u703d\u95bf\u6b12\ue1e4: \u9359\ue045\u6e41\u5a09\u3129\u5674\u7f01\u64b4\u6f6b\u93cd\u56ea\u7611,\u5a0c\u2103\u6e41\u5a09\u3129\u5674\u5bee?\u6fee\u5b2b\u7223\u7487?");
				}
				commentNum--;
				//将注释之后的继续处理
				return getSql(line.substring(line.indexOf("*/")
						+ "*/".length()));

			}

		}
		
		if (line.contains("/*") == true)
		{			
			if (commentNum == 0)
			{
				commentNum++;
				//将注释之前的返回
				return line.substring(0, line.indexOf("/*"))
								+ getSql(line.substring(line.indexOf("/*") + "/*".length()));

			}
				
			commentNum++;
			return getSql(line.substring(line.indexOf("/*")
					+ "/*".length()));

		}
		if (line.contains("*/") == true)
		{			
			//前面没有告诉注释却出现了*/
			if (commentNum == 0)
			{
				throw new RuntimeException("\u7459\uff46\u703d\u95bf\u6b12\ue1e4: \u9359\ue045\u6e41\u5a09\u3129\u5674\u7f01\u64b4\u6f6b\u93cd\u56ea\u7611,\u5a0c\u2103\u6e41\u5a09\u3129\u5674\u5bee?\u6fee\u5b2b\u7223\u7487?");
			}
			commentNum--;
			//将注释之后的继续处理
			return getSql(line.substring(line.indexOf("*/")
					+ "*/".length()));
		}

		// Reached only once no markers remain; inside an open comment the line becomes empty, and
		// runStatements skips it.
		if (commentNum == 0)
		{
			return line;
		}
		else
		{
			return "";
		}
	}

	/**
	 * execSQL
	 * 
	 * @param sql
	 * @throws SQLException
	 */
	private void execSQL(String sql, int lineNum) throws SQLException
	{
		// Strips delimiters, Oracle slashes and newlines from both ends in loops, because a
		// statement can carry several: with ';', ";;select 1;" becomes "select 1".
		sql = sql.trim();
		if("".equals(sql)) {
			return;
		}
		if (sql.equalsIgnoreCase(this.delimiter) || sql.equalsIgnoreCase(this.delimiter + "\n"))
		{
			return;
		}
		
		if(ORACLE.equals(dbType)) {
			if (sql.equals("/") || sql.equals("/\n"))
			{
				return;
			}
		}

		while (startsWithIgnoreCase(sql, this.delimiter)){
			sql = sql.substring(this.delimiter.length());
			sql = sql.trim();
		}
		
		// containsSqlEnd rather than a plain suffix test keeps a word delimiter such as GO from
		// being cut off the end of a name like ALGO.
		while (containsSqlEnd(sql, this.delimiter) > 0){
			sql = sql.substring(0, sql.length() - this.delimiter.length());
			sql = sql.trim();
		}
		
		if(ORACLE.equals(dbType)) {
			while (startsWithIgnoreCase(sql, "/")){
				sql = sql.substring("/".length());
				sql = sql.trim();
			}
			while (endsWithIgnoreCase(sql, "/")){
				sql = sql.substring(0, sql.length() - "/".length());
				sql = sql.trim();
			}
		}
		while (startsWithIgnoreCase(sql, "\n")){
			sql = sql.substring("\n".length());
			sql = sql.trim();
		}
		while (endsWithIgnoreCase(sql, "\n")){
			sql = sql.substring(0, sql.length() - "\n".length());
			sql = sql.trim();
		}

		try
		{
			// Counted before executing, so a failing statement adds to the total but not to the
			// successes.
			this.totalStatements++;
			LOG.debug("SQL: " + sql);

			int updateCountTotal = 0;
			// Adds the update count when the current result is not a result set, then moves on
			// with getMoreResults and loops only while the next result is a result set.
			boolean ret = this.statement.execute(sql);
			do
			{
				if (!ret)
				{
					int updateCount = this.statement.getUpdateCount();
					if (updateCount != -1)
					{
						updateCountTotal += updateCount;
					}
				}
				ret = this.statement.getMoreResults();
			}
			while (ret);

			LOG.debug(updateCountTotal + " rows affected");

			// Warnings are logged and cleared after each statement, so each statement's log shows
			// only its own warnings.
			SQLWarning warning = this.connection.getWarnings();
			while (warning != null)
			{
				LOG.debug(warning + " sql warning");
				warning = warning.getNextWarning();
			}
			this.connection.clearWarnings();
			this.successfulStatements++;
		}
		catch (SQLException e)
		{
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			e.printStackTrace(pWriter);

			// Reports the script line where the statement ended, along with the SQL and the stack
			// trace, then rethrows so execute rolls back.
			LOG.error("Failed to execute at line " + lineNum + " : " + e.getMessage() + "\n" + sql + "\n" + sWriter.toString());
			throw e;
		}
	}

	/**
	 * createConnection
	 * 
	 * @return
	 * @throws RuntimeException
	 * @throws SQLException
	 */
	private Connection createConnection() throws RuntimeException, SQLException
	{

		// Calls Driver.connect on a reflectively created driver instead of going through
		// DriverManager; entries from driverProperties are added last, so they replace user and
		// password if they repeat those keys.
		LOG.debug("connecting to " + getUrl());
		Properties info = new Properties();
		info.put("user", getUsername());
		info.put("password", getPassword());
		info.putAll(getDriverProperties());

		Driver driverInstance = null;
		try
		{
			Class dc = Class.forName(getDriver());
			driverInstance = (Driver) dc.newInstance();
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("Driver class not found: " + getDriver(), e);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failure loading driver: " + getDriver(), e);
		}

		Connection conn = driverInstance.connect(getUrl(), info);

		if (conn == null)
		{
			// Driver.connect returns null when the driver does not accept the URL, and that case
			// is raised as an SQLException here.
			throw new SQLException("No suitable Driver for " + getUrl());
		}
		// Auto-commit is off so that execute controls the per-file commit and rollback.
		conn.setAutoCommit(false);

		return conn;
	}

	/**
	 * createStatement
	 * 
	 * @throws SQLException
	 */
	public void createStatement() throws SQLException
	{
		try
		{
			if (this.connection == null)
			{
				this.connection = createConnection();
			}
		}
		catch (SQLException e)
		{
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			e.printStackTrace(pWriter);
			LOG.error("Error on get database connection " + e.getMessage() + "\n" + sWriter.toString());

			throw new RuntimeException(e.getMessage(), e);
		}

		// Escape processing lets the driver translate JDBC escape syntax that appears in script
		// statements.
		this.statement = this.connection.createStatement();
		this.statement.setEscapeProcessing(true);
	}

	/**
	 * 关闭命令
	 * 
	 * @throws SQLException
	 */
	public void closeStatement() throws SQLException
	{
		if (this.statement != null)
		{
			this.statement.close();
		}
	}

	/**
	 * close
	 */
	private void close()
	{
		try
		{
			closeStatement();
			if (this.connection != null)
			{
				this.connection.close();
				this.connection = null;
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 回滚
	 */
	private void rollback()
	{
		try
		{
			if (this.connection != null)
			{
				this.connection.rollback();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解释数据库类型
	 */
	private void parseDbType()
	{
		// An explicitly set dbType takes precedence over the guess from the driver name.
		if (this.dbType == null)
		{
			this.dbType = parseDbType(this.driver);
		}
	}

	public static String parseDbType(String driver)
	{
		// Tests are substring matches in a fixed order, so a name containing oracle is treated as
		// oracle even if it also contains mysql; null or unknown names give null, which leaves the
		// delimiter as configured.
		if (driver != null)
		{
			if (driver.indexOf(ORACLE) != -1)//TODO 使用包含方式, 还是使用非英文单词方式来确定
			{
				return ORACLE;
			}
			else if (driver.indexOf(MYSQL) != -1)
			{
				return MYSQL;
			}
			else if (driver.indexOf(SQLSERVER) != -1)
			{
				return SQLSERVER;
			}
		}
		return null;
	}

	/**
	 * parseDelimiter
	 */
	public void parseDelimiter()
	{
		if (ORACLE.equals(this.dbType))
		{
			this.delimiter = ";";//TODO 不同数据库区分不同问题
		}
		else if (MYSQL.equals(this.dbType))
		{
			this.delimiter = ";";
		}
		else if (SQLSERVER.equals(this.dbType))
		{
			// SQL Server scripts are split on GO, and containsSqlEnd requires it to stand as a
			// whole word.
			this.delimiter = "GO";
		}
	}

	/**
	 * isEmpty
	 * 
	 * @param s
	 * @return
	 */
	private boolean isEmpty(String s)
	{
		return (s == null || s.trim().length() == 0);
	}

	/**
	 * getDriverProperties
	 * 
	 * @return
	 * @throws RuntimeException
	 */
	protected Properties getDriverProperties() throws RuntimeException
	{
		Properties properties = new Properties();
		if (!isEmpty(this.driverProperties))
		{
			// Parses "k1=v1, k2=v2": entries are split on commas and trimmed at the ends, and each
			// must split on '=' into exactly two parts, so "a=b=c" or "a" throws; spaces around
			// '=' stay in the key and value.
			String[] tokens = this.driverProperties.split(",");
			for (int i = 0; i < tokens.length; ++i)
			{
				String[] keyValueTokens = tokens[i].trim().split("=");
				if (keyValueTokens.length != 2)
				{
					throw new RuntimeException("Invalid JDBC Driver properties: " + this.driverProperties);
				}
				else
				{
					properties.setProperty(keyValueTokens[0], keyValueTokens[1]);
				}
			}
		}
		return properties;
	}

	/**
	 * runTransaction
	 * 
	 * @param tSrcFile
	 * @throws IOException
	 * @throws SQLException
	 */
	public void runTransaction(File tSrcFile) throws IOException, SQLException
	{
		if (tSrcFile != null)
		{
			if (LOG.isInfoEnabled())
			{
				LOG.info(tSrcFile.getAbsolutePath());
			}

			Reader reader = null;
			if (this.encoding == null)
			{
				// Without an encoding the platform default charset is used.
				reader = new InputStreamReader(new FileInputStream(tSrcFile));
			}
			else
			{
				reader = new InputStreamReader(new FileInputStream(tSrcFile), encoding);
			}

			try
			{
				runStatements(reader);
			}
			finally
			{
				// Closed even when a statement fails, before the exception reaches execute.
				reader.close();
			}
		}
	}

	/**
	 * getUsername
	 * 
	 * @return String
	 */
	public String getUsername()
	{
		return this.username;
	}

	/**
	 * setUsername
	 * 
	 * @param username
	 */
	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getDriver()
	{
		return driver;
	}

	public void setDriver(String driver)
	{
		this.driver = driver;
	}

	public void setFileset(DirectoryScanner fileset)
	{
		this.fileset = fileset;
	}

	public int getSuccessfulStatements()
	{
		return successfulStatements;
	}

	public int getTotalStatements()
	{
		return totalStatements;
	}

	public void setDriverProperties(String driverProperties)
	{
		this.driverProperties = driverProperties;
	}

	public String getDbType()
	{
		return dbType;
	}

	public void setDbType(String dbType)
	{
		this.dbType = dbType;
	}
	/**
	 * True only when every character is a letter, so GO counts as a word delimiter while ';' and
	 * '/' do not; an empty string returns true.
	 */
	private static boolean isAlpha(String str) {
		if (str == null) {
			return false;
		}
		int sz = str.length();
		for (int i = 0; i < sz; i++) {
			if (Character.isLetter(str.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 
	 * 判断是否以分隔符结尾
	 * @param line
	 * @return
	 */
	public static int containsSqlEnd(String line,String delimiter)
	{
		// Returns 1 when line ends with delimiter, ignoring case, except that a letter-only
		// delimiter must not follow an identifier character: "select 1 GO" ends, "ALGO" does not.
		if(line == null || line.length() == 0)
		{
			return NO_END;
		}
		
		//单词作分隔符(如GO)时，须是整个单词，CARGO不算结尾
		if(endsWithIgnoreCase(line, delimiter) && !(isAlpha(delimiter) && line.length() > delimiter.length()
				&& Character.isJavaIdentifierPart(line.charAt(line.length() - delimiter.length() - 1))))
		{
			return 1;
		}
		else
		{
			return NO_END;
		}
	}
	
	/**
	 * Checks whether a character is an upper- or lower-case letter.
	 *
	 * @param c  the character to check
	 * @return true if the character is an upper- or lower-case letter
	 */
	private static boolean isAlpha(char c) {
		return Character.isUpperCase(c) || Character.isLowerCase(c);
	}
    
	private static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        // Two nulls match and a single null does not; a prefix longer than str is false before
        // regionMatches runs.
        if(str != null && prefix != null) {
            if(prefix.length() > str.length()) {
                return false;
            } else {
                return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
            }
        } else {
            return str == null && prefix == null;
        }
    }
	
	public static boolean startsWithIgnoreCase(String str, String prefix) {
        return startsWith(str, prefix, true);
    }
	
	public static boolean endsWithIgnoreCase(String str, String suffix) {
        return endsWith(str, suffix, true);
    }
	
	private static boolean endsWith(String str, String suffix, boolean ignoreCase) {
        // Compares the last suffix.length() characters, so "abcGO" against "go" starts at index 3;
        // null handling matches startsWith.
        if(str != null && suffix != null) {
            if(suffix.length() > str.length()) {
                return false;
            } else {
                int strOffset = str.length() - suffix.length();
                return str.regionMatches(ignoreCase, strOffset, suffix, 0, suffix.length());
            }
        } else {
            return str == null && suffix == null;
        }
    }
	
}
