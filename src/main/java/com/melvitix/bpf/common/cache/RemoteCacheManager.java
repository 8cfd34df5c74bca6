/*
 * Flushes a named cache on each server listed in the admin-urls system property by connecting over
 * JMX and calling flushCache on the remote CacheManagerMBean. Nodes are handled in list order, one
 * connection per node, and each connection is closed after its call. Whether one failing node
 * aborts the remaining ones depends on the remote-cache-ignore-err setting.
 */
package com.melvitix.bpf.common.cache;

import com.melvitix.bpf.common.GetterUtil;
import com.melvitix.bpf.common.StringUtil;
import com.melvitix.bpf.common.SystemProperties;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.apache.log4j.Logger;

public class RemoteCacheManager {
	private static Logger LOG = Logger.getLogger(RemoteCacheManager.class);
	private String[] jmxServerURLs ;
	private boolean ignoreNodeErr = false;

	public RemoteCacheManager() {
		String urls = System.getProperty("admin-urls");
		ignoreNodeErr = GetterUtil.getBoolean(SystemProperties
				.get("remote-cache-ignore-err"), false);
		// Entries are separated by |, so a|b yields two server URLs.
		jmxServerURLs = StringUtil.split(urls, "|");
	}

	public void clearCache(String name) throws Exception {
		try {
			for (String url : jmxServerURLs) {
				try {
					flushOneCacheServer(name, url);
				} catch (Exception e) {
					if (!ignoreNodeErr) {
						// Without the ignore flag the first failure stops the loop, leaving later
						// nodes unflushed.
						throw e;
					}
				}
			}
		} catch (Exception e) {
			LOG.error("flush cache err", e);
			throw e;
		}
	}

	private void flushOneCacheServer(String name, String url) throws Exception {
		JMXServiceURL jmxURL = new JMXServiceURL(url);
		Map environment = new HashMap();
		// JNDI lookups for the connector go through the RMI registry context factory.
		environment.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.rmi.registry.RegistryContextFactory");
		JMXConnector jmxServerConnector = JMXConnectorFactory.connect(jmxURL,
				environment);

		try {
			MBeanServerConnection con = jmxServerConnector
					.getMBeanServerConnection();
			ObjectName objectName = ObjectName
					.getInstance(CacheManagerMBean.MBEAN_NAME);
			CacheManagerMBean cm = MBeanServerInvocationHandler
			        .newProxyInstance(con, objectName,
					CacheManagerMBean.class, false);
			cm.flushCache(name);
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes the connector whether or not the flush succeeded.
			if (null != jmxServerConnector) {
				jmxServerConnector.close();
			}
		}
	}

	public static void main(String[] args) {
		RemoteCacheManager rcm = new RemoteCacheManager();
		try {
			rcm.clearCache("sample");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
