/*
 * Connection factory that also exposes a TransactionRegistry alongside the connections it creates.
 */
package com.melvitix.bpf.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.managed.TransactionRegistry;

public interface XAConnectionFactory extends ConnectionFactory
{
    TransactionRegistry getTransactionRegistry();
    
    Connection createConnection() throws SQLException;
}
