/*
 * Checks the JNDI context that URLContextFactory builds. Names are bound through one
 * InitialContext under a new subcontext. A second InitialContext can then look them up by full
 * path or by walking into the subcontext. A ResourceRef that names XBeanFactory comes back as an
 * ExecutorConfig on lookup.
 */
package com.melvitix.bpf.jndi;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.StringRefAddr;

import org.apache.naming.ResourceRef;
import org.junit.Test;

import com.melvitix.bpf.executors.ExecutorConfig;
import com.melvitix.bpf.jndi.factory.XBeanFactory;

public class URLContextFactoryTest {

    @Test
    public void bindLookupAndReference() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, URLContextFactory.class.getName());
        Context ctx = new InitialContext(env);
        // nanoTime keeps the subcontext name apart from any that earlier runs left in the shared
        // root.
        String sub = "urlctx" + System.nanoTime();
        ctx.createSubcontext(sub);
        try {
            ctx.bind(sub + "/value", "hello");
            ResourceRef ref = new ResourceRef(ExecutorConfig.class.getName(), null, null, null,
                    false, XBeanFactory.class.getName(), null);
            ref.add(new StringRefAddr("corePoolSize", "7"));
            ctx.bind(sub + "/pool", ref);

            // a second InitialContext sees the same shared root
            Context other = new InitialContext(env);
            assertEquals("hello", other.lookup(sub + "/value"));
            assertEquals("hello", ((Context) other.lookup(sub)).lookup("value"));
            ExecutorConfig config = (ExecutorConfig) other.lookup(sub + "/pool");
            assertEquals(7, config.getCorePoolSize());
            // The reference sets only corePoolSize, so 20 is the value the config has without that
            // setting.
            assertEquals(20, config.getMaximumPoolSize());
        } finally {
            // Both names are unbound before the subcontext is destroyed, so it is empty when
            // destroyed and the shared root is left as it was for later tests.
            ctx.unbind(sub + "/value");
            ctx.unbind(sub + "/pool");
            ctx.destroySubcontext(sub);
        }
    }
}
