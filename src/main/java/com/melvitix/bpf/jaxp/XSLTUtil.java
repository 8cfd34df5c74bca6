/*
 * Creates one TransformerFactory when the class loads and hands that same instance to every
 * caller.
 */
package com.melvitix.bpf.jaxp;

import javax.xml.transform.TransformerFactory;

public class XSLTUtil
{
    private static final TransformerFactory transformerFactory =
        TransformerFactory.newInstance();
    
    public static TransformerFactory getTransformerfactory()
    {
        return transformerFactory;
    }
}
