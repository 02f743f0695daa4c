/*
 * Holds a fixed set of atomic counters split into three consecutive regions that serialize as
 * shorts, ints and longs, in that order.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class StatsArray {
    private AtomicLong[] array;
    int shortCount;
    int intCount;
    int longCount;

    /**
     * This constructor allocates no counters.
     */
    public StatsArray() {}

    /**
     * Example: (2, 1, 1) puts short counters at indexes 0 and 1, an int at 2 and a long at 3.
     */
    public StatsArray(int shortCount, int intCount, int longCount) {
        this.shortCount = shortCount;
        this.intCount = intCount;
        this.longCount = longCount;
        int size = shortCount + intCount + longCount;
        array = new AtomicLong[size];
        for (int i = 0; i < size; i++)
            array[i] = new AtomicLong();
    }

    /**
     * Updates are atomic, so threads can add concurrently; idx must be below the total count.
     */
    public void add(int idx, long value) {
       array[idx].addAndGet(value);
    }

    public void writeToStream(DataOutputStream dout) throws IOException {
        int fromCount = 0;
        int toCount = shortCount;
        for(int i = fromCount; i < toCount; i++)
            dout.writeShort((short)array[i].get());
        fromCount = toCount;
        toCount = toCount + intCount;
        for(int i = fromCount; i < toCount; i++)
            dout.writeInt((int)array[i].get());
        fromCount = toCount;
        toCount = toCount + longCount;
        for(int i = fromCount; i < toCount; i++)
            dout.writeLong(array[i].get());
    }
}
