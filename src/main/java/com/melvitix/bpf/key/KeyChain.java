package com.melvitix.bpf.key;

/**
 * The KeyChain provides access to secret or private keys.
 */
public interface KeyChain {

	/**
	 * Returns null in the default implementation when no ring has that alias.
	 */
	public KeyRing getKeyRing(String alias);

}
