/*
 * Reads a column the way the iBATIS object handler does, but turns any java.util.Date result that
 * is not already a Timestamp into a Timestamp by reading the same column again. All three
 * overloads share this logic and differ only in how the column is addressed: by name, by index, or
 * as a callable-statement output.
 */
package com.raltaro.framework.ibatis.sqlmap.engine.type;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class ObjectTypeHandler   extends com.ibatis.sqlmap.engine.type.ObjectTypeHandler {
	
	/**
	 * 
	 * @see com.ibatis.sqlmap.engine.type.ObjectTypeHandler#getResult(java.sql.ResultSet,
	 *      java.lang.String)
	 */
	public Object getResult(ResultSet rs, String columnName)
			throws SQLException {
		// The parent's generic read decides which path is taken; a null result is returned at once
		// without a second read.
		Object object = super.getResult(rs, columnName);
		if (object == null) {
			return object;
		} else if (Date.class.isAssignableFrom(object.getClass())) {
			// Timestamp extends Date, so this check stops an existing Timestamp from being read a
			// second time.
			if (Timestamp.class.isAssignableFrom(object.getClass())) {
				return object;
			}
			// If getTimestamp throws, the exception is dropped and the parent's original Date
			// value is returned.
			try {
				object = rs.getTimestamp(columnName);
			} catch (Exception e) {
			}
		}
		return object;
	}
	
	/**
	 * 
	 * @see com.ibatis.sqlmap.engine.type.ObjectTypeHandler#getResult(java.sql.ResultSet,
	 *      int)
	 */
	public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
		Object object = super.getResult(rs, columnIndex);
		if (object == null) {
			return object;
		} else if (Date.class.isAssignableFrom(object.getClass())) {
			if (Timestamp.class.isAssignableFrom(object.getClass())) {
				return object;
			}
			try {
				// This is the same re-read as the name-based overload, addressed by column
				// position.
				object = rs.getTimestamp(columnIndex);
			} catch (Exception e) {
			}
		}
		return object;

	}
	
	/**
	 * 
	 * @see com.ibatis.sqlmap.engine.type.ObjectTypeHandler#getResult(java.sql.CallableStatement,
	 *      int)
	 */
	public Object getResult(CallableStatement cs, int columnIndex)
			throws SQLException {
		Object object = super.getResult(cs, columnIndex);
		if (object == null) {
			return object;
		} else if (Date.class.isAssignableFrom(object.getClass())) {
			if (Timestamp.class.isAssignableFrom(object.getClass())) {
				return object;
			}
			try {
				// Reads the output parameter again from the statement rather than from a result
				// set.
				object = cs.getTimestamp(columnIndex);
			} catch (Exception e) {
			}
		}
		return object;

	}

}
