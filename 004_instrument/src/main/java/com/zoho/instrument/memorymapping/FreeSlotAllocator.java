package com.zoho.instrument.memorymapping;

import java.util.ArrayDeque;

/**
 * Hands out fixed-size slots of a memory-mapped file as byte offsets. With reuse, freed slots are
 * handed out again; without it, slots are taken in order until the file is full.
 */
public class FreeSlotAllocator {

	public static final int TOTAL_SLOTS = 10000;

	private int slotSize;
	private boolean reuseSlots;
	/**
	 * Index of the first slot never handed out.
	 */
	private int nextSlot = 0;
	private ArrayDeque<Integer> freeSlots = new ArrayDeque<Integer>();

	public FreeSlotAllocator(int slotSize, boolean reuseSlots) {
		this.slotSize = slotSize;
		this.reuseSlots = reuseSlots;
	}

	public synchronized int getNoOfFreeSlots() {
		return (TOTAL_SLOTS - nextSlot) + freeSlots.size();
	}

	/**
	 * Byte offset of a slot to write, or -1 when none is left.
	 */
	public synchronized int getStartPointer() {
		Integer freed = freeSlots.poll();
		if (freed != null) {
			return freed;
		}
		if (nextSlot >= TOTAL_SLOTS) {
			return -1;
		}
		return (nextSlot++) * slotSize;
	}

	public int getEndPointer(int start) {
		return start + slotSize;
	}

	public synchronized void markSlotAsFree(int start) {
		if (reuseSlots && start >= 0) {
			freeSlots.offer(start);
		}
	}
}
