package com.melvitix.bpf.common;

/**
 * Tells which application server hosts this JVM, by the server's own classes. Each is looked up
 * once, when this class loads.
 */
public abstract class ServerDetector {

    private static final boolean WEBLOGIC = isLoadable("weblogic.Server");

    private static final boolean WEBSPHERE = isLoadable("com.ibm.websphere.product.VersionInfo");

    public static boolean isWebLogic() {
        return WEBLOGIC;
    }

    public static boolean isWebSphere() {
        return WEBSPHERE;
    }

    private static boolean isLoadable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
