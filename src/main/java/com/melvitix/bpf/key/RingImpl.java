/*
 * Map-backed key ring: putKey stores a key per alias and replaces any earlier key, while getKey
 * returns null for unknown aliases.
 */
package com.melvitix.bpf.key;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

class RingImpl implements KeyRing{
	
	private final Map<String, Key> keyMap = new HashMap<String, Key>();

	public RingImpl() {}

	protected void putKey(String alias, Key key) {
		keyMap.put(alias, key);
	}

	@Override
	public Key getKey(String alias) {
		return keyMap.get(alias);
	}

}
