/*
 * Default KeyPurse whose only key chain is a new ChainImpl registered under SYSTEM_KEYCHAIN; any
 * other alias yields null.
 */
package com.melvitix.bpf.key;

import java.util.HashMap;
import java.util.Map;

public class DefaultKeyPurse extends KeyPurse {

	private final Map<String, KeyChain> keyChains = new HashMap<String, KeyChain>();

	public DefaultKeyPurse() {

		keyChains.put(SYSTEM_KEYCHAIN, new ChainImpl());

	}

	@Override
	public KeyChain getKeyChain(String alias) {
		return keyChains.get(alias);
	}

}
