package com.melvitix.bpf.common;

/**
 * Metadata kept per bean class by BeanCache.
 */
public class BeanMetaData {
}
