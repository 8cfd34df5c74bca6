/*
 * Registers a Counter bean, which implements no MBean interface, through ReflectedMBean and drives
 * it via the MBeanServer. Bean properties become attributes named in lower camel case, and other
 * public methods become operations. Bad names or values raise the standard JMX exceptions.
 */
package com.melvitix.bpf.jmx;

import static org.junit.Assert.*;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class ReflectedMBeanTest {

    /**
     * count is read-write, label is read-only and derived from count, and add both changes count
     * and returns the new value.
     */
    public static class Counter {
        private int count;
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public String getLabel() { return "c" + count; }
        public int add(int n) { return count += n; }
    }

    @Test
    public void attributesAndOperationsThroughServer() throws Exception {
        Counter bean = new Counter();
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:type=Counter");
        server.registerMBean(new ReflectedMBean(bean), name);

        MBeanInfo info = server.getMBeanInfo(name);
        // count and label, no "class"; accessors are not operations
        assertEquals(2, info.getAttributes().length);
        assertEquals("add", info.getOperations()[0].getName());
        assertEquals(1, info.getOperations().length);

        // Attribute names are "count" and "label" in lower case, not the "Count" of a standard
        // MBean.
        server.setAttribute(name, new Attribute("count", 5));
        assertEquals(5, bean.getCount());
        assertEquals("c5", server.getAttribute(name, "label"));
        // add(2) on 5 returns 7 and leaves count at 7, as the next read shows; the signature names
        // the primitive type "int".
        assertEquals(7, server.invoke(name, "add", new Object[] {2}, new String[] {"int"}));
        assertEquals(7, server.getAttribute(name, "count"));

        // unreadable names are left out of getAttributes
        AttributeList list = server.getAttributes(name, new String[] {"count", "nope"});
        assertEquals(1, list.size());
        try {
            // A single get of a name with no getter throws, whereas getAttributes just leaves that
            // name out.
            server.getAttribute(name, "nope");
            fail();
        } catch (AttributeNotFoundException expected) { }
        try {
            server.setAttribute(name, new Attribute("nope", 1));
            fail();
        } catch (AttributeNotFoundException expected) { }
        try {
            // A String for an int attribute is refused as InvalidAttributeValueException rather
            // than converted.
            server.setAttribute(name, new Attribute("count", "x"));
            fail();
        } catch (InvalidAttributeValueException expected) { }
    }
}
