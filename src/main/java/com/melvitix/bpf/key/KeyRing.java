package com.melvitix.bpf.key;

import java.security.Key;

/**
 * Read-only view of keys by alias. RingImpl adds keys through its protected putKey.
 */
public interface KeyRing {
	/**
	 * Returns the key stored under the given alias.
	 * @param alias
	 * @return the key, or null if none
	 */
	public Key getKey(String alias);
}
