/*
 * Finds the JTA TransactionManager of the running application server. getFromContainer asks
 * ServerDetector which of two servers is present and uses that server's own factory through
 * reflection, or falls back to a JNDI lookup otherwise. Each lookup catches any failure, logs it
 * and returns null instead of throwing, so callers must handle a null result.
 */
package com.melvitix.bpf.jdbc;

import com.melvitix.bpf.common.ServerDetector;

import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

public class ContainerTransactionManager
{
    static Logger LOG = Logger.getLogger(ContainerTransactionManager.class);
    
    public static TransactionManager getFromContainer()
    {
        if (ServerDetector.isWebLogic())
        {
            LOG.debug("use weblogic transaction manager");
            return getFromWebLogicFactory();
        }
        if (ServerDetector.isWebSphere())
        {
            LOG.debug("use webpshere transaction manager");
            return getFromWebsphereFactory();
        }
        return getFromGeneralJ2EE();
    }
    
    private static TransactionManager getFromWebsphereFactory()
    {
        try
        {
            // The factory class is loaded by name, so this class has no compile-time dependency on
            // the server library; a missing class ends in the catch and yields null.
            Class<?> clazz = Class.forName("com.ibm.ws.Transaction.TransactionManagerFactory");
            Method method = clazz.getMethod("getTransactionManager");
            return (TransactionManager)method.invoke(clazz);
        }
        catch (Exception e)
        {
            LOG.error("failt to got tm on webshere", e);
            return null;
        }

    }

    private static TransactionManager getFromWebLogicFactory()
    {
        try
        {
            Class clazz =
                Class.forName("weblogic.transaction.TransactionHelper");
            // Two steps: a static accessor returns the helper instance, and getTransactionManager
            // is then invoked on that instance.
            Method create = clazz.getMethod("getTransactionHelper");
            Object obj = create.invoke(clazz, null);
            Method method = clazz.getMethod("getTransactionManager");
            return (TransactionManager)method.invoke(obj);
        }
        catch (Exception e)
        {
            LOG.error("fail to got tm on weblogic", e);
            return null;
        }
    }

    private static TransactionManager getFromGeneralJ2EE()
    {
        try
        {
            String jndi = "java:comp/UserTransaction";
            InitialContext context = new InitialContext();
            // The lookup result is cast; any naming or cast failure is logged only at debug level,
            // unlike the other lookups, and null is returned.
            return (TransactionManager)context.lookup(jndi);
        }
        catch (Exception e)
        {
            LOG.debug("fail to get tm on j2ee env", e);
            return null;
        }

    }
}
