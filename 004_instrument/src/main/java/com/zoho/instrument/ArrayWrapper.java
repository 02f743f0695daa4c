package com.zoho.instrument;

/**
 * Summary slots of one call type or destination. Slots 0-2 keep maxima, the others sums (see
 * Call.updateValuesInArray). An index beyond the array is ignored, so a call configuration with
 * fewer params only loses those slots. Synchronized because the per-minute URL metrics share
 * instances between request threads.
 */
public class ArrayWrapper {
	private final long[] array;

	public ArrayWrapper(long[] array) {
		this.array = array;
	}

	public synchronized void setMax(int idx, long value) {
		if (idx < array.length && value > array[idx]) {
			array[idx] = value;
		}
	}

	public synchronized void add(int idx, long value) {
		if (idx < array.length) {
			array[idx] += value;
		}
	}

	public synchronized long get(int idx) {
		return idx < array.length ? array[idx] : 0L;
	}

	/**
	 * The live backing array.
	 */
	public long[] getArray() {
		return array;
	}
}
