/*
 * Builds one OSCache over each backend, stored under the backend's name, and hands it out by that
 * name; getCache gives null for a name never registered.
 */
package com.melvitix.bpf.common.cache.impl;

import com.melvitix.bpf.common.cache.Cache;
import com.melvitix.bpf.common.cache.CacheFactory;
import com.melvitix.bpf.common.cache.PeristenceBackend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one OSCache for each registered backend, under the backend's name.
 */
public class OSCacheFactory implements CacheFactory {

	private final Map<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

	public void addBackend(PeristenceBackend backend) {
		// A second backend with the same name replaces the earlier cache.
		caches.put(backend.getName(), new OSCache(backend, backend.getName()));
	}

	public Cache getCache(String name) {
		return caches.get(name);
	}
}
