/*
 * Holds a fixed set of key rings built once in the constructor: one ring, "resources", holding a
 * DESede key under "datasource". Any other alias returns null.
 */
package com.melvitix.bpf.key;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

class ChainImpl implements KeyChain {

	private final Map<String, KeyRing> keyRings = new HashMap<String, KeyRing>();
	// placeholder key material (24 bytes for DESede)
	private static final byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	};
	

	public ChainImpl() {
		//resources
		RingImpl resourceRing = new RingImpl();
		resourceRing.putKey("datasource", new SecretKeySpec(keyBytes, "DESede"));
		
		keyRings.put("resources", resourceRing);

	}

	@Override
	public KeyRing getKeyRing(String alias) {
		return keyRings.get(alias);
	}

}
