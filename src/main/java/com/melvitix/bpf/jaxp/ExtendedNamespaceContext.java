/*
 * Adds to NamespaceContext a way to iterate over its prefixes.
 */
package com.melvitix.bpf.jaxp;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public interface ExtendedNamespaceContext extends NamespaceContext
{
    Iterator getPrefixes();
}
