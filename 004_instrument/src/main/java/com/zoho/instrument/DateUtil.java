package com.zoho.instrument;

public class DateUtil {

    /**
     * Start of the minute holding millis. For example, 125,000 gives 120,000.
     */
    public static long getRoundOffMinute(long millis) {
        return millis - (millis % 60000);
    }
}
