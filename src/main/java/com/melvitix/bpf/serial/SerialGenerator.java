package com.melvitix.bpf.serial;

import org.apache.log4j.Logger;

/**
 * <tt>SerialGenerator</tt> is the base class of counting serial number generators.<p>
 * 
 * A number is the generator's date followed by a counter, which starts at {@link #allocate()} and
 * starts again at a new {@link #allocate()} once it is past {@link #getLimit()}. The generator is
 * named by the system property <tt>bpf.serial.SerialGenerator</tt>, and is {@link NonceGenerator}
 * when that isn't configured. Subclasses must provide a default constructor.
 */
public abstract class SerialGenerator {

	private static final Logger LOG = Logger.getLogger(SerialGenerator.class);

	private static SerialGenerator instance;

	private static long counter;

	/**
	 * Initializes the generator named by the system property
	 * <tt>bpf.serial.SerialGenerator</tt>, loaded with the thread context class
	 * loader, and starts its counter. If the property is not set or the class
	 * cannot be initialized, {@link NonceGenerator} is used.
	 */
	public static synchronized void initialize() {
		String className = System.getProperty("bpf.serial.SerialGenerator");
		try {
			if (className != null) {
				Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				instance = clazz.asSubclass(SerialGenerator.class).newInstance();
			} else {
				LOG.warn("Use default serial generator: " + NonceGenerator.class.getName());
				instance = new NonceGenerator();
			}
		} catch (Exception e) {
			LOG.error("Serial generator (" + className + ") initialize error", e);
			LOG.warn("Use default serial generator: " + NonceGenerator.class.getName());
			instance = new NonceGenerator();
		}
		counter = instance.allocate();
		LOG.info("Serial generator class: " + instance.getClass().getName());
	}

	public static synchronized String getGeneratorClass() {
		return current().getClass().getName();
	}

	/**
	 * Takes a serial number: the date followed by the counter.
	 * @return serial number
	 */
	public static synchronized String take() {
		SerialGenerator generator = current();
		if (counter > generator.getLimit()) {
			counter = generator.allocate();
		}
		return generator.getDate() + (counter++);
	}

	/**
	 * The generator is created lazily on first use.
	 */
	private static SerialGenerator current() {
		if (instance == null) {
			initialize();
		}
		return instance;
	}

	/**
	 * The date of the serial numbers, by subclasses.
	 */
	protected abstract String getDate();

	/**
	 * The first value of the counter, by subclasses.
	 */
	protected abstract long allocate();

	/**
	 * The highest value of the counter, by subclasses.
	 */
	protected abstract long getLimit();
}
