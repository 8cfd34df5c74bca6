/*
 * Parses every name as a composite name, split on "/", so "a/b" yields two components.
 */
package com.melvitix.bpf.jndi;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class NameParserImpl implements NameParser {
    @Override
    public Name parse(String name) throws NamingException {
        return new CompositeName(name);
    }
}
