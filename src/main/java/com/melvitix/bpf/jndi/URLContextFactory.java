/*
 * Creates JNDI contexts using the Apache naming classes. When ContextBindings reports a thread or
 * class loader binding, both factory methods return a SelectorContext built from the given
 * environment. Otherwise getObjectInstance returns null and getInitialContext hands out one shared
 * NamingContext, created lazily from the environment of the first caller.
 */
package com.melvitix.bpf.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.apache.naming.SelectorContext;

/**
 * INITIAL CONTEXT 实现
 * 
 */
public class URLContextFactory implements ObjectFactory, InitialContextFactory {

	public static final String MAIN = "initialContext";
	
	protected static volatile Context initialContext = null;
	
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
        Hashtable<?,?> environment) throws NamingException {
    	
    	// 根据 java 命名与目录接口 为命名上下文提供的初始化对象引用或命名上下文引用的来源做出正确处理
        if (ContextBindings.isThreadBound() || ContextBindings.isClassLoaderBound()) {
            return (new SelectorContext((Hashtable)environment));
        }

        // Returning null tells JNDI this factory cannot produce the object, so other factories may
        // be tried.
        return null;
    }
    
    @Override
    public Context getInitialContext(Hashtable<?,?> environment) 
            throws NamingException {
    	
        if (ContextBindings.isThreadBound() || ContextBindings.isClassLoaderBound()) {
            return (new SelectorContext((Hashtable)environment, true));
        }

        // Double-checked locking on the volatile field and the class object creates the shared
        // context once; environments passed in later calls are ignored.
        if (initialContext == null) {
        	synchronized (this.getClass()) {
        		if (initialContext == null) {
        			 initialContext = new NamingContext((Hashtable)environment, MAIN);
        		}
			}
        }
        return (initialContext);
    }

}
