package com.melvitix.bpf.common.cache;

/**
 * Thrown by Cache.get when neither the cache nor its backend holds the key.
 */
public class NoSuchObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchObjectException(String key) {
		super("No such object [" + key + "]");
	}
}
