import com.melvitix.bpf.common.cache.CacheManager;
import com.melvitix.bpf.common.cache.CacheManagerMBean;
import com.melvitix.bpf.common.cache.CacheUtils;
import com.melvitix.bpf.common.cache.SampleBackEnd;
import com.melvitix.bpf.executors.ExecutorFactory;
import com.melvitix.bpf.executors.JobExecutorFactory;
import com.melvitix.bpf.jdbc.ManagedDataSourceFactory;
import com.melvitix.bpf.serial.SerialManager;
import com.melvitix.bpf.serial.SerialManagerMBean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.BasicConfigurator;

/**
 * The host application's part of a bpf node: it hands the platform MBeanServer to the factories,
 * registers the cache and serial managers there and the "sample" cache backend, reads one value of
 * that cache, and then stays up until stopped.
 */
public class Node {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ExecutorFactory.setMBeanServer(server);
        JobExecutorFactory.setMBeanServer(server);
        ManagedDataSourceFactory.setMBeanServer(server);
        CacheManager cacheManager = new CacheManager();
        server.registerMBean(cacheManager, new ObjectName(CacheManagerMBean.MBEAN_NAME));
        server.registerMBean(new SerialManager(), new ObjectName(SerialManagerMBean.OBJECT_NAME));
        CacheUtils.registerBackend(new SampleBackEnd());
        System.out.println("sample/now = " + cacheManager.getFromCache("sample", "now"));
        Thread.sleep(Long.MAX_VALUE);
    }
}
