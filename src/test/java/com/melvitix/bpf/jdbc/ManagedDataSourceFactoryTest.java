/*
 * Binds two ResourceRefs, one for a plain DataSource and one for an XADataSource, both built by
 * ManagedDataSourceFactory through a URLContextFactory JNDI context. Both data sources join a
 * GlobalTransactionManager: committed inserts persist and rolled-back ones do not. The test also
 * checks the MBean registration, the encrypted "[hex]" password form, and that a second lookup
 * closes the earlier data source. An in-memory H2 database holds the table, which is read back
 * over a separate plain connection.
 */
package com.melvitix.bpf.jdbc;

import static org.junit.Assert.*;

import java.security.Key;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.apache.naming.ResourceRef;
import org.junit.Test;

import com.melvitix.bpf.jndi.URLContextFactory;
import com.melvitix.bpf.key.KeyPurse;
import com.melvitix.bpf.xact.GlobalTransactionManager;

public class ManagedDataSourceFactoryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so all of them
     * share one table.
     */
    private static final String URL = "jdbc:h2:mem:mdsf;DB_CLOSE_DELAY=-1";

    /** The "[hex]" form decrypt expects: DESede with the purse's key, hex text reversed. */
    private static String encrypt(String text) throws Exception {
        Key key = KeyPurse.newInstance().getKeyChain(KeyPurse.SYSTEM_KEYCHAIN)
                .getKeyRing("resources").getKey("datasource");
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        // The text's ISO8859-1 bytes are encrypted, and each cipher byte becomes two lowercase hex
        // digits.
        for (byte b : cipher.doFinal(text.getBytes("ISO8859-1"))) {
            hex.append(String.format("%02x", b));
        }
        return "[" + hex.reverse() + "]";
    }

    private static ResourceRef ref(String type, String... props) {
        ResourceRef ref = new ResourceRef(type, null, null, null, false);
        // The "factory" address names ManagedDataSourceFactory, so a lookup builds a data source
        // instead of returning the reference.
        ref.add(new StringRefAddr("factory", ManagedDataSourceFactory.class.getName()));
        // props are name/value pairs; an odd count would fail on the last name with an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < props.length; i += 2) {
            ref.add(new StringRefAddr(props[i], props[i + 1]));
        }
        return ref;
    }

    /**
     * The transaction begins before the connection is taken, and the connection closes before
     * commit or rollback, so the transaction manager alone decides whether the row stays.
     */
    private static void insert(DataSource ds, TransactionManager tm, int v, boolean commit) throws Exception {
        tm.begin();
        Connection c = ds.getConnection();
        PreparedStatement ps = c.prepareStatement("insert into t values (?)");
        ps.setInt(1, v);
        ps.executeUpdate();
        c.close();
        if (commit) {
            tm.commit();
        } else {
            tm.rollback();
        }
    }

    @Test
    public void dataSourcesJoinGlobalTransactions() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, URLContextFactory.class.getName());
        InitialContext ctx = new InitialContext(env);
        GlobalTransactionManager tm = new GlobalTransactionManager();
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        Connection plain = DriverManager.getConnection(URL, "sa", "secret");
        plain.createStatement().execute("create table t(v int)");
        ManagedDataSourceFactory.setMBeanServer(mbs);
        // Names the XA class behind the plain data source; cleared in finally because it is
        // JVM-wide.
        System.setProperty("bpf.datasource.xa", "org.h2.jdbcx.JdbcDataSource");
        // Both refs name "mdsfTm" as their transactionManager, resolved in this same context.
        ctx.bind("mdsfTm", tm);
        ctx.bind("mdsfDs", ref("javax.sql.DataSource", "driverClassName", "org.h2.Driver", "url", URL,
                "username", "sa", "password", encrypt("secret"), "transactionManager", "mdsfTm"));
        // The XA ref uses "URL" and "user" rather than the "url" and "username" of the plain ref.
        ctx.bind("mdsfXa", ref("javax.sql.XADataSource", "URL", URL, "user", "sa",
                "password", encrypt("secret"), "transactionManager", "mdsfTm"));
        BPFManagedDataSource ds = null;
        try {
            BPFManagedDataSource first = (BPFManagedDataSource) ctx.lookup("mdsfDs");
            // The ObjectName carries ServerName as the text "null" and the JNDI name as Name.
            ObjectName name = new ObjectName(mbs.getDefaultDomain()
                    + ":ServerName=null,Type=DataSource,Name=mdsfDs");
            assertEquals(URL, mbs.getAttribute(name, "Url"));
            // a second lookup closes the data source registered under the same name
            ds = (BPFManagedDataSource) ctx.lookup("mdsfDs");
            assertTrue(first.isClosed());
            insert(ds, tm, 1, true);
            insert(ds, tm, 2, false);

            BPFManagedDataSource xa = (BPFManagedDataSource) ctx.lookup("mdsfXa");
            // Same instance: the factory resolved "mdsfTm" to the bound manager.
            assertSame(tm, xa.getTransactionManager());
            insert(xa, tm, 3, true);
            insert(xa, tm, 4, false);
            xa.close();

            ResultSet rs = plain.createStatement().executeQuery("select v from t order by v");
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getInt(1)).append(' ');
            }
            // Only 1 and 3, whose transactions committed, remain; 2 and 4 were rolled back.
            assertEquals("1 3 ", rows.toString());
        } finally {
            if (ds != null) {
                ds.close();
            }
            // Dropped because the in-memory database outlives the test.
            plain.createStatement().execute("drop table t");
            plain.close();
            ctx.unbind("mdsfDs");
            ctx.unbind("mdsfXa");
            ctx.unbind("mdsfTm");
            System.clearProperty("bpf.datasource.xa");
            ManagedDataSourceFactory.setMBeanServer(null);
        }
    }
}
