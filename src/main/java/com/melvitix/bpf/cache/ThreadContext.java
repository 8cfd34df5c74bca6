package com.melvitix.bpf.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages thread-based bindings.
 */
public class ThreadContext extends ThreadLocal<Map<String, Object>> {

	/**
	 * One shared ThreadLocal. Each thread gets its own HashMap on first access.
	 */
	private static ThreadContext context = new ThreadContext();

	/**
	 * Returns an object bound to an internal context based on a name.
	 *
	 * @param name
	 * @return
	 */
	public static Object get(String name) {
		return context.get().get(name);
	}

	/**
	 * Binds an object based on a name.
	 *
	 * @param name
	 * @param value
	 */
	public static void put(String name, Object value) {
		context.get().put(name, value);
	}

	/**
	 * Clean up internal context.
	 */
	protected static void clear() {
		// Discards this thread's map. The next access starts with an empty one.
		context.remove();
	}

	/**
	 * This is a factory create of a <code>ThreadContext</code>.
	 */
	protected ThreadContext() {
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> initialValue() {
		return new HashMap();
	}
}
