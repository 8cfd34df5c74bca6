/*
 * Exposes any object as a DynamicMBean by introspecting its JavaBeans properties and methods.
 * getMBeanInfo builds the metadata once and caches it, and while building it fills attributeMap
 * and operationMap. getAttribute, setAttribute and invoke then look members up in those maps and
 * call them reflectively on the wrapped resource, so getMBeanInfo must run first or every lookup
 * misses. Readable properties become attributes, methods not named get, is or set become
 * operations, and members declared by Object are left out of both.
 */
package com.melvitix.bpf.jmx;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * 反射型 MBean 容器
 * 
 */
public class ReflectedMBean implements DynamicMBean {
	
	/**
	 * Holds the metadata from the first completed build; volatile so a value cached by one thread
	 * is seen by others.
	 */
	private volatile MBeanInfo cachedMBeanInfo;
	private final Object resource;
	
	// 属性映射列表
	private Map<String, PropertyDescriptor> attributeMap 
			= new HashMap<String, PropertyDescriptor>();
	
	// 操作映射列表
	private Map<String, MethodDescriptor> operationMap 
			= new HashMap<String, MethodDescriptor>();
	
	public ReflectedMBean(Object resource) {
		this.resource = resource;
	}
    
    @Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // Keys are Introspector property names, so a getter getTimeout is reached as "timeout".
        PropertyDescriptor property = attributeMap.get(attribute);
        if (property == null) {
            throw new AttributeNotFoundException("Attribute '" + attribute + "' not found");
        }
		// Runtime exceptions from the reflective call pass through unchanged; an exception thrown
		// inside the getter is unwrapped into a RuntimeException carrying the real cause; any
		// other checked failure, such as IllegalAccessException, becomes an MBeanException.
		try {
			return property.getReadMethod().invoke(resource);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex.getMessage(), ex.getTargetException());
		} catch (Exception ex) {
			throw new javax.management.MBeanException(ex, ex.getMessage());
		}
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        PropertyDescriptor property = attributeMap.get(attribute.getName());
        // A read-only property has no write method and can't be set.
        if (property == null || property.getWriteMethod() == null) {
            throw new AttributeNotFoundException("Attribute '" + attribute + "' not found");
        }
		// IllegalArgumentException, raised when the value has the wrong type for the setter, is
		// caught before the RuntimeException clause because it is a subclass of it; in the other
		// order it would escape unconverted instead of becoming InvalidAttributeValueException.
		try {
			property.getWriteMethod().invoke(resource, attribute.getValue());
			return;
		} catch (IllegalArgumentException ex) {
			throw new InvalidAttributeValueException("Invalid value " + attribute.getValue());
		} catch (IllegalAccessException ex) {
			throw new javax.management.MBeanException(ex, ex.getMessage());
		} catch (RuntimeException ex) {
			throw ex;
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex.getMessage(), ex.getTargetException());
		}
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
        // Names that fail for any reason are dropped silently, so asking for three names of which
        // one is unknown yields a list of two.
        AttributeList result = new AttributeList(attributes.length);
        for (String attrName : attributes) {
            try {
                Object attrValue = getAttribute(attrName);
                result.add(new Attribute(attrName, attrValue));
            } catch (Exception e) { }
        }
        return result;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
        // Only attributes whose setter ran without error appear in the result, carrying the values
        // as given rather than values read back from the resource.
        AttributeList result = new AttributeList(attributes.size());
        for (Object attrObj : attributes) {
        	Attribute attr = (Attribute) attrObj;
            try {
                setAttribute(attr);
                result.add(new Attribute(attr.getName(), attr.getValue()));
            } catch (Exception e) { }
        }
        return result;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// Operations are found by name alone; the signature argument is not consulted. An unknown
		// name throws a plain RuntimeException.
		MethodDescriptor descriptor = operationMap.get(actionName);
        if (descriptor == null) {
            throw new RuntimeException("Operation '" + actionName + "' not found");
        }
		try {
			return descriptor.getMethod().invoke(resource, params);
		} catch (IllegalAccessException ex) {
			throw new ReflectionException(ex, ex.getMessage());
		} catch (RuntimeException ex) {
			throw ex;
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex.getMessage(), ex.getTargetException());
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
        try {
            // A failing override of getCachedMBeanInfo is only logged, and the metadata is then
            // rebuilt from scratch.
            MBeanInfo cached = getCachedMBeanInfo();
            if (cached != null) {
                return cached;
            }
        } catch (RuntimeException x) {
        	System.err.println("getMBeanInfo, failed to get cached MBeanInfo: " + x);
        }
        BeanInfo bi;
        try {
        	// Introspection of the runtime class includes members inherited from Object, which is
        	// why the attribute and operation builders skip those explicitly.
        	bi = Introspector.getBeanInfo(resource.getClass());
		} catch (IntrospectionException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
        String cname = resource.getClass().getName();
        String text = getDescription();
        MBeanConstructorInfo[] ctors = getConstructors(bi);
        // Building attributes and operations also fills attributeMap and operationMap as a side
        // effect; constructors and notifications come back as empty arrays and the descriptor as
        // null.
        MBeanAttributeInfo[] attrs = getAttributes(bi);
        MBeanOperationInfo[] ops = getOperations(bi);
        MBeanNotificationInfo[] ntfs = getNotifications(bi);
        Descriptor desc = getDescriptor(bi);
        MBeanInfo nmbi = new MBeanInfo(cname, text, attrs, ctors, ops, ntfs, desc);
        try {
            // A caching failure is only logged; the built metadata is still returned, and the next
            // call rebuilds it.
            cacheMBeanInfo(nmbi);
        } catch (RuntimeException x) {
        	System.err.println("cacheMBeanInfo, failed to cache MBeanInfo: " + x);
        }
        return nmbi;
	}
	
	// ------------------------------------------------- Instance Methods

	public String getDescription() {
		// Returns null, so the MBeanInfo carries no description unless a subclass overrides this.
		return null;
	}

    protected void cacheMBeanInfo(MBeanInfo info) {
        cachedMBeanInfo = info;
    }

    protected MBeanInfo getCachedMBeanInfo() {
        return cachedMBeanInfo;
    }

    private MBeanConstructorInfo[] getConstructors(BeanInfo bi) {
        return new MBeanConstructorInfo[0];
    }
    
	private MBeanAttributeInfo[] getAttributes(BeanInfo bi) {
		PropertyDescriptor[] descriptors = bi.getPropertyDescriptors();
		List<MBeanAttributeInfo> attributeInfos 
				= new ArrayList<MBeanAttributeInfo>(descriptors.length + 1);
        for (int i = 0; i < descriptors.length; i++) {
        	try {
        		PropertyDescriptor descriptor = descriptors[i];
        		// Write-only properties are skipped here, and since setAttribute looks in
        		// attributeMap, they cannot be set either.
        		Method method = descriptor.getReadMethod();
        		if (method == null) {
        			continue;
        		}
        		// Excludes getClass, which the Introspector reports as a property named "class".
        		if (method.getDeclaringClass() == Object.class) {
        			continue;
        		}
				attributeInfos.add(new MBeanAttributeInfo(
						descriptor.getName(), descriptor.getShortDescription(), 
						descriptor.getReadMethod(), descriptor.getWriteMethod()));
	            attributeMap.put(descriptor.getName(), descriptor);
			} catch (javax.management.IntrospectionException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
        }
        return attributeInfos.toArray(new MBeanAttributeInfo[attributeInfos.size()]);
	}
	
	private MBeanOperationInfo[] getOperations(BeanInfo bi) {
		MethodDescriptor[] descriptors = bi.getMethodDescriptors();
		List<MBeanOperationInfo> operationInfos 
				= new ArrayList<MBeanOperationInfo>(descriptors.length + 1);
        for (int i = 0; i < descriptors.length; i++) {
        	MethodDescriptor descriptor = descriptors[i];
    		String name = descriptor.getName();
    		if (descriptor.getMethod().getDeclaringClass() == Object.class) {
    			continue;
    		}
    		// The filter looks only at the name prefix, so any method starting with set, get or
    		// is, whatever its parameters, is never exposed as an operation.
    		if (name.startsWith("set")) {
    			continue; // setter method
    		}
    		if (name.startsWith("get") || name.startsWith("is")) {
    			continue; // getter method
    		}
    		operationInfos.add(new MBeanOperationInfo(
    				descriptor.getShortDescription(), descriptor.getMethod()));
            // The map is keyed by method name, so overloaded methods share one entry and the last
            // one put replaces the earlier ones.
            operationMap.put(descriptor.getName(), descriptor);
        }
        return operationInfos.toArray(new MBeanOperationInfo[operationInfos.size()]);
    }
    
    private MBeanNotificationInfo[] getNotifications(BeanInfo bi) {
        return new MBeanNotificationInfo[0];
    }
    
    private Descriptor getDescriptor(BeanInfo bi) {
        return null;
    }

}
