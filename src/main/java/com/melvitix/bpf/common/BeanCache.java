/*
 * Stores BeanMetaData per class in a concurrent map; a later put for the same class replaces the
 * earlier one, and get returns null for unknown classes.
 */
package com.melvitix.bpf.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanCache {
    private Map<Class,BeanMetaData> beanMetaDataMap = new ConcurrentHashMap<Class, BeanMetaData>();


    public void putBeanMetaData(Class clazz,BeanMetaData beanMetaData){
        beanMetaDataMap.put(clazz,beanMetaData);
    }

    public BeanMetaData getBeanMetaData(Class clazz){
        return beanMetaDataMap.get(clazz);
    }
}
