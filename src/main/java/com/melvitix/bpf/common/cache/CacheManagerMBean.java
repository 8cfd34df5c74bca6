/*
 * Management interface that RemoteCacheManager proxies under MBEAN_NAME to flush caches on remote
 * nodes.
 */
package com.melvitix.bpf.common.cache;

public interface CacheManagerMBean {
	public static final String MBEAN_NAME = "biz:Name=params-cache-manager";
	public void flushCache(String cacheName) throws Exception;
	public Object getFromCache(String cacheName,String cacheKey) throws Exception;
}
