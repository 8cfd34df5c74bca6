/*
 * Stand-in for WebSphere's transaction manager factory, which no server here provides. It hands
 * out the one GlobalTransactionManager of this JVM as the server's transaction manager.
 */
package com.ibm.ws.Transaction;

import com.melvitix.bpf.xact.GlobalTransactionManager;

import javax.transaction.TransactionManager;

public class TransactionManagerFactory {

    private static final TransactionManager manager = new GlobalTransactionManager();

    public static TransactionManager getTransactionManager() {
        return manager;
    }
}
