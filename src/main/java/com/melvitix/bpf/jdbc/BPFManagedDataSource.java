package com.melvitix.bpf.jdbc;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import org.apache.commons.dbcp.managed.BasicManagedDataSource;

/**
 * Pooled data source whose connections join the transactions of its transaction manager, managed
 * over JMX as a DataSourceMBean.
 */
public class BPFManagedDataSource extends BasicManagedDataSource implements DataSourceMBean
{
    /**
     * Declared by CommonDataSource since Java 7; the pool logs through no java.util.logging Logger.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
