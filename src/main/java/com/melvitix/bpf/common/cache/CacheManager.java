/*
 * JMX-exposed operations for flushing or reading a named cache from DefaultCacheFactory; an
 * unknown name is logged on flush or yields null on read.
 */
package com.melvitix.bpf.common.cache;

import com.melvitix.bpf.cache.GlobalContext;

import org.apache.log4j.Logger;

public class CacheManager implements CacheManagerMBean{

	private static Logger LOG = Logger.getLogger(CacheManager.class);
	public void flushCache(String cacheName) throws Exception{
		Cache cache = DefaultCacheFactory.getInstance().getCache(cacheName);
		LOG.info("Flush cache [" + cacheName + "]");
		if(cache != null){
			cache.flushAll();
			LOG.info("Flush OK");
		}else{
			LOG.error("No such cache [" + cacheName + "]");
		}
		// Runs even when the cache name is unknown, rebuilding the GlobalContext naming tree each
		// time.
		GlobalContext.rebind();
	}

	public Object getFromCache(String cacheName, String cacheKey) throws Exception{
		Cache cache = DefaultCacheFactory.getInstance().getCache(cacheName);
		if(cache != null){
			return cache.get(cacheKey);
		}else{
			return null;
		}
	}

}
