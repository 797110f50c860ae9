package com.raltaro.framework.ibatis.sqlmap.engine.execution;

import java.util.HashMap;

/**
 * 统计map
 * @param <K>
 * @param <V>
 */
public class CountResult<K,V> extends HashMap<K, V> {
	
}
