/*
 * Stand-in for WebLogic's transaction helper, which no server here provides. It hands out the one
 * GlobalTransactionManager of this JVM as the server's transaction manager.
 */
package weblogic.transaction;

import com.melvitix.bpf.xact.GlobalTransactionManager;

import javax.transaction.TransactionManager;

public class TransactionHelper {

    private static final TransactionHelper helper = new TransactionHelper();

    private final TransactionManager manager = new GlobalTransactionManager();

    public static TransactionHelper getTransactionHelper() {
        return helper;
    }

    public TransactionManager getTransactionManager() {
        return manager;
    }
}
