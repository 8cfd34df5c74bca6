/*
 * Callback told when a transaction context completes and whether it committed.
 */
package com.melvitix.bpf.jdbc;

import org.apache.commons.dbcp.managed.TransactionContext;

public interface TransactionContextListener
{
    void afterCompletion(TransactionContext ctx, boolean committed);
}
