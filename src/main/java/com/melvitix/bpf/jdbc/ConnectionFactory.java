/*
 * Supplies new JDBC connections without callers knowing how they are made.
 */
package com.melvitix.bpf.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionFactory
{
    Connection createConnection() throws SQLException;
}
