/*
 * Atomic counter that advances by a fixed step and returns the low 16 bits, so values wrap within
 * 0 to 65535.
 */
package com.cynerio.commons.sequence;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceByte {

	private final AtomicInteger sequenceTable;
	private final int interval;

	public SequenceByte(int start, int interval) {
		this.sequenceTable = new AtomicInteger(start);
		this.interval = interval;
	}

	public int next() {
		int next = sequenceTable.addAndGet(interval);
		return 0xffff & next;
	}
}
