package com.melvitix.bpf.serial;

import com.melvitix.bpf.exceptions.SystemException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * <tt>SerialBuilder</tt> is the base class of serial number generator.<p>
 * 
 * 日期、前缀、后缀以及序号的分配方式均由子类实现。子类对象在第一次调用时创建，后续即使有配置修改也并不应用，
 * 必须显式调用 {@link #initialize()}。子类必须提供默认的构造函数。未配置时使用 {@link DefaultBuilder}。<p>
 * 
 * SerialBuilder利用JDK的<tt>LinkedBlockingQueue</tt>进行队列维护，同时利用<tt>Alloc</tt>线程专职进行批量序号分配。
 * 可通过<tt>bpf.serial.buffer</tt>属性（即队列容量）、<tt>bpf.serial.maxWait</tt>属性（即请求最大等待时间）进行微调。<p>
 */
public abstract class SerialBuilder {

	/**
	 * Capacity of the queue holding the allocated numbers
	 * (defaults to 1,000 elements).
	 */
	public static final int CAPACITY = Integer
			.getInteger("bpf.serial.buffer", 1000);

	/**
	 * Maximum time (seconds) <code>take()</code> waits for a serial number
	 * (defaults to 1,500).
	 */
	public static final int MAX_WAIT =  Integer.getInteger("bpf.serial.maxWait", 1500);

	/**
	 * The typical logger for this class.
	 */
	private static final Logger LOG = Logger
			.getLogger(SerialBuilder.class);

	/**
	 * Store the available serial numbers.
	 */
	private static final BlockingQueue<String> numberQueue = new LinkedBlockingQueue<String>(
			CAPACITY);

	private static final ReentrantLock takeLock = new ReentrantLock();
	private static SerialBuilder instance;
	private static Thread alloc;

	/**
	 * Initializes the builder named by the system property
	 * <tt>bpf.serial.SerialBuilder</tt>, loaded with the thread context class
	 * loader. If the property is not set or the class cannot be initialized,
	 * {@link DefaultBuilder} is used.
	 * 
	 * @throws InstantiationException
	 * @see #initialize(Class)
	 */
	public static void initialize() throws InstantiationException {
		// The class is loaded with the context loader. Any failure, including a class that is not
		// a SerialBuilder, falls back to DefaultBuilder.
		String className = System.getProperty("bpf.serial.SerialBuilder");
		try {
			if (className != null) {
				Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				initialize(clazz.asSubclass(SerialBuilder.class));
			} else {
				LOG.warn("Use default serial builder: "	+ DefaultBuilder.class.getName());
				initialize(DefaultBuilder.class);
			}
		} catch (Exception e) {
			LOG.error("Serial  builer (" + className + ") initialize error", e);
			LOG.warn("Use default serial builder: "	+ DefaultBuilder.class.getName());
			initialize(DefaultBuilder.class);
		}
	}

	/**
	 * Instantiate <tt>clazz</tt> as SerialBuilder, and start the 'alloc'
	 * thread. A running 'alloc' thread is interrupted first. Synchronized, so two callers never
	 * start two 'alloc' threads.
	 * 
	 * @param clazz
	 * @throws InstantiationException
	 */
	public static synchronized void initialize(Class<? extends SerialBuilder> clazz)
			throws InstantiationException {
		try {
			// Needs an accessible no-argument constructor. InstantiationException propagates to
			// the caller, and the previous instance and its thread stay in place.
			SerialBuilder builder = clazz.newInstance();
			// Interrupting the old thread makes it drain the shared queue and stop, so numbers
			// from the old builder are discarded. The wait is capped at 3 seconds.
			if (alloc != null && alloc.isAlive()) {
				alloc.interrupt();
				alloc.join(3000);
			}
			instance = builder;
			LOG.info("------------------------------------------------------------------------------------------");
			LOG.info("Serial builder class: " + clazz.getName());
			LOG.info("------------------------------------------------------------------------------------------");
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex.getMessage());
		} catch (InterruptedException ex) {
			LOG.debug(ex);
		}

		// The thread is a daemon so it never keeps the JVM alive. It fills the static queue shared
		// by every builder.
		alloc = new Thread(new Alloc(instance));
		alloc.setName("serial-alloc");
		alloc.setDaemon(true);
		alloc.start();
	}

	/**
	 * Takes a serial number. <br>
	 * If the serial number queue is empty, this method waits up to
	 * <tt>MAX_WAIT</tt> seconds for a serial number to become available.
	 * @return serial number
	 */
	public static String take() {

		try {
			// The builder is created lazily on first use.
			if (instance == null) {
				synchronized (SerialBuilder.class) {
					if (!(instance instanceof SerialBuilder)) {
						initialize();
					}
				}
			}

			// Prefix and postfix are read before waiting. A null value from either is treated as
			// empty.
			String prefix = instance.getPrefix();
			String postfix = instance.getPostfix();
			// Blocks for up to MAX_WAIT seconds, which defaults to 1500. On timeout it throws
			// SystemException with code "503".
			String number = numberQueue.poll(MAX_WAIT,
					TimeUnit.SECONDS);

			if (number == null) {
				throw new SystemException("503", "Get serial number timeout");
			}

			return (prefix == null ? "" : prefix) + number
					+ (postfix == null ? "" : postfix);

		} catch (InterruptedException ex) {
			throw new RuntimeException("No available serial number");
		} catch (InstantiationException ex) {
			throw new RuntimeException("Serial builder instantiation failure", ex);
		}
	}

	/**
	 * Lazily initializes the builder the same way take() does, then returns the builder's date.
	 */
	public static String currentDate() {
		if (instance == null) {
			synchronized (SerialBuilder.class) {
				if (!(instance instanceof SerialBuilder)) {
					try {
						initialize();
					} catch (InstantiationException ex) {
						throw new RuntimeException(ex.getMessage(), ex);
					}
				}
			}		
		}

		return instance.getDate();
	}

	/**
	 * 序列号生成时的日期，由子类实现。
	 */
	protected abstract String getDate();

	/**
	 * 序列号生成时的前缀，由子类实现。
	 */
	protected abstract String getPrefix();

	/**
	 * 序列号生成时的后缀，由子类实现。
	 */
	protected abstract String getPostfix();

	/**
	 * 序列号批量分配方式，由子类实现。
	 */
	protected abstract List<String> allocate();

	/**
	 * Refills the shared queue in a loop until it is interrupted or five allocation failures have
	 * occurred.
	 */
	private static class Alloc implements Runnable {

		private final SerialBuilder machine;

		public Alloc(SerialBuilder instance) {
			this.machine = instance;
		}

		@Override
		public void run() {
			int count = 0;
			// Private monitor used only for the timed backoff wait.
			Object block = new byte[0];
			while (count < 5) {
				try {
					List<String> list = machine.allocate();
					for (String number : list) {
						// put blocks while the queue is full, so the thread waits until take()
						// frees space. An interrupt here lands in the catch below.
						numberQueue.put(number);
					}
					if (LOG.isTraceEnabled()) {
						LOG.trace("Available: " + numberQueue.size() + ", Capacity: " + CAPACITY);
					}
				} catch (InterruptedException ex) {
					LOG.info("Serial number supply is interrupted");
					Collection<String> discarded = new LinkedList<String>();
					numberQueue.drainTo(discarded);
					if (LOG.isDebugEnabled() && discarded.size() > 0) {
						LOG.debug("Discarded serial numbers: " + discarded);
					}
					break;
				} catch (RuntimeException ex) {
					// Backoff is 60 s multiplied by the failure count, giving 1 to 5 minutes.
					// After the fifth failure the loop ends, and take() then times out.
					count++;
					LOG.error("Allocate failure ("+count+")", ex);
					synchronized (block) {
						try {
							block.wait(60000 * count);
						} catch (InterruptedException e) {
							Collection<String> discarded = new LinkedList<String>();
							numberQueue.drainTo(discarded);
							if (LOG.isDebugEnabled() && discarded.size() > 0) {
								LOG.debug("Discarded serial numbers: " + discarded);
							}
							return;
						}
					}
				}
			}
		}
	}

	
}
