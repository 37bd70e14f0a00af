/*
 * Keeps the last n values in a ring buffer with a running total.
 */
package com.melsalix.util;

/**
 * Sum and count of the last n values added.
 */
public class MovingAverage {
	private final long[] window;
	private int next;
	private int size;
	private long total;

	public MovingAverage(int n) {
		window = new long[n];
	}

	public void add(long value) {
		// Drops the overwritten value from the total; unused slots still hold 0.
		total += value - window[next];
		window[next] = value;
		next = (next + 1) % window.length;
		if (size < window.length) size++;
	}

	public int getSize() {
		return size;
	}

	public long getTotal() {
		return total;
	}
}
