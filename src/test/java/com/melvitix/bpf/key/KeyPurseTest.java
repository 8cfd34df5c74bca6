/*
 * Checks how KeyPurse.newInstance picks its implementation. With no system property named after
 * KeyPurse, it gives a DefaultKeyPurse whose system key chain holds a DESede key in the resources
 * ring. With the property set, it makes the named class. A name that cannot be loaded throws.
 */
package com.melvitix.bpf.key;

import static org.junit.Assert.*;

import java.security.Key;

import org.junit.Test;

public class KeyPurseTest {

    /**
     * Public and static, so it can be made from its class name with no enclosing instance.
     */
    public static class OtherPurse extends KeyPurse {
        public KeyChain getKeyChain(String alias) { return null; }
    }

    @Test
    public void defaultPurseAndPurseNamedByProperty() {
        KeyPurse purse = KeyPurse.newInstance();
        assertTrue(purse instanceof DefaultKeyPurse);
        KeyChain chain = purse.getKeyChain(KeyPurse.SYSTEM_KEYCHAIN);
        Key key = chain.getKeyRing("resources").getKey("datasource");
        assertEquals("DESede", key.getAlgorithm());
        // 24 bytes is the length of a three-key DESede key.
        assertEquals(24, key.getEncoded().length);
        assertNull(chain.getKeyRing("other"));
        assertNull(purse.getKeyChain("other"));

        String prop = KeyPurse.class.getName();
        try {
            System.setProperty(prop, OtherPurse.class.getName());
            assertTrue(KeyPurse.newInstance() instanceof OtherPurse);
            // a named class that cannot be loaded fails, no fallback to the default
            System.setProperty(prop, "no.such.Purse");
            try {
                KeyPurse.newInstance();
                fail();
            } catch (RuntimeException expected) { }
        } finally {
            // Clearing the property makes later calls return the default purse again.
            System.clearProperty(prop);
        }
    }
}
