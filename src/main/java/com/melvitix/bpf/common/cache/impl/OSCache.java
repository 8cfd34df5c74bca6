/*
 * Keeps objects in GlobalContext under the key group + "/" + key, and loads a missing entry from
 * the PeristenceBackend on the first get. put and flush write to the same prefixed key, so after
 * flush sets the key to null the next get reloads it. flushAll calls GlobalContext.rebind instead
 * of touching single keys.
 */
package com.melvitix.bpf.common.cache.impl;

import com.melvitix.bpf.cache.GlobalContext;
import com.melvitix.bpf.common.cache.Cache;
import com.melvitix.bpf.common.cache.NoSuchObjectException;
import com.melvitix.bpf.common.cache.PeristenceBackend;

import org.apache.log4j.Logger;

public class OSCache implements Cache {

	private static Logger LOG = Logger.getLogger(OSCache.class);
    private PeristenceBackend back;
	private String group;


	OSCache(PeristenceBackend back,String name){
		this.back = back;
		this.group = name;
	}
	public PeristenceBackend getBackend()
	{
		return back;
	}


	/**
	 * Example: with group "users" and key "42", the entry read and written is "users/42". If the
	 * backend throws, the error is only logged and obj stays null. A backend result of null is
	 * stored as well. Either way the caller gets NoSuchObjectException(key).
	 */
	public Object get(String key) throws NoSuchObjectException {
		Object obj = GlobalContext.get(this.group+"/"+key);
		if (obj == null) {// not cached yet, load from the backend
			LOG.info("refresh cache from persistence");
			try {
				obj = this.back.getFromPersitence(key);
				GlobalContext.put(this.group+"/"+key,obj);
			} catch (Exception ex) {
				LOG.error("Put into GlobalContext Failure", ex);
			}
		}
		if (obj == null) {
			throw new NoSuchObjectException(key);
		}
		return obj;
	}

	@Override
	public void flushAll() {
		GlobalContext.rebind();
	}

	@Override
	public void put(String key, Object obj) {
		GlobalContext.put(this.group+"/"+key, obj);
	}

	@Override
	public void flush(String key) {
		// Only this key is cleared, so the next get loads it from the backend again.
		GlobalContext.put(this.group+"/"+key, null);
	}

}
