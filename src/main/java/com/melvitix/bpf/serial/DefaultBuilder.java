package com.melvitix.bpf.serial;

import java.util.ArrayList;
import java.util.List;

/**
 * DefaultBuilder is used by the <tt>SerialBuilder</tt> when
 * <tt>bpf.serial.SerialBuilder</tt> isn't configured in System properties
 */
class DefaultBuilder extends SerialBuilder {
	
	private int capacity = CAPACITY;

	private static long lastMillis;

	@Override
	protected List<String> allocate() {
		List<String> result = new ArrayList<String>(capacity);
		// A batch never reuses the millisecond of the batch before it, so no number repeats.
		long millis = Math.max(System.currentTimeMillis(), lastMillis + 1);
		lastMillis = millis;
		// The sequence is zero-padded to the digit count of capacity. With capacity 1000, the
		// format is "%d%04d", so millis 123456789 and i 7 give "1234567890007".
		String format = "%d%0" + String.valueOf(capacity).length() + "d";
		for (int i = 1; i <= capacity; i++) {
			result.add(String.format(format, millis, i));
		}

		return result;
	}

	@Override
	protected String getDate() {
		// "%tF" formats the current time as yyyy-MM-dd.
		return String.format("%tF", System.currentTimeMillis());
	}


	@Override
	protected String getPrefix() {
		return "";
	}

	@Override
	protected String getPostfix() {
		return "";
	}

	
}
