/*
 * Holds one process-wide JNDI naming context, built at class load from a properties file that maps
 * names to class names. Each configured name is bound as a resource reference whose factory is
 * XBeanFactory, so a lookup through get goes through that factory. put binds any object after
 * creating the intermediate subcontexts, reset rebinds one configured name, and rebind closes the
 * context and builds a fresh one from the file.
 */
package com.melvitix.bpf.cache;

import com.melvitix.bpf.jndi.factory.XBeanFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.log4j.Logger;
import org.apache.naming.NamingContext;
import org.apache.naming.ResourceRef;

public class GlobalContext {

	private static final Logger LOG = Logger.getLogger(GlobalContext.class);

	private static final Properties properties = new Properties();

	/**
	 * Must stay declared after properties: static fields initialize in order, and initialize loads
	 * into properties.
	 */
	private static Context context = initialize();

	@SuppressWarnings("unchecked")
	public static <T> T get(String name) {
		if (null == context) {
			return null;
		}
		try {
			return (T) context.lookup(name);
		} catch (NameNotFoundException ex) {
			return null;
		} catch (NamingException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	@SuppressWarnings("unchecked")
	public static void reset(String name) {
		String className = properties.getProperty(name);
		if (null == className) {
			return;
		}
		@SuppressWarnings("rawtypes")
		Map<String, String> map = new HashMap();
		// Rebinds a fresh reference for the name with no extra address parameters, replacing the
		// current binding.
		addObject(context, name, className, map);
	}

	public static void rebind() {
		if (null != context) {
			try {
				context.close();
			} catch (NamingException ex) {
				throw new RuntimeException(ex.getMessage());
			}
			// The new context is read again from the file, so objects bound earlier through put
			// are gone.
			context = initialize();
		}
	}

	/**
	 * @param name
	 * @param value
	 */
	public static void put(String name, Object value) {
		try {
			createSubcontexts(context, name);
			try {
				context.bind(name, value);
			} catch (NameAlreadyBoundException ex) {
				// An existing binding is overwritten instead of failing.
				context.rebind(name, value);
			}
		} catch (NamingException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	private static void createSubcontexts(Context ctx, String name)
			throws NamingException {
		Context currentContext = ctx;
		StringTokenizer tokenizer = new StringTokenizer(name, "/");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// The last token is the leaf name, so only the parent path is created: for a/b/c,
			// subcontexts a and a/b are made and c is left to the caller's bind.
			if ((token.equals("")) || (!(tokenizer.hasMoreTokens())))
				continue;
			try {
				currentContext = currentContext.createSubcontext(token);
			} catch (NamingException ne) {
				// When creating fails, the subcontext is looked up instead and descent continues
				// from it.
				currentContext = (Context) currentContext.lookup(token);
			}
		}
	}

	private static Context initialize() {
		try {
			Context ctx = new NamingContext(new Hashtable<String, Object>(),
					"GlobalCache");
			// load configuration
			File cacheFile = new File(System.getProperty("bpf.cache",
					"../conf/cache.properties"));
			// The path comes from the bpf.cache system property, defaulting to
			// ../conf/cache.properties; with no file the context starts empty.
			if (cacheFile.exists()) {
				InputStream input = new FileInputStream(cacheFile);
				try {
					properties.load(input);
				} finally {
					input.close();
				}
				// An empty map, so configured references carry only the factory address.
				@SuppressWarnings("rawtypes")
				Map<String, String> map = new HashMap();
				// load information from property file
				Iterator<?> itor = properties.keySet().iterator();
				while (itor.hasNext()) {
					String name = (String) itor.next();
					String type = properties.getProperty(name);
					addObject(ctx, name, type, map);
				}
			}
			return ctx;
		} catch (NamingException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Add an object to the JNDI tree.
	 *
	 * @param name
	 *            a <code>String</code> value
	 * @param type
	 *            a <code>String</code> value
	 * @param properties
	 *            a <code>Map</code> value
	 */
	private static void addObject(Context ctx, String name, String type,
			Map<String, String> properties) {
		Reference ref = new ResourceRef(type, null, "Shareable", "Container",
				true);
		ref.add(new StringRefAddr("factory", XBeanFactory.class.getName()));
		Iterator<?> keys = properties.keySet().iterator();
		while (keys.hasNext()) {
			String paramName = (String) keys.next();
			String paramValue = (String) properties.get(paramName);
			StringRefAddr refAddr = new StringRefAddr(paramName, paramValue);
			ref.add(refAddr);
		}
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Adding resource ref " + name + "  " + ref);
			}
			createSubcontexts(ctx, name);
			ctx.rebind(name, ref);
		} catch (NamingException e) {
			// Binding failures are only logged, so one bad entry does not stop initialize from
			// binding the rest.
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * No instance for you.
	 */
	private GlobalContext() {
	}
}
