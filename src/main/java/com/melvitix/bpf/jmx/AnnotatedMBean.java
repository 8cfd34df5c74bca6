/*
 * Supplies JMX description text from Description annotations: the MBean description comes from the
 * implementation class, while attribute and operation descriptions come from the matching methods
 * on the management interface. StandardMBean calls these getDescription hooks while it builds its
 * MBeanInfo. Each hook returns an empty string when no annotation is found or when the lookup
 * throws.
 */
package com.melvitix.bpf.jmx;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * 注释型 MBean 容器
 * 
 */
public class AnnotatedMBean extends StandardMBean {

	public <T> AnnotatedMBean(T implementation, Class<T> mbeanInterface)
			throws NotCompliantMBeanException {
		super(implementation, mbeanInterface);
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		Class<?> implClass = getImplementationClass();
		try {
			Description description = implClass.getAnnotation(Description.class);
			if (description == null) {
				return "";
			} else {
				return description.value();
			}
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		Class<?> intfClass = getMBeanInterface();
		try {
			// The getter name is rebuilt from the prefix and the attribute name, so a boolean
			// attribute Running is looked up as isRunning(). getMethod sees only public methods,
			// and a miss throws NoSuchMethodException, which the catch below turns into an empty
			// description.
			String pre = (info.isIs()) ? "is" : "get";
			Method method = intfClass.getMethod(pre + info.getName());
			Description description = method.getAnnotation(Description.class);
			if (description == null) {
				return "";
			} else {
				return description.value();
			}
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		Class<?> intfClass = getMBeanInterface();
		try {
			MBeanParameterInfo[] paramInfos = info.getSignature();
			// The first interface method whose name and full parameter list match wins, which is
			// how overloads with different signatures are told apart.
			for (Method method : intfClass.getMethods()) {
				// Parameter types are matched by their Class.getName() names, as the signature
				// gives them, so primitive and array parameters match too. An operation not
				// found on the interface gives an empty description.
				Class<?>[] paramTypes = method.getParameterTypes();
				boolean found = method.getName().equals(info.getName())
						&& paramTypes.length == paramInfos.length;
				for (int i = 0; found && i < paramTypes.length; i++) {
					found = paramTypes[i].getName().equals(paramInfos[i].getType());
				}
				if (found) {
					Description description = method.getAnnotation(Description.class);
					if (description == null) {
						return "";
					} else {
						return description.value();
					}
				}
			}
			return "";
		} catch (Exception ex) {
			return "";
		}
	}
}
