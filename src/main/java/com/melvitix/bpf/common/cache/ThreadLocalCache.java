package com.melvitix.bpf.common.cache;

import java.util.Map;

/**
 * Entries cached for the current thread only.
 */
public abstract class ThreadLocalCache {

	private static final ThreadLocal<Map<String, Object>> cache = new ThreadLocal<Map<String, Object>>();

	/**
	 * Drops the current thread's cached entries.
	 */
	public static void clear() {
		cache.remove();
	}
}
