package com.zoho.instrument.ma;

import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MetricHolder.MetricHolderType;

/**
 * Queues tracker data for the MI server: enterprise events on the MICSE_EVENT holder, service
 * events on the FEATURE_TRACKER holder. Each holder is made on first use; its sender passes the
 * data to the client that the "mics" handshake set up for that type.
 */
class TrackerDataStore
{
	static void addTrackerData(TrackerData trackerData) throws Exception
	{
		MetricHolderType type = trackerData.getScope() == Scope.ENTERPRISE ? MetricHolderType.MICSE_EVENT : MetricHolderType.FEATURE_TRACKER;
		getHolder(type).addMetrics(trackerData);
	}

	private static synchronized MetricHolder getHolder(MetricHolderType type)
	{
		MetricHolder holder = MetricHolder.getHolder(type);
		if(holder == null)
		{
			holder = new MetricHolder(type);
		}
		return holder;
	}
}
