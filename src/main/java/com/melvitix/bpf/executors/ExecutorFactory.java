/*
 * Creates and caches named thread pools from an XML configuration. A static initializer reads
 * conf/executors.xml under the bpf.home system property, or else META-INF/executors.xml from the
 * class path. The root element becomes the default config, and each nested element becomes a
 * config keyed by its dotted element path. getExecutor maps a name to the nearest config by dotted
 * prefix, builds a JobExecutor from it once and caches it under the config's name. When
 * setMBeanServer has supplied a server, the pool is also registered over JMX. Reloading a config
 * shuts down the pool built from its earlier settings.
 */
package com.melvitix.bpf.executors;

import com.melvitix.bpf.jmx.AnnotatedMBean;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class ExecutorFactory {

    private static final Logger LOG = Logger.getLogger(ExecutorFactory.class);

    /**
     * Used for every name that matches no config. loadConfig names it "default" and fills it from
     * the attributes of the XML root element.
     */
    private static final ExecutorConfig defaultConfig = new ExecutorConfig();

    /**
     * Built pools keyed by config name. getExecutor reads and fills this map only while holding
     * its lock.
     */
    private static final Map<String, ExecutorService> executors = new HashMap<String, ExecutorService>();

    /**
     * Configs keyed by the dotted path of element names below the root. For example, a root
     * holding <order><pay/></order> yields the keys "order" and "order.pay".
     */
    private static final Map<String, ExecutorConfig> configs = new HashMap<String, ExecutorConfig>();

    /**
     * Stays null until setMBeanServer is called. Only pools created after that call are
     * registered.
     */
    private static MBeanServer mbeanServer;

    static {
        // If bpf.home is unset, the parent is null and File treats "conf/executors.xml" as a path
        // relative to the working directory.
        File file = new File(System.getProperty("bpf.home"), "conf/executors.xml");
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities in the configuration
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (file.exists()) {
                LOG.info("Load executor config from 'conf/executors.xml'");
                loadConfig(builder.build(file));
            } else {
                // The context class loader is tried first for the class-path resource, and the
                // class's own loader is used only when the thread has none.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = ExecutorFactory.class.getClassLoader();
                }
                InputStream stream = loader.getResourceAsStream("META-INF/executors.xml");
                if (stream != null) {
                    LOG.info("Load executor config from classpath: 'META-INF/executors.xml'");
                    try {
                        loadConfig(builder.build(stream));
                    } finally {
                        stream.close();
                    }
                }
            }
        } catch (Exception e) {
            // A parse or I/O failure is only logged. No config gets loaded, so every lookup falls
            // back to the default config.
            LOG.error(e);
        }
    }

    /**
     * 创建缓冲的线程池,线程池无长度限制
     * 
     * @param name
     * @return
     */
    public static ExecutorService createExecutorService(String name) {
        // Returns an unbounded cached pool whose threads come from ThreadCreator with this name.
        // It is neither stored in the executors map nor registered as an MBean.
        return Executors.newCachedThreadPool(new ThreadCreator(name));
    }
    
    /**
     * 根据配置方式创建线程池服务
     * @param config
     * @return
     */
    public static ExecutorService createExecutorService(ExecutorConfig config) {
        JobExecutor executor = new JobExecutor();
        executor.setName(config.getName());
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaximumPoolSize(config.getMaximumPoolSize());
        executor.setKeepAliveTime(config.getKeepAliveTime());
        executor.setQueueType(config.getQueueType());
        executor.setQueueCapacity(config.getQueueCapacity());
        executor.setRejectedPolicy(config.getRejectedPolicy());
        executor.setThreadDaemon(config.isThreadDaemon());
        executor.allowCoreThreadTimeout(config.isAllowCoreThreadTimeout());
        String listeners = config.getListeners();
        // Listeners are a comma-separated list of class names, trimmed around the commas. A
        // class that cannot be loaded or instantiated is logged and skipped, so the pool still
        // starts.
        if (listeners != null && listeners.trim().length() > 0) {
            // Example: " a.L1 , a.L2 " trims and splits into "a.L1" and "a.L2".
            String[] array = listeners.trim().split("\\s*,\\s*");
            ClassLoader tcl = Thread.currentThread().getContextClassLoader();
            for (String className : array) {
                Class<?> listenerClass = null;
                if (tcl != null) {
                    try {
                        listenerClass = tcl.loadClass(className);
                    } catch (ClassNotFoundException e) {
                    }
                } else {
                    try {
                        listenerClass = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                    }
                }
                if (listenerClass == null) {
                    LOG.error("Class not found: " + className);
                } else {
                    try {
                        JobListener listener = (JobListener)listenerClass.newInstance();
                        executor.addJobListener(listener);
                    } catch (Exception ex) {
                        LOG.error(ex.getMessage(), ex);
                    }
                }
            }
        }
        // If an MBean is already registered under the same object name, it is unregistered first
        // so the new pool takes its place. Registration errors are only logged, and the pool is
        // still returned.
        if (mbeanServer != null) {
            try {
                ObjectName beanName = getMBeanName(config.getName());
                if (mbeanServer.isRegistered(beanName)) {
                    mbeanServer.unregisterMBean(beanName);
                }
                mbeanServer.registerMBean(new AnnotatedMBean(executor, ExecutorMBean.class), beanName);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
        return executor;
    }

    /**
     * 根据名称返回Executor
     * 
     * @param name
     * @return
     */
    public static Executor getExecutor(String name) {
        // Lookup and creation both happen under the map's lock, so two threads asking for the same
        // name end up sharing one pool.
        synchronized (executors) {
            ExecutorService executor = executors.get(name);
            if (executor != null) {
                return executor;
            }
            ExecutorConfig config = findConfig(name);
            if (config != null) {
                // Several names can resolve to one config. For example, "order.pay.retry" falls
                // back to "order.pay". The pool is therefore looked up and stored under the
                // config's name and shared, while the first lookup above only hits for a name that
                // equals a config name.
                executor = executors.get(config.getName());
                if (executor != null) {
                    return executor;
                }
                executors.put(config.getName(), executor = createExecutorService(config));
                return executor;
            }
        }
        return createExecutorService(name);
    }

    protected static ExecutorConfig findConfig(String name) {
        // Drops the last dotted segment until a config matches. For example, "a.b.c" tries
        // "a.b.c", then "a.b", then "a", and then uses the default. A name whose only dot is at
        // index 0, such as ".x", is not shortened because indexOf must be above 0.
        ExecutorConfig config = configs.get(name);
        while (config == null && name.indexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
            config = configs.get(name);
        }
        if (config == null) {
            LOG.warn("Can not get executor config for '" + name + "', use default " + defaultConfig);
            config = defaultConfig;
        } else {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Got executor config for '" + name + "', " + config);
            }
        }
        return config;
    }

    protected static void loadConfig(Document document) {
        // Clearing the map first makes a reload replace the previous configs rather than merge
        // with them.
        configs.clear();
        loadConfig(document.getRootElement(), null);
    }

    protected static void loadConfig(Element element, String parent) {
        String name;
        // The root element (parent null) sets up the default config and adds no segment to the
        // path. Its children are named by their element name, and deeper elements by parent + "."
        // + name.
        if (parent == null) {
            name = "";
            defaultConfig.setName("default");
            List<Attribute> attributes = element.getAttributes();
            if (!attributes.isEmpty()) {
                loadAttributes(defaultConfig, element);
            }
        } else {
            name = (parent.length() == 0) ? element.getName() : parent + "." + element.getName();
            // Any pool already built for this path is removed and shut down, so the next
            // getExecutor builds a new one from the reloaded settings.
            ExecutorService executor = executors.remove(name);
            if (executor != null) {
                executor.shutdown();
            }
            // If the same path appears twice, the later element's attributes are applied over the
            // earlier config. Attributes it does not set keep their earlier values.
            ExecutorConfig config = configs.get(name);
            if (config == null) {
                configs.put(name, config = new ExecutorConfig());
                config.setName(name);
            }
            List<Attribute> attributes = element.getAttributes();
            if (!attributes.isEmpty()) {
                loadAttributes(config, element);
            }
        }
        List<Element> children = element.getChildren();
        if (!children.isEmpty()) {
            for (Element child : children) {
                loadConfig(child, name);
            }
        }
    }

    protected static void loadAttributes(ExecutorConfig config, Element element) {
        try {
            // Each ExecutorConfig bean property is matched to an XML attribute of the same name,
            // so attributes with no matching property are ignored. For example, corePoolSize="4"
            // becomes setCorePoolSize(new Integer("4")).
            BeanInfo bi = Introspector.getBeanInfo(ExecutorConfig.class);
            PropertyDescriptor[] pda = bi.getPropertyDescriptors();
            for (PropertyDescriptor pd : pda) {
                String name = pd.getName();
                String value = element.getAttributeValue(name);
                if (value != null) {
                    Object[] valueArray = new Object[1];
                    Class<?> propType = pd.getPropertyType();
                    if (propType.equals(String.class)) {
                        valueArray[0] = value;
                    } else if (propType.equals(Character.class) || propType.equals(char.class)) {
                        // Only the first character is used. An empty value throws, and the outer
                        // catch then ends the loop.
                        valueArray[0] = new Character(value.charAt(0));
                    } else if (propType.equals(Byte.class) || propType.equals(byte.class)) {
                        valueArray[0] = new Byte(value);
                    } else if (propType.equals(Short.class) || propType.equals(short.class)) {
                        valueArray[0] = new Short(value);
                    } else if (propType.equals(Integer.class) || propType.equals(int.class)) {
                        valueArray[0] = new Integer(value);
                    } else if (propType.equals(Long.class) || propType.equals(long.class)) {
                        valueArray[0] = new Long(value);
                    } else if (propType.equals(Float.class) || propType.equals(float.class)) {
                        valueArray[0] = new Float(value);
                    } else if (propType.equals(Double.class) || propType.equals(double.class)) {
                        valueArray[0] = new Double(value);
                    } else if (propType.equals(Boolean.class) || propType.equals(boolean.class)) {
                        // parseBoolean gives true only for "true" in any letter case. Any other
                        // text gives false.
                        valueArray[0] = Boolean.parseBoolean(value);
                    } else {
                        LOG.error("String conversion for property type '" + propType.getName() + "' not available");
                    }
                    Method setProp = pd.getWriteMethod();
                    if (setProp != null) {
                        setProp.invoke(config, valueArray);
                    } else {
                        LOG.error("Write not allowed for property: " + name);
                    }
                }
            }
        } catch (Exception ex) {
            // One bad value, such as non-numeric text for an integer property, lands here. It ends
            // the loop, so the properties not yet visited are left unset.
            LOG.error(ex.getMessage(), ex);
        }
    }

    protected static void shutdown() {
        // Requests an orderly shutdown of each cached pool. The map entries themselves are kept.
        for (ExecutorService executor : executors.values()) {
            executor.shutdown();
        }
    }

    private static ObjectName getMBeanName(String name) throws MalformedObjectNameException {
        // Example: domain "DefaultDomain", server-name "s1" and name "order" give
        // DefaultDomain:ServerName=s1,Type=Executor,Name=order. An unset server-name property
        // appears as the text null.
        String domain = mbeanServer.getDefaultDomain();
        String serverName = System.getProperty("server-name");
        return new ObjectName(domain + ":ServerName=" + serverName + ",Type=Executor,Name=" + name);
    }
    
    public static void setMBeanServer(MBeanServer beanServer) {
        // Only pools created after this call are registered, so it should run before the first
        // getExecutor.
        mbeanServer = beanServer;
    }

}
