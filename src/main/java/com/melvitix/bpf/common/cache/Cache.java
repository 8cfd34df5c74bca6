package com.melvitix.bpf.common.cache;

/**
 * String-keyed cache backed by the PeristenceBackend from getBackend().
 */
@SuppressWarnings("all")
public interface Cache {
	/**
	 * @param key
	 * @return
	 * @throws NoSuchObjectException
	 */
	Object get(String key) throws NoSuchObjectException;

	/**
	 * flush matching objects
	 */
	void flush(String pattern);

	/**
	 * flush all objects
	 */
	void flushAll();

	/**
	 * @param key
	 * @param bean
	 */
	void put(String key, Object bean);

	PeristenceBackend getBackend();

}
