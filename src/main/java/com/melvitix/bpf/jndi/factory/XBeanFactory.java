package com.melvitix.bpf.jndi.factory;

import org.apache.naming.factory.BeanFactory;

/**
 * Factory of the GlobalContext entries: each lookup builds a new bean of the reference's class and
 * sets its properties from the reference's addresses.
 */
public class XBeanFactory extends BeanFactory {
}
