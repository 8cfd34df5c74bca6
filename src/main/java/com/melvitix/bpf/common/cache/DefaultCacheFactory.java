package com.melvitix.bpf.common.cache;

import com.melvitix.bpf.common.cache.impl.OSCacheFactory;

/**
 * Holds the one CacheFactory of the JVM.
 */
public abstract class DefaultCacheFactory {

	private static final CacheFactory instance = new OSCacheFactory();

	public static CacheFactory getInstance() {
		return instance;
	}
}
