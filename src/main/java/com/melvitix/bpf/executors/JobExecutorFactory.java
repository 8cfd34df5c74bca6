/*
 * Builds JobExecutor pools for JNDI lookups. For a ResourceRef, getObjectInstance creates a pool
 * named after the lookup name and adds a ThreadCleaner listener first. It then applies each
 * reference address: container keys are skipped, "listeners" instantiates the listed classes, and
 * every other key is converted to the matching JobExecutor property type and set. Unlike
 * ExecutorFactory, a bad entry raises NamingException rather than being logged. The pool is
 * registered as an MBean when setMBeanServer has supplied a server.
 */
package com.melvitix.bpf.executors;

import com.melvitix.bpf.jmx.AnnotatedMBean;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.naming.ResourceRef;

/**
 * Factory for creating {@link JobExecutor} objects from JNDI references.
 */
public class JobExecutorFactory implements ObjectFactory {

	/**
	 * Shared by every factory instance, and null until setMBeanServer is called.
	 */
	private static MBeanServer mbeanServer;

	public Object getObjectInstance(Object obj, Name name, Context ctx,
			Hashtable<?, ?> env) throws Exception {
		// Any other kind of reference yields null, which under the ObjectFactory contract means
		// this factory cannot create the object.
		if (obj instanceof ResourceRef) {
			try {
				Reference ref = (Reference) obj;
				BeanInfo bi = Introspector.getBeanInfo(JobExecutor.class);
				PropertyDescriptor[] pda = bi.getPropertyDescriptors();
				JobExecutor executor = new JobExecutor();
				executor.setName(name.toString());
				executor.addJobListener(new ThreadCleaner());
				Enumeration<RefAddr> enumer = ref.getAll();
				while (enumer.hasMoreElements()) {
					RefAddr ra = enumer.nextElement();
					String propName = ra.getType();
					// These are attributes of the naming resource itself, not pool settings.
					if (propName.equals("factory")
							|| propName.equals("scope")
							|| propName.equals("auth")
							|| propName.equals("singleton")) {
						continue;
					}
					// The content is cast to String, so an address holding any other type fails
					// with ClassCastException, which is not wrapped.
					String value = (String) ra.getContent();
					if (propName.equals("listeners")) {
						if (value.trim().length() == 0) {
							continue;
						}
						// Example: "a.L1, a.L2" adds two listeners after the ThreadCleaner.
						String[] array = value.trim().split("\\s*,\\s*");
						ClassLoader tcl = Thread.currentThread()
								.getContextClassLoader();
						for (String beanClassName : array) {
							Class<?> listenerClass = null;
							if (tcl != null) {
								try {
									listenerClass = tcl
											.loadClass(beanClassName);
								} catch (ClassNotFoundException e) {
								}
							} else {
								try {
									listenerClass = Class.forName(beanClassName);
								} catch (ClassNotFoundException e) {
								}
							}
							// Unlike ExecutorFactory, a listener class that cannot be found fails
							// the whole lookup.
							if (listenerClass == null) {
								throw new NamingException("Class not found: "
										+ beanClassName);
							}
							JobListener listener = (JobListener) listenerClass
									.newInstance();
							executor.addJobListener(listener);
						}
						continue;
					}
					Object[] valueArray = new Object[1];
					int i = 0;
					// Linear search of the JobExecutor property descriptors. i reaches pda.length
					// only when no name matched, and the check after the loop turns that into an
					// error.
					for (i = 0; i < pda.length; i++) {
						if (pda[i].getName().equals(propName)) {
							Class<?> propType = pda[i].getPropertyType();
							if (propType.equals(String.class)) {
								valueArray[0] = value;
							} else if (propType.equals(Character.class)
									|| propType.equals(char.class)) {
								valueArray[0] = new Character(value.charAt(0));
							} else if (propType.equals(Byte.class)
									|| propType.equals(byte.class)) {
								valueArray[0] = new Byte(value);
							} else if (propType.equals(Short.class)
									|| propType.equals(short.class)) {
								valueArray[0] = new Short(value);
							} else if (propType.equals(Integer.class)
									|| propType.equals(int.class)) {
								valueArray[0] = new Integer(value);
							} else if (propType.equals(Long.class)
									|| propType.equals(long.class)) {
								valueArray[0] = new Long(value);
							} else if (propType.equals(Float.class)
									|| propType.equals(float.class)) {
								valueArray[0] = new Float(value);
							} else if (propType.equals(Double.class)
									|| propType.equals(double.class)) {
								valueArray[0] = new Double(value);
							} else if (propType.equals(Boolean.class)
									|| propType.equals(boolean.class)) {
								// new Boolean(value) is true only for "true" in any letter case.
								valueArray[0] = new Boolean(value);
							} else {
								throw new NamingException(
										"String conversion for property type '"
												+ propType.getName()
												+ "' not available");
							}
							Method setProp = pda[i].getWriteMethod();
							if (setProp != null) {
								setProp.invoke(executor, valueArray);
							} else {
								throw new NamingException(
										"Write not allowed for property: "
												+ propName);
							}
							break;
						}
					}
					if (i == pda.length) {
						throw new NamingException(
								"No set method found for property: " + propName);
					}
				}
				if (mbeanServer != null) {
					try {
						Object mbean = new AnnotatedMBean(executor, ExecutorMBean.class);
						mbeanServer.registerMBean(mbean, getMBeanName(name));
					} catch (Exception ex) {
						// Registration errors are wrapped in a NamingException that carries the
						// original as its root cause.
						NamingException ne = new NamingException(
								ex.getMessage());
						ne.setRootCause(ex);
						throw ne;
					}
				}
				return executor;
			} catch (IntrospectionException e) {
				NamingException ne = new NamingException(e.getMessage());
				ne.setRootCause(e);
				throw ne;
			} catch (IllegalAccessException e) {
				NamingException ne = new NamingException(e.getMessage());
				ne.setRootCause(e);
				throw ne;
			} catch (InstantiationException e) {
				NamingException ne = new NamingException(e.getMessage());
				ne.setRootCause(e);
				throw ne;
			} catch (InvocationTargetException e) {
				NamingException ne = new NamingException(e.getMessage());
				ne.setRootCause(e);
				throw ne;
			}
		} else {
			return null;
		}
	}

	private ObjectName getMBeanName(Name name)
			throws MalformedObjectNameException {
		// Uses the same name layout as ExecutorFactory, with the JNDI name as the Name value.
		String domain = mbeanServer.getDefaultDomain();
		String serverName = System.getProperty("server-name");
		return new ObjectName(domain + ":ServerName=" + serverName
				+ ",Type=Executor,Name=" + name);
	}

	public static void setMBeanServer(MBeanServer beanServer) {
		mbeanServer = beanServer;
	}

}
