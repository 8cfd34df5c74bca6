/*
 * Demonstration backend registered under the name sample: loads return the current time and writes
 * only print to standard output.
 */
package com.melvitix.bpf.common.cache;

import java.util.Date;

public class SampleBackEnd implements PeristenceBackend {

	/* (non-Javadoc)
	 * @see com.melvitix.bpf.common.cache.PeristenceBackend#getName()
	 */
	public String getName() {
		return "sample";
	}

	/* (non-Javadoc)
	 * @see com.melvitix.bpf.common.cache.PeristenceBackend#getFromPersitence(java.lang.String)
	 */
	public Object getFromPersitence(String key) {
		// Each load builds a new Date, so every call yields the time of that call.
		return new Date();
	}

	/* (non-Javadoc)
	 * @see com.melvitix.bpf.common.cache.PeristenceBackend#saveOrUpdateToPersistence(java.lang.String, java.lang.Object)
	 */
	public void saveOrUpdateToPersistence(String key, Object obj) {
		System.out.println("calling save or update");
	}

	/* (non-Javadoc)
	 * @see com.melvitix.bpf.common.cache.PeristenceBackend#addToPersistence(java.lang.Object)
	 */
	public String addToPersistence(Object obj) {
		// Every insert reports the same fixed identifier, whatever object is passed.
		return "aaaa";
	}

	/* (non-Javadoc)
	 * @see com.melvitix.bpf.common.cache.PeristenceBackend#deleteFromPeristence(java.lang.String)
	 */
	public void deleteFromPeristence(String bean) {
		System.out.println("calling delete........");
	}

}
