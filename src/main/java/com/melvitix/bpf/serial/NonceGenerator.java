/*
 * Supplies SerialGenerator with the current date formatted as yyyyMMdd, an allocation of 1 and a
 * limit of Long.MAX_VALUE.
 */
package com.melvitix.bpf.serial;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NonceGenerator extends SerialGenerator {
	

	@Override
	protected String getDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		return format.format(new Date());
	}
	


	@Override
	protected long allocate() {
		return 1;
	}

	@Override
	protected long getLimit() {
		return Long.MAX_VALUE;
	}

}
