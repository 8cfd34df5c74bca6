package com.melvitix.bpf.key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * The KeyPurse provides access to a key chain.<br>
 * <P>
 * The implementation is resolved in the following order (a specific
 * implementation can be configured by setting the system property
 * <code>com.melvitix.bpf.key.KeyPurse</code> to the desired class name, or in
 * <code>META-INF/services/com.melvitix.bpf.key.KeyPurse</code> of any jar file on
 * the class path):
 * <ol>
 * <li>Load the class defined by the <code>com.melvitix.bpf.key.KeyPurse</code>
 * system property, using the Thread Context Class Loader and falling back to
 * the ClassLoader that loaded this class.</li>
 * <li>Load the implementation configured in
 * <code>META-INF/services/com.melvitix.bpf.key.KeyPurse</code>, looked up with the
 * Thread Context Class Loader (if set) and otherwise with the ClassLoader that
 * loaded this class.</li>
 * <li>Fall back to the default implementation included in this library</li>
 * </ol>
 */
public abstract class KeyPurse {

	/**
	 * The keychain for system
	 */
	public static String SYSTEM_KEYCHAIN = "system";
	/**
	 * The system property name and service file name used to configure the
	 * provider class (<code>com.melvitix.bpf.key.KeyPurse</code>).
	 */
	private static final String DEFAULT_PROPERTY_NAME = KeyPurse.class.getName();

	/**
	 * Debug flag. Can be set via the <code>bpf.key.debug</code>
	 * system property to "true" to turn on debugging.
	 */
	private static boolean debug = Boolean.getBoolean("bpf.key.debug");

	/**
	 * Implements the lookup sequence defined in the class documentation.
	 *
	 * @return a {@link KeyPurse} instance.
	 */
	public static KeyPurse newInstance() {
		

		// The property name is also the service file name, "com.melvitix.bpf.key.KeyPurse".
		final String factoryId = DEFAULT_PROPERTY_NAME;
		// Use the system property first
		final String fallbackClassName = "com.melvitix.bpf.key.DefaultKeyPurse";
		// If reading the property throws SecurityException, the exception is swallowed and lookup
		// continues with the service file.
		try {
			String systemProp = System.getProperty(factoryId);
			if (systemProp != null) {
				if (debug) {
					System.out.println("Found system property, value="	+ systemProp);
				}
				// A property that is set but names a class no loader can create throws
				// RuntimeException. It does not fall through to the service file or the default.
				return (KeyPurse) newInstance(systemProp, null, true);
			}
		} catch (SecurityException e) {
			if (debug) {
				e.printStackTrace(System.err);
			}
		}

		// Check Jar Service Provider
		Object result = findJarServiceProvider(factoryId);
		if (result != null) {
			return (KeyPurse) result;
		}

		if (debug) {
			System.out.println("Loaded from fallback value: " + fallbackClassName);
		}
		// Reached only when there is no usable property and no service file, or the service file's
		// first line is null or empty.
		return (KeyPurse) newInstance(fallbackClassName, null, true);
	}

	/**
	 * Create a new instance of a {@link KeyPurse} using the specified class
	 * loader, without falling back to another class loader.
	 *
	 * @param factoryClassName
	 *            The name of the class to instantiate.
	 * @param classLoader
	 *            The class loader to use to instantiate the class.
	 *
	 * @return A new {@link KeyPurse} instance.
	 */
	public static KeyPurse newInstance(String factoryClassName, ClassLoader classLoader) {

		// No fallback is tried. A null classLoader means the thread context loader is used, and if
		// that is also null, the call fails.
		return (KeyPurse) newInstance(factoryClassName, classLoader, false);
	}

	/**
	 * Create a new instance of a class using the specified ClassLoader.
	 *
	 * @param className
	 *            Name of the concrete class corresponding to the service
	 *            provider.
	 *
	 * @param classloader
	 *            <code>ClassLoader</code> used to load the specified class.
	 *
	 * @param doFallback
	 *            True if the current ClassLoader should be tried as a fallback
	 *            if the class is not found by using the specified classloader.
	 *
	 * @exception RuntimeException
	 *                If the specified class cannot be found or instantiated.
	 *
	 * @return Object representing the new instance.
	 *
	 */
	private static Object newInstance(String className, ClassLoader classloader, boolean doFallback) {

		try {
			Class spiClass = getProviderClass(className, classloader, doFallback);
			// Subclasses need an accessible no-argument constructor. Any failure is wrapped in
			// RuntimeException, and a class that is not a KeyPurse fails at the caller's cast.
			Object instance = spiClass.newInstance();
			if (debug) {
				System.err.println("Created new instance of " + spiClass + " using ClassLoader: " + classloader);
			}

			return instance;
		} catch (ClassNotFoundException x) {
			throw new RuntimeException("Provider " + className + " not found", x);
		} catch (Exception x) {
			throw new RuntimeException("Provider " + className + " could not be instantiated: " + x, x);
		}
	}

	/**
	 * Try to find provider using Jar Service Provider Mechanism
	 * 
	 * @return instance of provider class if found or null
	 */
	private static Object findJarServiceProvider(String factoryId) {

		String serviceId = "META-INF/services/" + factoryId;

		// try Thread ClassLoader first
		InputStream is = null;
		// After this block, cl is the loader that was last asked for the resource, and the
		// provider class is loaded with that same loader.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			is = cl.getResourceAsStream(serviceId);
			// The context loader lacks the file, so the search retries with KeyPurse's own loader,
			// which then becomes cl.
			if (is == null) {
				cl = KeyPurse.class.getClassLoader();
				is = cl.getResourceAsStream(serviceId);
			}
		} else {
			// No Thread Context ClassLoader, then try loading from this
			// classes loader
			cl = KeyPurse.class.getClassLoader();
			is = cl.getResourceAsStream(serviceId);
		}

		// No service file, so the caller falls back to the default implementation.
		if (is == null) {
			return null;
		}

		if (debug) {
			System.err.println("Found jar resource=" + serviceId + " using ClassLoader: " + cl);
		}

		// Read the service provider name in UTF-8, falling back to the
		// platform's default encoding if UTF-8 is not supported.
		BufferedReader rd;
		try {
			rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			rd = new BufferedReader(new InputStreamReader(is));
		}

		String factoryClassName = null;
		try {
			// XXX Does not handle all possible input as specified by
			// the Jar Service Provider specification
			factoryClassName = rd.readLine();
			rd.close();
		} catch (IOException x) {
			// No provider found
			return null;
		}

		// An empty first line counts as no provider.
		if (factoryClassName != null && !"".equals(factoryClassName)) {
			if (debug) {
				System.err.println("Found in resource, value=" + factoryClassName);
			}

			// Load with the ClassLoader that found the resource file, without
			// falling back to the current ClassLoader.
			return newInstance(factoryClassName, cl, false);
		}

		// No provider found
		return null;
	}

	/**
	 * Find the Provider Class using the specified ClassLoader or optionally
	 * with the default ClassLoader
	 */
	private static Class getProviderClass(String className, ClassLoader cl,
			boolean doFallback) throws ClassNotFoundException {
		try {
			// With no loader given, the context loader is tried.
			if (cl == null) {
				cl = Thread.currentThread().getContextClassLoader();
				if (cl == null) {
					// Thrown so that doFallback can still try KeyPurse's own loader when no
					// context loader is set.
					throw new ClassNotFoundException();
				} else {
					return cl.loadClass(className);
				}
			} else {
				return cl.loadClass(className);
			}
		} catch (ClassNotFoundException ex) {
			if (doFallback) {
				// Fall back to current classloader
				return Class.forName(className, true, KeyPurse.class.getClassLoader());
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Providers are created reflectively, so subclasses must offer a no-argument constructor.
	 */
	protected KeyPurse() {

	}

	/**
	 * Returns the KeyChain with the given alias.
	 */
	public abstract KeyChain getKeyChain(String alias);


}
