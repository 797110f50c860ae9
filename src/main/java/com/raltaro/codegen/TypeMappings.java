/*
 * Builds three lookup tables of SQL type data once, in a static initializer, when the class is
 * first loaded. JDBC_TYPES maps a type name to its java.sql.Types code, JDBC_TYPE_NAMES holds the
 * reverse, and JDBC_ORACLE_TYPES maps some of those names to an Oracle column type. The Oracle
 * table gets its keys from JDBC_TYPE_NAMES, so it must be filled after that map. All three maps
 * are public, static and mutable, so every caller shares the same instances.
 */
package com.raltaro.codegen;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class TypeMappings {

	/**
	 * Name to code. For example, "INTEGER" gives Types.INTEGER, which is 4. Keys are upper case
	 * only, so "integer" returns null.
	 */
	public static Map<String, Integer> JDBC_TYPES = new HashMap<String, Integer>();
	/**
	 * Inverse of JDBC_TYPES. Each of the 30 codes put below maps back to the same name.
	 */
	public static Map<Integer, String> JDBC_TYPE_NAMES = new HashMap<Integer, String>();
	/**
	 * Name to Oracle type for only ten names. Any other name, such as "BIGINT" or "BOOLEAN", gets
	 * null from get.
	 */
	public static Map<String, String> JDBC_ORACLE_TYPES = new HashMap<String, String>();
	
	static {
        // Keys match the constant names in java.sql.Types, so a type name read as text resolves
        // straight to its code.
        JDBC_TYPES.put("BIT", new Integer(Types.BIT) );
        JDBC_TYPES.put("TINYINT", new Integer(Types.TINYINT) );
        JDBC_TYPES.put("SMALLINT", new Integer(Types.SMALLINT) );
        JDBC_TYPES.put("INTEGER", new Integer(Types.INTEGER) );
        JDBC_TYPES.put("BIGINT", new Integer(Types.BIGINT) );
        JDBC_TYPES.put("FLOAT", new Integer(Types.FLOAT) );
        JDBC_TYPES.put("REAL", new Integer(Types.REAL) );
        JDBC_TYPES.put("DOUBLE", new Integer(Types.DOUBLE) );
        JDBC_TYPES.put("NUMERIC", new Integer(Types.NUMERIC) );
        JDBC_TYPES.put("DECIMAL", new Integer(Types.DECIMAL) );
        JDBC_TYPES.put("CHAR", new Integer(Types.CHAR) );
        JDBC_TYPES.put("VARCHAR", new Integer(Types.VARCHAR) );
        JDBC_TYPES.put("LONGVARCHAR", new Integer(Types.LONGVARCHAR) );
        JDBC_TYPES.put("DATE", new Integer(Types.DATE) );
        JDBC_TYPES.put("TIME", new Integer(Types.TIME) );
        JDBC_TYPES.put("TIMESTAMP", new Integer(Types.TIMESTAMP) );
        JDBC_TYPES.put("BINARY", new Integer(Types.BINARY) );
        JDBC_TYPES.put("VARBINARY", new Integer(Types.VARBINARY) );
        JDBC_TYPES.put("LONGVARBINARY", new Integer(Types.LONGVARBINARY) );
        JDBC_TYPES.put("NULL", new Integer(Types.NULL) );
        JDBC_TYPES.put("OTHER", new Integer(Types.OTHER) );
        JDBC_TYPES.put("JAVA_OBJECT", new Integer(Types.JAVA_OBJECT) );
        JDBC_TYPES.put("DISTINCT", new Integer(Types.DISTINCT) );
        JDBC_TYPES.put("STRUCT", new Integer(Types.STRUCT) );
        JDBC_TYPES.put("ARRAY", new Integer(Types.ARRAY) );
        JDBC_TYPES.put("BLOB", new Integer(Types.BLOB) );
        JDBC_TYPES.put("CLOB", new Integer(Types.CLOB) );
        JDBC_TYPES.put("REF", new Integer(Types.REF) );
        JDBC_TYPES.put("DATALINK", new Integer(Types.DATALINK) );
        JDBC_TYPES.put("BOOLEAN", new Integer(Types.BOOLEAN) );
        
        // This block must run before the Oracle block, which reads from it. A get with an int
        // argument autoboxes to an equal Integer, so it finds these keys.
        JDBC_TYPE_NAMES.put(new Integer(Types.BIT), "BIT");
        JDBC_TYPE_NAMES.put(new Integer(Types.TINYINT), "TINYINT");
        JDBC_TYPE_NAMES.put(new Integer(Types.SMALLINT), "SMALLINT");
        JDBC_TYPE_NAMES.put(new Integer(Types.INTEGER), "INTEGER");
        JDBC_TYPE_NAMES.put(new Integer(Types.BIGINT), "BIGINT");
        JDBC_TYPE_NAMES.put(new Integer(Types.FLOAT), "FLOAT");
        JDBC_TYPE_NAMES.put(new Integer(Types.REAL), "REAL");
        JDBC_TYPE_NAMES.put(new Integer(Types.DOUBLE), "DOUBLE");
        JDBC_TYPE_NAMES.put(new Integer(Types.NUMERIC), "NUMERIC");
        JDBC_TYPE_NAMES.put(new Integer(Types.DECIMAL), "DECIMAL");
        JDBC_TYPE_NAMES.put(new Integer(Types.CHAR), "CHAR");
        JDBC_TYPE_NAMES.put(new Integer(Types.VARCHAR), "VARCHAR");
        JDBC_TYPE_NAMES.put(new Integer(Types.LONGVARCHAR), "LONGVARCHAR");
        JDBC_TYPE_NAMES.put(new Integer(Types.DATE), "DATE");
        JDBC_TYPE_NAMES.put(new Integer(Types.TIME), "TIME");
        JDBC_TYPE_NAMES.put(new Integer(Types.TIMESTAMP), "TIMESTAMP");
        JDBC_TYPE_NAMES.put(new Integer(Types.BINARY), "BINARY");
        JDBC_TYPE_NAMES.put(new Integer(Types.VARBINARY), "VARBINARY");
        JDBC_TYPE_NAMES.put(new Integer(Types.LONGVARBINARY), "LONGVARBINARY");
        JDBC_TYPE_NAMES.put(new Integer(Types.NULL), "NULL");
        JDBC_TYPE_NAMES.put(new Integer(Types.OTHER), "OTHER");
        JDBC_TYPE_NAMES.put(new Integer(Types.JAVA_OBJECT), "JAVA_OBJECT");
        JDBC_TYPE_NAMES.put(new Integer(Types.DISTINCT), "DISTINCT");
        JDBC_TYPE_NAMES.put(new Integer(Types.STRUCT), "STRUCT");
        JDBC_TYPE_NAMES.put(new Integer(Types.ARRAY), "ARRAY");
        JDBC_TYPE_NAMES.put(new Integer(Types.BLOB), "BLOB");
        JDBC_TYPE_NAMES.put(new Integer(Types.CLOB), "CLOB");
        JDBC_TYPE_NAMES.put(new Integer(Types.REF), "REF");
        JDBC_TYPE_NAMES.put(new Integer(Types.DATALINK), "DATALINK");
        JDBC_TYPE_NAMES.put(new Integer(Types.BOOLEAN), "BOOLEAN");
        
        // Keys come from JDBC_TYPE_NAMES.get, so Types.INTEGER resolves to "INTEGER". If that map
        // lacked a code, get would return null and the HashMap would store the entry under a null
        // key.
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.INTEGER), "NUMBER");
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.NUMERIC), "NUMBER");
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.DECIMAL), "NUMBER");
        
        // Both fixed-length CHAR and VARCHAR map to VARCHAR2.
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.CHAR), "VARCHAR2");
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.VARCHAR), "VARCHAR2");
        
        // TIME and TIMESTAMP collapse onto Oracle DATE, so this table cannot tell the three apart
        // in reverse.
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.DATE), "DATE");
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.TIME), "DATE");
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.TIMESTAMP), "DATE");
        
        // Large-object types keep the same name on both sides.
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.BLOB), "BLOB");
        JDBC_ORACLE_TYPES.put(JDBC_TYPE_NAMES.get(Types.CLOB), "CLOB");
    }
}
