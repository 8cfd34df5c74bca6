/*
 * JMX management interface for SerialManager; remote proxies look it up by OBJECT_NAME.
 */
package com.melvitix.bpf.serial;

/**
 * 序号管理器的 MBean 接口
 */
public interface SerialManagerMBean {
	public static final String OBJECT_NAME = "bpf:Name=serial-manager";
	
	public void reload();
	public String getGeneratorClass();

}
