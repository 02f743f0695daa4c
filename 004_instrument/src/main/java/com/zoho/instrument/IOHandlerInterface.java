package com.zoho.instrument;

import java.util.Map;

/**
 * Receiver of the IO traffic figures. IOAnalyticsHandler builds the class named by
 * -Dcom.zoho.instrument.ioanalytics.Handler with its no-arg constructor and, on every run of its
 * timer, hands it the non-empty traffic map taken from MIIOAnalytics.getMap().
 */
public interface IOHandlerInterface {

    void handleTrafficStats(Map map);
}
