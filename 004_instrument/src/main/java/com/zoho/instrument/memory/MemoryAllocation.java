/*
 * Reports how many bytes a thread has allocated, through the com.sun.management extension of
 * ThreadMXBean. At class load it turns allocation tracking on when the JVM supports it and it is
 * off. Every failure, including a JVM without that extension, yields 0 instead of an exception.
 */
package com.zoho.instrument.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemoryAllocation {

    private static Logger logger = Logger.getLogger(MemoryAllocation.class.getName());

    /**
     * Stays null when the platform bean is not the extended type or setup threw; getAllocatedBytes
     * checks this first.
     */
    private static com.sun.management.ThreadMXBean bean = null;

    static {
        try {
            ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
            if (tBean instanceof com.sun.management.ThreadMXBean) {
                bean = (com.sun.management.ThreadMXBean) tBean;
                if (bean.isThreadAllocatedMemorySupported() && !bean.isThreadAllocatedMemoryEnabled()) {
                    bean.setThreadAllocatedMemoryEnabled(true);
                }
            }
        } catch (Throwable t) {
            logger.log(Level.INFO, "Thread memory allocation tracking is not available", t);
            bean = null;
        }
    }

    /**
     * Bytes allocated so far by the thread, or 0 when the JVM cannot tell.
     */
    public static long getAllocatedBytes(long threadId) {
        try {
            if (bean == null || !bean.isThreadAllocatedMemoryEnabled()) {
                return 0;
            }
            long bytes = bean.getThreadAllocatedBytes(threadId);
            // The JVM reports -1 for a thread that is not alive or when it cannot measure, and
            // that becomes 0 here.
            return bytes < 0 ? 0 : bytes;
        } catch (Throwable t) {
            return 0;
        }
    }
}
