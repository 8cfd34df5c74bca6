package com.melvitix.bpf.common.cache;

/**
 * Storage behind a cache: load, save or update, insert returning a String, and delete by key.
 */
@SuppressWarnings("all")
public interface PeristenceBackend {
    String getName();

    /**
     * load object
     *
     * @param key
     * @return
     */
    Object getFromPersitence(String key);

    /**
     * save or update object
     *
     * @param bean
     */
    void saveOrUpdateToPersistence(String key, Object bean);

    /**
     * insert object to persistence
     *
     * @param obj
     */
    String addToPersistence(Object obj);

    /**
     * delete object
     *
     * @param bean
     */
    void deleteFromPeristence(String bean);
}
