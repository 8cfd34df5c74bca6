/*
 * Tests the static SerialGenerator.take through SerialManager. Reload, whether called directly or
 * invoked as a JMX operation, restarts the generator, so numbers again run date plus 1, then 2.
 * The GeneratorClass attribute names the generator in use. A class named by
 * bpf.serial.SerialGenerator replaces NonceGenerator, and a name that fails to load falls back to
 * it.
 */
package com.melvitix.bpf.serial;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class SerialGeneratorTest {

    /** A generator named by bpf.serial.SerialGenerator: counts 5, 6, then again from 5. */
    public static class TestGenerator extends SerialGenerator {
        protected String getDate() { return "D"; }
        protected long allocate() { return 5; }
        protected long getLimit() { return 6; }
    }

    @Test
    public void dateThenCounterAndReload() throws Exception {
        SerialManager manager = new SerialManager();
        manager.reload();
        // The date part is formatted yyyyMMdd, so the first number is eight digits followed by 1.
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(date + "1", SerialGenerator.take());
        assertEquals(date + "2", SerialGenerator.take());
        assertEquals(NonceGenerator.class.getName(), manager.getGeneratorClass());

        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName(SerialManagerMBean.OBJECT_NAME);
        // Registering under OBJECT_NAME exposes reload as an operation and getGeneratorClass as
        // the GeneratorClass attribute.
        server.registerMBean(manager, name);
        server.invoke(name, "reload", null, null);
        assertEquals(date + "1", SerialGenerator.take());
        assertEquals(NonceGenerator.class.getName(), server.getAttribute(name, "GeneratorClass"));
    }

    @Test
    public void generatorNamedByProperty() {
        SerialManager manager = new SerialManager();
        try {
            System.setProperty("bpf.serial.SerialGenerator", TestGenerator.class.getName());
            manager.reload();
            assertEquals(TestGenerator.class.getName(), manager.getGeneratorClass());
            assertEquals("D5", SerialGenerator.take());
            assertEquals("D6", SerialGenerator.take());
            assertEquals("D5", SerialGenerator.take());
            // a class that fails to load falls back to NonceGenerator
            System.setProperty("bpf.serial.SerialGenerator", "no.such.Generator");
            manager.reload();
            assertEquals(NonceGenerator.class.getName(), manager.getGeneratorClass());
        } finally {
            System.clearProperty("bpf.serial.SerialGenerator");
            // Reloading after the property is cleared puts NonceGenerator back for later tests.
            manager.reload();
        }
    }
}
