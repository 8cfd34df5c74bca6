/*
 * Hands out increasing int ids from one lazily created instance, starting at 0. next is
 * synchronized, so concurrent callers never get the same value until the int wraps.
 */
package com.melvitix.bpf.common.concurrent;

public class IdGenerator {

	private static int count = 0;

	private IdGenerator() {
	}

	private static final class IdGeneratorHolder {
		private static IdGenerator idGenerator = new IdGenerator();
	}

	public static IdGenerator getInstance() {
		return IdGeneratorHolder.idGenerator;
	}

	public synchronized int next() {
		return count++;
	}
}
