/*
 * Checks that CodeTable gives messages keyed by status code, that codeSet holds the known codes,
 * and that an unknown or null code gives null.
 */
package com.melvitix.bpf.status;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodeTableTest {

    @Test
    public void messagesFromStatusXml() {
        assertEquals("Get serial number timeout", CodeTable.getMessage("503"));
        assertTrue(CodeTable.codeSet().contains("503"));
        assertNull(CodeTable.getMessage("999"));
        assertNull(CodeTable.getMessage(null));
    }
}
