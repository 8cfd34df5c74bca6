/*
 * Holds the package name and whether a security manager was installed when this class was loaded.
 */
package com.melvitix.bpf.jndi;

public final class Constants {

    public static final String Package = "com.melvitix.bpf.jndi";
    
    public static final boolean IS_SECURITY_ENABLED = (System.getSecurityManager() != null);

}
