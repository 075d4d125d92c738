/*
 * Atomic counter that advances by a fixed step and clears the sign bit, so results stay within 0
 * to Integer.MAX_VALUE even after overflow.
 */
package com.cynerio.commons.sequence;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceInteger {

	private final AtomicInteger sequenceTable;
	private final int interval;

	public SequenceInteger(int start, int interval) {
		this.sequenceTable = new AtomicInteger(start);
		this.interval = interval;
	}

	public int next() {
		int next = sequenceTable.addAndGet(interval);
		return Integer.MAX_VALUE & next;
	}
}
