/*
 * JNDI object factory that builds a data source from a resource reference. getObjectInstance
 * chooses the implementation class from a system property, based on the reference's class name. It
 * then instantiates that class and copies each reference address onto the matching bean property,
 * decrypting bracketed hex values and converting each value to the property's type. If
 * setMBeanServer has supplied a server, the new source is registered under a name built from its
 * JNDI name, replacing any earlier bean. An XA source is finally wrapped in a
 * BPFManagedDataSource, with an optional transaction manager looked up from JNDI.
 */
package com.melvitix.bpf.jdbc;

import com.melvitix.bpf.common.HexBinary;
import com.melvitix.bpf.jmx.AnnotatedMBean;
import com.melvitix.bpf.key.KeyChain;
import com.melvitix.bpf.key.KeyPurse;
import com.melvitix.bpf.key.KeyRing;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.XADataSource;
import javax.transaction.TransactionManager;

import org.apache.naming.ResourceRef;

public class ManagedDataSourceFactory implements ObjectFactory
{
	/**
	 * Matches a whole value made of hex digits inside square brackets, e.g. "[0aF3]", and captures
	 * the digits; such values are decrypted before use.
	 */
	private static final Pattern CIPHER_REGEX = Pattern.compile("^\\[([a-fA-F0-9]+)\\]$");
	
	/**
	 * Shared by all factory instances; while it is null, created sources are not registered.
	 */
	private static MBeanServer mbeanServer;

	/**
	 * Returns null for anything other than a ResourceRef. The four checked reflection exceptions
	 * are rewrapped as NamingException with the original as root cause; other exceptions pass
	 * through unchanged.
	 */
	public synchronized Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env)
			throws Exception
	{
		if (obj instanceof ResourceRef)
		{
			Reference ref = (Reference) obj;
			try
			{
				String className;
				// A reference typed javax.sql.DataSource gets the plain implementation; any other
				// class name selects the XA implementation, and both defaults can be overridden by
				// system properties.
				if (ref.getClassName().equals("javax.sql.DataSource"))
				{
					className = System.getProperty("bpf.datasource",
						"com.melvitix.bpf.jdbc.BPFManagedDataSource");
				}
				else
				{
					className = System.getProperty("bpf.datasource.xa",
						"org.apache.tomcat.jdbc.pool.XADataSource");
				}
				Class<?> datasourceClass = null;
				// The thread context loader is tried first. A miss there is ignored and ends in
				// the NamingException below, with no fallback to Class.forName.
				ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
				if (contextLoader != null) {
					try {
						datasourceClass = contextLoader.loadClass(className);
					} catch (ClassNotFoundException e) {
						// ignore
					}
				} else {
					try {
                        datasourceClass = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace(System.err);
                    }
				}
				if (datasourceClass == null) {
					throw new NamingException("Class not found: " + className);
				}
				// The descriptors are read once and scanned linearly for each address below.
				BeanInfo beanInfo = Introspector.getBeanInfo(datasourceClass);
                PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
                Object datasource = datasourceClass.newInstance();
                // Iterate over the properties and assign properties in the datasource
                Enumeration<RefAddr> e = ref.getAll();
                while (e.hasMoreElements()) {
                    RefAddr ra = e.nextElement();
                    String propName = ra.getType();
                    // These reserved attributes configure the reference itself, not the bean, so
                    // they are skipped.
                    if (propName.equals("factory") ||
                        propName.equals("scope") ||
                        propName.equals("description") ||
                        propName.equals("auth") ||
                        propName.equals("singleton")) {
                        continue;
                    }

                    // Content is treated as a String; a value like "[ab12]" is decrypted first,
                    // and anything else is used as written.
                    String value = (String)ra.getContent();
                    Matcher matcher = CIPHER_REGEX.matcher(value);
                    if (matcher.matches())
                    {
                    	value = decrypt(matcher.group(1));
                    }
                    Object[] valueArray = new Object[1];
                    int i = 0;
                    // Names must match exactly, and the loop stops at the first match; an address
                    // with no matching property is silently ignored.
                    for (i = 0; i < propertyDescriptors.length; i++) {
                        if (propertyDescriptors[i].getName().equals(propName)) {
                            Class<?> propType = propertyDescriptors[i].getPropertyType();
                            if (propType.equals(String.class)) {
                                valueArray[0] = value;
                            } else if (propType.equals(Character.class)||
                                    propType.equals(Character.TYPE)) {
                                // Only the first character is kept; an empty value throws
                                // StringIndexOutOfBoundsException.
                                valueArray[0] = new Character(value.charAt(0));
                            } else if (propType.equals(Byte.class) ||
                                    propType.equals(Byte.TYPE)) {
                                // The numeric constructors throw NumberFormatException on
                                // malformed text, and that exception is not rewrapped as
                                // NamingException.
                                valueArray[0] = new Byte(value);
                            } else if (propType.equals(Short.class) ||
                                    propType.equals(Short.TYPE)) {
                                valueArray[0] = new Short(value);
                            } else if (propType.equals(Integer.class) ||
                                    propType.equals(Integer.TYPE)) {
                                valueArray[0] = new Integer(value);
                            } else if (propType.equals(Long.class) ||
                                    propType.equals(Long.TYPE)) {
                                valueArray[0] = new Long(value);
                            } else if (propType.equals(Float.class) ||
                                    propType.equals(Float.TYPE)) {
                                valueArray[0] = new Float(value);
                            } else if (propType.equals(Double.class) ||
                                    propType.equals(Double.TYPE)) {
                                valueArray[0] = new Double(value);
                            } else if (propType.equals(Boolean.class) ||
                                    propType.equals(Boolean.TYPE)) {
                                // Parsing is lenient: only "true", in any case, gives true, and
                                // any other text gives false.
                                valueArray[0] = new Boolean(value);
                            } else if (propType.equals(TransactionManager.class)) { 
                            	// For a TransactionManager property, the value is a JNDI name,
                            	// resolved with the environment passed to this factory.
                            	InitialContext initCtx = new InitialContext(env);
                            	valueArray[0] = initCtx.lookup(value);
                            }else {
                                throw new NamingException
                                    ("String conversion for property type '" +
                                     propType.getName() + "' not available");
                            }
                            Method setProp =
                                propertyDescriptors[i].getWriteMethod();
                            // A read-only property fails the whole lookup rather than being
                            // skipped.
                            if (setProp != null) {
                                setProp.invoke(datasource, valueArray);
                            } else {
                                throw new NamingException(
                                    "Write not allowed for property: " + 
                                    propName);
                            }
                            break;
                        }
                    }
                }
                if (mbeanServer != null && (datasource instanceof DataSourceMBean))
                {
                	try
					{
	                	// If a source is re-created under the same JNDI name, the previous bean is
	                	// closed and unregistered first, so registerMBean does not fail on a
	                	// duplicate name.
	                	ObjectName beanName = getMBeanName(name);
                        if (mbeanServer.isRegistered(beanName))
                        {
                            mbeanServer.invoke(beanName, "close", new Object[0], new String[0]);
                            mbeanServer.unregisterMBean(beanName);
                  
                        }
						mbeanServer.registerMBean(new AnnotatedMBean(
								(DataSourceMBean)datasource, 
								DataSourceMBean.class),
								beanName);
					}
					catch (Exception ex)
					{
					    // Any registration failure aborts creation, so the configured source is
					    // not returned.
					    NamingException ne = new NamingException(ex.getMessage());
					    ne.setRootCause(ex);
					    throw ne;
					}
                }
                // Non-XA sources are returned as configured; XA sources are wrapped so callers
                // receive a BPFManagedDataSource.
                if (!(datasource instanceof XADataSource))
                {
                    return datasource;
                }
                BPFManagedDataSource ds = new BPFManagedDataSource();
                ds.setXaDataSourceInstance((XADataSource) datasource);
                // If present, the transactionManager address is resolved again as a JNDI name for
                // the wrapper; without it, setTransactionManager is never called.
                RefAddr tmAddr = ref.get("transactionManager");
                if (tmAddr != null)
                {
                	TransactionManager tm = 
                			(TransactionManager)new InitialContext(env).lookup((String)tmAddr.getContent());
                	ds.setTransactionManager(tm);
                }
                return ds;
			}
			catch (IntrospectionException e)
			{
			    NamingException ne = new NamingException(e.getMessage());
                ne.setRootCause(e);
                throw ne;
			}
			catch (IllegalAccessException e)
			{
			    NamingException ne = new NamingException(e.getMessage());
                ne.setRootCause(e);
                throw ne;
			}
			catch (InstantiationException e)
			{
			    NamingException ne = new NamingException(e.getMessage());
                ne.setRootCause(e);
                throw ne;
			}
			catch (InvocationTargetException e)
			{
                NamingException ne = new NamingException(e.getMessage());
                ne.setRootCause(e);
                throw ne;
			}
		}
		return null;
	}
	
	/**
	 * Uses the key "datasource" from the "resources" ring of the system key chain, with a cipher
	 * named by that key's algorithm. The captured hex text is reversed before decoding, and the
	 * plaintext bytes are read as ISO-8859-1. Checked failures become a RuntimeException, so they
	 * escape the NamingException wrapping in getObjectInstance.
	 */
	private String decrypt(String cipherText)
	{
		KeyPurse purse = KeyPurse.newInstance();
		KeyChain chain = purse.getKeyChain(KeyPurse.SYSTEM_KEYCHAIN);
		KeyRing ring = chain.getKeyRing("resources");
		Key key = ring.getKey("datasource");
		try
		{
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, key);
			StringBuilder builder = new StringBuilder();
			builder.append(cipherText);
			builder.reverse();
			byte[] encrypted = HexBinary.decode(builder.toString());
			byte[] decrypted = cipher.doFinal(encrypted);
			return new String(decrypted, "ISO8859-1");
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Decrypt failure", e);
		}
	}
    
	private ObjectName getMBeanName(Name name)
			throws MalformedObjectNameException
	{
		String domain = mbeanServer.getDefaultDomain();
		String serverName = System.getProperty("server-name");
		// Example: default domain d, server-name property s1 and JNDI name jdbc/app give
		// "d:ServerName=s1,Type=DataSource,Name=jdbc/app"; an unset property puts the text "null"
		// in place of s1.
		return new ObjectName(domain + ":ServerName=" + serverName + ",Type=DataSource,Name=" + name);
	}

	/**
	 * Sets the server used by every factory instance; passing null turns registration off.
	 */
	public static void setMBeanServer(MBeanServer beanServer)
	{
		mbeanServer = beanServer;		
	}
}
