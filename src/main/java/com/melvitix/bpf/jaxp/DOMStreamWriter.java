/*
 * Abstract base for XMLStreamWriter implementations that turns close and flush into no-ops and
 * leaves the other writer methods to subclasses.
 */
package com.melvitix.bpf.jaxp;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public abstract class DOMStreamWriter implements XMLStreamWriter
{
    @Override
    public void close() throws XMLStreamException {}

    @Override
    public void flush() throws XMLStreamException {}
}
