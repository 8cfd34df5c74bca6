/*
 * JMX MBean that reloads the serial generator and reports its class, plus a client side that
 * broadcasts a reload to other servers. notifyReload splits the admin-urls property on "|" and
 * passes each URL to notifyOne. notifyOne connects over JMX, builds a proxy for the MBean named
 * OBJECT_NAME and invokes reload there, so each listed server rebuilds its own generator.
 */
package com.melvitix.bpf.serial;

import com.melvitix.bpf.common.GetterUtil;
import com.melvitix.bpf.common.StringUtil;
import com.melvitix.bpf.common.SystemProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * 序号管理器，用于远程调用，刷新序号内存。
 */
public class SerialManager implements SerialManagerMBean {
	
	private static Logger LOG = Logger.getLogger(SerialManager.class);
	private static String[] jmxServerURLs;

	@Override
	public void reload() {
		SerialGenerator.initialize();
		LOG.info("Serial generator reloaded");
	}
	
	public static void notifyReload() throws IOException {
		String urls = System.getProperty("admin-urls");
		if (LOG.isDebugEnabled()) {
			LOG.debug("Admin urls: " + urls);
		}
		// When ignore-notify-err is true, a failing server is logged and skipped. Otherwise the
		// first failure aborts the loop and the remaining URLs are not notified.
		boolean ignore = GetterUtil.getBoolean(SystemProperties.get("ignore-notify-err"), false);
		jmxServerURLs = StringUtil.split(urls, "|");
		
		for (String url : jmxServerURLs) {
			try {
				notifyOne(url);
			} catch (Throwable t) {
				if (!ignore) {
					throw new RuntimeException(t.getMessage(), t);
				}
				LOG.warn(t.getMessage(), t);
			}
		}
	}
	
	private static void notifyOne(String url) throws IOException, MalformedObjectNameException {
		JMXServiceURL jmxURL = new JMXServiceURL(url);
		Map<String, Object> environment = new HashMap<String, Object>();
		// Uses the JNDI RMI registry context factory for the connection.
		environment.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
		JMXConnector jmxServerConnector = JMXConnectorFactory.connect(jmxURL, environment);
		
		try {
			MBeanServerConnection conn = jmxServerConnector.getMBeanServerConnection();
			ObjectName objectName = ObjectName.getInstance(OBJECT_NAME);
			SerialManagerMBean mbean = MBeanServerInvocationHandler.newProxyInstance(conn, objectName, SerialManagerMBean.class, false);
			mbean.reload();
		} finally {
			// Closing in finally releases the connection even when the lookup or reload fails.
			jmxServerConnector.close();
		}
	
	}

	@Override
	public String getGeneratorClass() {
		return SerialGenerator.getGeneratorClass();
	}
	
	
}
