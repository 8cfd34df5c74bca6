/*
 * Management view of a pooled data source, registered with JMX by ManagedDataSourceFactory when a
 * created source implements it. The getters report pool configuration and live counts such as
 * active and idle connections. The setters let an operator change sizing, waits, validation and
 * eviction at run time. The factory calls close before it replaces a bean of the same name.
 */
package com.melvitix.bpf.jdbc;

import java.sql.SQLException;

public interface DataSourceMBean
{
    void close() throws SQLException;
    
    boolean getDefaultAutoCommit();
    
    String getDefaultCatalog();
    
    boolean getDefaultReadOnly();
    
    int getDefaultTransactionIsolation();
    
    String getDriverClassName();
    
    int getMinIdle();
    
    int getMaxIdle();
    
    int getNumActive();
    
    int getInitialSize();
    
    int getMaxActive();

    long getMaxWait();

    String getUsername();

    String getValidationQuery();

    int getValidationQueryTimeout();

    boolean isClosed();

    boolean getTestOnBorrow();

    boolean getTestOnReturn();

    boolean getTestWhileIdle();

    long getMinEvictableIdleTimeMillis();

    int getNumTestsPerEvictionRun();

    int getNumIdle();

    String getUrl();

    boolean getRemoveAbandoned();

    int getRemoveAbandonedTimeout();
    
    void setMaxActive(int max);

    void setMaxIdle(int max);

    void setMaxWait(long maxWait);

    void setTestOnBorrow(boolean testOnBorrow);
    
    void setTestOnReturn(boolean testOnReturn);

    void setTestWhileIdle(boolean testWhileIdle);

    void setNumTestsPerEvictionRun(int numTestsPerEvictionRun);

    void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis);

    void setValidationQuery(String validationQuery);

    void setValidationQueryTimeout(int validationQueryTimeout);

    void setMinIdle(int initialSize);
}
