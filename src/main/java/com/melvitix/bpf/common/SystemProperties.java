package com.melvitix.bpf.common;

public abstract class SystemProperties {

    /**
     * Returns the JVM's system property of that name, or null.
     */
    public static String get(String key) {
        return System.getProperty(key);
    }
}
