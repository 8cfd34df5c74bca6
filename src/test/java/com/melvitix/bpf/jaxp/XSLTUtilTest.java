/*
 * Checks that the TransformerFactory from XSLTUtil compiles an inline XSLT 1.0 stylesheet and
 * applies it, turning "<a><b>x</b></a>" into the text "[x]".
 */
package com.melvitix.bpf.jaxp;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class XSLTUtilTest {

    @Test
    public void transform() throws Exception {
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/>"
                + "<xsl:template match='/a'>[<xsl:value-of select='b'/>]</xsl:template>"
                + "</xsl:stylesheet>";
        Transformer t = XSLTUtil.getTransformerfactory()
                .newTransformer(new StreamSource(new StringReader(xsl)));
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<a><b>x</b></a>")), new StreamResult(out));
        assertEquals("[x]", out.toString());
    }
}
