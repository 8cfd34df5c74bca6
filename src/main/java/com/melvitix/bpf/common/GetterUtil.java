package com.melvitix.bpf.common;

public abstract class GetterUtil {

    /**
     * Returns defaultValue for null; otherwise true only for "true", ignoring case.
     */
    public static boolean getBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }
}
