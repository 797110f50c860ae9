/*
 * Extends the iBATIS SQL executor so that a pluggable Dialect rewrites SQL before the parent runs
 * it. When the callback's result object is a CountResult, the query becomes a count query. The
 * result map is swapped for one producing CountResult during that query and restored afterwards.
 * Otherwise, when limiting applies and a skip or max is requested, paging is moved into the SQL.
 * Each executed statement is logged at debug level with its parameters filled in.
 */
package com.raltaro.framework.ibatis.sqlmap.engine.execution;

import com.ibatis.sqlmap.engine.execution.SqlExecutor;
import com.ibatis.sqlmap.engine.mapping.result.AutoResultMap;
import com.ibatis.sqlmap.engine.mapping.result.ResultMap;
import com.ibatis.sqlmap.engine.mapping.statement.RowHandlerCallback;
import com.ibatis.sqlmap.engine.scope.StatementScope;
import com.raltaro.framework.jdbc.dialect.Dialect;
import com.raltaro.framework.utils.ReflectUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LimitSqlExecutor extends SqlExecutor {
	/**
	 * 数据库方言
	 */
	private Dialect dialect;
	
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * 是否使用db方言Limit方法执行分页，业务不需要分页查询时，把该变量设成false
	 */
	private boolean enableLimit = true;

	/**
	 * 返回当前所设置的数据库方言
	 * @return
	 */
	public Dialect getDialect() {
		return dialect;
	}

	/**
	 * 设置自定义数据库方言
	 * @param dialect
	 */
	public void setDialect(Dialect dialect) {
		if (dialect != null) {
			// Echoes the chosen dialect class to standard output, only when one is actually set.
			System.out.println("[iBATIS] set ibatis LimitSqlExecutor.dialect = " + dialect.getClass().getName());
		}
		this.dialect = dialect;
	}

	public boolean isEnableLimit() {
		return enableLimit;
	}

	public void setEnableLimit(boolean enableLimit) {
		this.enableLimit = enableLimit;
	}
	
	
	/**
	 * 改写executeUpdate
	 */
	public int executeUpdate(StatementScope statementScope, Connection conn, String sql, Object[] parameters) throws SQLException
	 {
		 printSql(sql,parameters);
		 
		 //调用父类
		 return super.executeUpdate(statementScope, conn, sql, parameters);
	 }
	
	/**
	 * 改写 executeQuery
	 */
	public void executeQuery(StatementScope statementScope, Connection conn, String sql,
			final Object[] parameters, int skipResults, int maxResults, RowHandlerCallback callback) throws SQLException{
		
		try{//查看是否是统计查询
			// Reads the callback's private resultObject field by reflection; any non-SQL exception
			// from this block is rewrapped as SQLException below.
			Object resultObject = ReflectUtil.getFildValue(callback, "resultObject");
			
			if(resultObject!=null&&resultObject instanceof CountResult){//是统计查询
                sql=dialect.getCountSql(sql);
                ResultMap resultMap = statementScope.getResultMap();
                
                boolean isAutoResultMap = resultMap!=null && AutoResultMap.class.isAssignableFrom(resultMap.getClass());
                
                try{//改变resultMap;//
                	// An existing automatic map is used as is; otherwise an AutoResultMap built
                	// from the delegate and yielding CountResult replaces the map in both the
                	// scope and the callback's private field.
                	if (!isAutoResultMap) {
	                    AutoResultMap autoResultMap = new AutoResultMap(resultMap.getDelegate(), false);
	                    autoResultMap.setResultClass(CountResult.class);
	                	
	                    statementScope.setResultMap(autoResultMap);
	                    ReflectUtil.setFieldValue(callback, "resultMap", ResultMap.class, autoResultMap);
                	}
                	
                    //-----执行查询-----
                    printSql(sql,parameters);//输出sql
        			// The count runs with no skip or max, so the caller's paging never reaches it.
        			super.executeQuery(statementScope, conn, sql, parameters, NO_SKIPPED_RESULTS, NO_MAXIMUM_RESULTS, callback);
                }finally{//返回原有resultMap;//
                	// Runs in finally so the swapped map is restored even when the count query
                	// throws.
                	if( !isAutoResultMap ) {
	                	statementScope.setResultMap(resultMap);
	                    ReflectUtil.setFieldValue(callback, "resultMap", ResultMap.class, resultMap);
                	}
                }
                return;
			}
		}catch(SQLException e){
			throw e;
		}catch(Exception e){
			throw new SQLException(e.getMessage(), e);
		}

		
		//----分页获取行----
		if(supportsLimit() && (skipResults != NO_SKIPPED_RESULTS || maxResults != NO_MAXIMUM_RESULTS)){
			
			sql = sql.trim();
			
			// With offset support, both bounds go into the SQL, e.g. skip 20, max 10 gives
			// getLimitString(sql, 20, 10), and iBATIS skips nothing.
			if(dialect.supportsLimitOffset()){
				sql = dialect.getLimitString(sql, skipResults, maxResults);
				skipResults = NO_SKIPPED_RESULTS;
			}else{
				//取结果集合的前skipResults+maxResults条记录，由iBATIS跳过前skipResults条。
				sql = dialect.getLimitString(sql, 0, skipResults + maxResults);
			}
			// Cleared in both branches because the rewritten SQL already bounds the row count.
			maxResults = NO_MAXIMUM_RESULTS;
		}
		
		printSql(sql,parameters);//输出sql
		//调用父类;
		 super.executeQuery(statementScope, conn, sql, parameters, skipResults, maxResults, callback);		 
	}
	
	/**
	 * 打印sql语句
	 * @param sql
	 * @param parameters
	 */
	public void printSql(String sql,Object[] parameters){
		try{
			// Formatting failures are only logged, so a debug print never aborts execution; the
			// SQL is built even when debug is off.
			log.debug(fillDebugSQL(sql,parameters));
		}catch(Exception e){
			log.error("打印SQL出错:"+e.getMessage());
		}
	}
	
	protected  String fillDebugSQL(String preparedQuery, Object[] values){
		// Returns the text unchanged when it is blank or there are no parameters.
		if ((StringUtils.isBlank(preparedQuery)) || (values == null) || (values.length == 0))
		    return preparedQuery;
		  int len = preparedQuery.length();
		  StringBuffer t = new StringBuffer(len * 2);

		  int i = 1;

		  int limit = 0;
		  int base = 0;

		  // Each '?' in order takes the next value rendered by the dialect; "a=? and b=?" with [1,
		  // x] yields the two values spliced at positions 0 and 1.
		  while ((limit = preparedQuery.indexOf('?', limit)) != -1) {
		    t.append(preparedQuery.substring(base, limit));
		    t.append(getDialect().toString(values[i - 1]));
		    i++;
		    limit++;
		    base = limit;
		  }
		  if (base < len) {
		    t.append(preparedQuery.substring(base));
		  }
		  return t.toString();
	}
	
	/**
	 * 是否支持Limit方言
	 * 
	 * @return
	 */
	public boolean supportsLimit(){
		// Paging in SQL needs the flag on, a dialect present, and that dialect's support.
		return enableLimit && dialect != null && dialect.supportsLimit();
	}
}
