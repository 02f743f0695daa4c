package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-minute aggregate of one URL (with its group and request type): request counts and sizes,
 * per-destination call stats and per-user stats. Request threads update it concurrently; the
 * server metrics sender writes it out once its minute has passed.
 */
class URLMetrics {

	/**
	 * Indexes into the StatsArray of a URL or user: three int counters, then five long sizes.
	 */
	static class UrlConst {
		static final int TOTAL_REQUESTS = 0;
		static final int FAILED_REQUESTS = 1;
		static final int SECURITY_FAILED_REQUEST = 2;
		static final int RX = 3;
		static final int TX = 4;
		static final int RESPONSE_TIME = 5;
		static final int CPU_TIME = 6;
		static final int MEMORY_ALLOCATED = 7;
	}

	private final String url;
	private final String sourceIp;
	private final StatsArray urlData = new StatsArray(0, 3, 5);
	private final ConcurrentHashMap<Destination, DestMetrics> destVsMetrics = new ConcurrentHashMap<Destination, DestMetrics>();
	private final ConcurrentHashMap<String, UserMetrics> userVsMetrics = new ConcurrentHashMap<String, UserMetrics>();

	URLMetrics(String url, String sourceIp) {
		this.url = url;
		this.sourceIp = sourceIp;
	}

	void modifyUrlParameters(Request request) {
		UserMetrics.addRequest(urlData, request);
	}

	/**
	 * Counts the request for its user and marks the issues sampled for this user, URL and minute.
	 */
	void modifyUserParameters(Request request) {
		String key = request.getUserid() + ":" + request.getOrgId();
		UserMetrics userMetrics = userVsMetrics.get(key);
		if (userMetrics == null) {
			UserMetrics newUserMetrics = new UserMetrics(request.getUserid(), request.getOrgId());
			userMetrics = userVsMetrics.putIfAbsent(key, newUserMetrics);
			userMetrics = userMetrics == null ? newUserMetrics : userMetrics;
		}
		userMetrics.modifyUserData(request);
		userMetrics.markSampledIssues(request);
	}

	void modifyDestParameters(Call call, Destination dest, boolean isNewDest) {
		DestMetrics destMetrics = getDestMetrics(dest);
		call.updateValuesInDestSummArray(destMetrics.stats);
		if (isNewDest) {
			destMetrics.noOfRequests.incrementAndGet();
		}
	}

	/**
	 * Folds in the destination summaries a request built before it crossed the security filter,
	 * each as one more request using that destination.
	 */
	void modifyDestParametersBeforeSecurityFilter(Map<Destination, ArrayWrapper> destinationVsSummary) {
		for (Map.Entry<Destination, ArrayWrapper> entry : destinationVsSummary.entrySet()) {
			Destination dest = entry.getKey();
			DestMetrics destMetrics = getDestMetrics(dest);
			long[] values = entry.getValue().getArray();
			for (int idx = 0; idx < values.length; idx++) {
				// Slots 0-2 are maxima; slot 9 is a maximum too except for HTTP, which counts there.
				if (idx <= 2 || (idx == 9 && dest.getCallType() != ObjectMapper.HTTP_CALL_TYPE)) {
					destMetrics.stats.setMax(idx, values[idx]);
				} else {
					destMetrics.stats.add(idx, values[idx]);
				}
			}
			destMetrics.noOfRequests.incrementAndGet();
		}
	}

	private DestMetrics getDestMetrics(Destination dest) {
		DestMetrics destMetrics = destVsMetrics.get(dest);
		if (destMetrics == null) {
			DestMetrics newDestMetrics = new DestMetrics(ObjectMapper.getCallConfByCallId(dest.getCallType()).getNoOfParams());
			destMetrics = destVsMetrics.putIfAbsent(dest, newDestMetrics);
			destMetrics = destMetrics == null ? newDestMetrics : destMetrics;
		}
		return destMetrics;
	}

	Collection<Destination> getDestinations() {
		return destVsMetrics.keySet();
	}

	/**
	 * Layout: url, group name, request type, source ip, the URL stats; the destination count, then
	 * per destination its id from destVsId, request count, slot count and slots; the user count,
	 * then each user's metrics.
	 */
	void writeToStream(DataOutputStream dout, Map<Destination, Short> destVsId, ServerMetrics.UrlKey urlKey) throws IOException {
		dout.writeUTF(urlKey.getUrl());
		dout.writeUTF(urlKey.getUrlGroupName());
		dout.writeInt(urlKey.getReqType());
		dout.writeUTF(sourceIp == null ? "" : sourceIp);
		urlData.writeToStream(dout);
		// A destination added after the caller took its snapshot has no id and is left out.
		ArrayList<Map.Entry<Destination, DestMetrics>> entries = new ArrayList<Map.Entry<Destination, DestMetrics>>();
		for (Map.Entry<Destination, DestMetrics> entry : destVsMetrics.entrySet()) {
			if (destVsId.get(entry.getKey()) != null) {
				entries.add(entry);
			}
		}
		dout.writeShort((short) entries.size());
		for (Map.Entry<Destination, DestMetrics> entry : entries) {
			dout.writeShort(destVsId.get(entry.getKey()));
			DestMetrics destMetrics = entry.getValue();
			dout.writeLong(destMetrics.noOfRequests.get());
			long[] values;
			synchronized (destMetrics.stats) {
				values = destMetrics.stats.getArray().clone();
			}
			dout.writeShort((short) values.length);
			for (long value : values) {
				dout.writeLong(value);
			}
		}
		ArrayList<UserMetrics> users = new ArrayList<UserMetrics>(userVsMetrics.values());
		dout.writeShort((short) users.size());
		for (UserMetrics userMetrics : users) {
			userMetrics.writeToStream(dout);
		}
	}

	private static class DestMetrics {
		private final ArrayWrapper stats;
		private final AtomicLong noOfRequests = new AtomicLong();

		DestMetrics(int noOfParams) {
			stats = new ArrayWrapper(new long[noOfParams]);
		}
	}
}
