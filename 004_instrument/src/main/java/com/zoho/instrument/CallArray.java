/*
 * Stores calls in a two-level array whose inner blocks are created only when first written,
 * holding up to outer times inner calls and reading them back in insertion order. The running
 * count idx is shared: add writes at it, and the iterator reads every position below it.
 */
package com.zoho.instrument;

import java.util.Iterator;

public class CallArray<T> {
	private final int inner_array_size;
	private final int outer_array_size;
	private int idx;
	private Object[] outer_array;

	public CallArray(final int outer_array_size, final int inner_array_size) {
		this.inner_array_size = inner_array_size;
		this.outer_array_size = outer_array_size;
		this.outer_array = new Object[outer_array_size];
	}

	public Integer add(final T call) {
		// Position idx maps to block idx / inner size and slot idx % inner size; with inner size
		// 4, idx 9 lands in block 2, slot 1.
		final int outer_array_idx = idx / inner_array_size;
		if (outer_array_idx >= outer_array_size) {
			// At capacity nothing is stored and idx stays unchanged.
			return null;
		}
		final int inner_array_idx = idx % inner_array_size;

		Object[] inner_array = (Object[]) outer_array[outer_array_idx];
		if (inner_array == null) {
			inner_array = new Object[inner_array_size];
			outer_array[outer_array_idx] = inner_array;
		}
		inner_array[inner_array_idx] = call;
		// Returns the new count, which is the stored call's 1-based position.
		return ++idx;
	}

	public Iterator<T> iterator() {
		return new MyIterator<T>();

	}

	public int getIndex() {
		return idx;
	}

	boolean isLimitExceeded() {
		// True once idx reaches outer size times inner size, exactly when add would return null.
		final int outer_array_idx = idx / inner_array_size;
		if (outer_array_idx >= outer_array_size) {
			return true;
		}

		return false;
	}

	class MyIterator<T> implements Iterator<T> {
		private int counter;

		public boolean hasNext() {
			// Reads idx live, so calls added mid-iteration are also visited.
			return counter < idx;
		}

		public T next() {
			final int outer_array_idx = counter / inner_array_size;
			final int inner_array_idx = counter % inner_array_size;

			final Object[] inner_array = (Object[]) outer_array[outer_array_idx];
			counter++;
			return (T) inner_array[inner_array_idx];
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
