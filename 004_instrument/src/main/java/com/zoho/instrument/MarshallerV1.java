package com.zoho.instrument;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.ma.TrackerData;
import com.zoho.instrument.sql.SQLObject;

import java.lang.reflect.Array;
import java.net.MIIOAnalytics;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Turns a queued metric object into the Integer-keyed map that SimpleBinaryMarshaller writes.
 * The envelope uses negative keys: DATA_TYPE (a type code below), PORT_NO (the application port),
 * NO_OF_METRICS (entries in DATA) and DATA; Marshaller adds VERSION (-13). Inside DATA the keys are
 * small positive Integers. Sets, lists and arrays become index-to-element maps and enums their
 * ordinals, since the binary format knows only null, Boolean, String, byte[], Integer, Long,
 * Double and Map. Every map is copied, so a live concurrent map cannot change under the writer.
 */
public class MarshallerV1 {

    public static final Integer DATA_TYPE = -1;
    public static final Integer PORT_NO = -2;
    public static final Integer NO_OF_METRICS = -3;
    public static final Integer DATA = -4;

    // Type codes, shared by DATA_TYPE and the Streamer type marker.
    public static final short REQUEST_PAYLOAD = 1;
    public static final short CALL_PAYLOAD = 2;
    public static final short QUERY = 3;
    public static final short IO_TRAFFIC = 4;
    public static final short IO_SOCKET = 5;
    public static final short TIMESERIES = 6;
    public static final short HISTOGRAM = 7;
    public static final short SERVERMETRICS = 8;
    public static final short EVENT = 9;
    public static final short FEATURE_TRACKER = 10;

    private static Integer portNo;

    public static Map marshall(Object metrics) throws Exception {
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        Map<Integer, Object> data;
        short type;
        if (metrics instanceof RequestPayLoad) {
            type = REQUEST_PAYLOAD;
            data = marshallRequestPayLoad((RequestPayLoad) metrics);
        } else if (metrics instanceof CallPayLoad) {
            type = CALL_PAYLOAD;
            data = marshallCallPayLoad((CallPayLoad) metrics);
        } else if (metrics instanceof SQLObject) {
            type = QUERY;
            data = toMap(((SQLObject) metrics).asMap());
        } else if (metrics instanceof IOAnalyticsHandler.SocketData) {
            type = IO_SOCKET;
            data = toMap(((IOAnalyticsHandler.SocketData) metrics).getSet());
        } else if (metrics instanceof Set) {
            type = IO_TRAFFIC;
            data = toMap(metrics);
        } else if (metrics instanceof Stats) {
            type = TIMESERIES;
            data = marshallStats((Stats) metrics);
        } else if (metrics instanceof HistogramDispatcher.HistogramData) {
            type = HISTOGRAM;
            data = marshallHistogram((HistogramDispatcher.HistogramData) metrics);
        } else if (metrics instanceof Event) {
            type = EVENT;
            data = marshallEvent((Event) metrics);
        } else if (metrics instanceof TrackerData) {
            type = FEATURE_TRACKER;
            data = marshallTrackerData((TrackerData) metrics);
        } else {
            throw new Exception("Unsupported metric object " + (metrics == null ? null : metrics.getClass().getName()));
        }
        map.put(DATA_TYPE, (int) type);
        map.put(PORT_NO, getClientPort());
        // Batches hold one entry per element; single objects count as one.
        boolean isBatch = type == IO_TRAFFIC || type == IO_SOCKET || type == TIMESERIES || type == HISTOGRAM;
        map.put(NO_OF_METRICS, isBatch ? data.size() : 1);
        map.put(DATA, data);
        return map;
    }

    /**
     * The IO byte maps of MIIOAnalytics (IPPort to {rx, tx} counters) as IOBytesMarshaller maps. Each entry is removed as it is read, so every run sends only the
     * bytes counted since the run before.
     */
    @SuppressWarnings("unchecked")
    public static Set<Map<Integer, Object>> compressMap(Map map) {
        Set<Map<Integer, Object>> set = new HashSet<Map<Integer, Object>>();
        for (Object key : map.keySet()) {
            Object value = map.remove(key);
            if (value == null) {
                continue;
            }
            AtomicLong[] rxTx = (AtomicLong[]) value;
            IOBytesVO vo = new IOBytesVO(rxTx[0].get(), rxTx[1].get());
            set.add((Map<Integer, Object>) (Map) IOBytesMarshaller.asMap((MIIOAnalytics.IPPort) key, vo));
        }
        return set;
    }

    /**
     * The application port, read once it is known. Null (never an exception) before that.
     */
    public static Integer getClientPort() {
        if (portNo == null) {
            try {
                String port = InstrumentManager.getPort();
                if (port == null) {
                    port = System.getProperty("com.zoho.instrument.client.port");
                }
                if (port != null) {
                    portNo = Integer.valueOf(port.trim());
                }
            } catch (Exception e) {
                return null;
            }
        }
        return portNo;
    }

    /**
     * 1 request map (the map given, else the request's own), 2 issues, 3 isSampled.
     */
    private static Map<Integer, Object> marshallRequestPayLoad(RequestPayLoad payLoad) {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        Map<Object, Object> reqMap = payLoad.getReqMap();
        if (reqMap == null && payLoad.getRequest() != null) {
            reqMap = payLoad.getRequest().asMap();
        }
        data.put(1, toMap(reqMap));
        data.put(2, marshallIssues(payLoad.getIssueDetails()));
        data.put(3, payLoad.getisSampled());
        return data;
    }

    /**
     * 1 call map, 2 request details, 3 issues, 4 processPayLoad.
     */
    private static Map<Integer, Object> marshallCallPayLoad(CallPayLoad payLoad) {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(1, toMap(payLoad.getCallMap()));
        data.put(2, toMap(payLoad.getRequestDetails()));
        data.put(3, marshallIssues(payLoad.getIssueVsValue()));
        data.put(4, payLoad.processPayLoad());
        return data;
    }

    /**
     * Index to IssueMarshaller map.
     */
    static Map<Integer, Object> marshallIssues(Map<Issue, PayLoadValue> issues) {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        if (issues == null) {
            return data;
        }
        int index = 0;
        for (Map.Entry<Issue, PayLoadValue> entry : new HashMap<Issue, PayLoadValue>(issues).entrySet()) {
            Issue issue = entry.getKey();
            data.put(index++, toMap(IssueMarshaller.asMap(issue.getCallType(), issue.getIssueId(), entry.getValue())));
        }
        return data;
    }

    /**
     * Index to point: 1 module, 2 param, 3 entity, 4 category, 5 time, 6 value, 7 count,
     * 8 aggregation policy, 9 scope, 10 space, 11 service id.
     */
    private static Map<Integer, Object> marshallStats(Stats stats) {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        int index = 0;
        for (StatsVO vo : stats.getStatsList()) {
            Map<Integer, Object> point = new HashMap<Integer, Object>();
            point.put(1, vo.module);
            point.put(2, vo.param);
            point.put(3, vo.entity);
            point.put(4, vo.category);
            point.put(5, vo.time);
            point.put(6, vo.value);
            point.put(7, vo.count);
            point.put(8, vo.aggrType);
            point.put(9, vo.scope == null ? null : vo.scope.ordinal());
            point.put(10, vo.space == null ? null : vo.space.ordinal());
            point.put(11, vo.serviceID);
            data.put(index++, point);
        }
        return data;
    }

    /**
     * Index to histogram: 1 module, 2 entity, 3 param, 4 interval start, 5 interval, 6 bucket
     * width, 7 devDiff, 8 bucket number to count.
     */
    private static Map<Integer, Object> marshallHistogram(HistogramDispatcher.HistogramData histData) {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        int index = 0;
        for (HistogramDispatcher.Histogram histogram : histData.histograms) {
            Map<Integer, Object> hist = new HashMap<Integer, Object>();
            hist.put(1, histogram.module);
            hist.put(2, histogram.entity);
            hist.put(3, histogram.param);
            hist.put(4, histData.time);
            hist.put(5, histData.interval);
            hist.put(6, histData.bucketWidth);
            hist.put(7, histData.devDiff);
            hist.put(8, new HashMap<Long, Long>(histogram.buckets));
            data.put(index++, hist);
        }
        return data;
    }

    /**
     * 1 name, 2 message, 3 source, 4 category, 5 time, 6 value, 7 threshold, 8 clear time,
     * 9 repeat frequency, 10 clear on restart, 11 details name, 12 details (row index to cell
     * index to text, header row first).
     */
    private static Map<Integer, Object> marshallEvent(Event event) {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(1, event.getName());
        data.put(2, event.getMessage());
        data.put(3, event.getSource());
        data.put(4, event.getCategory());
        data.put(5, event.getTime());
        data.put(6, event.getEventVal());
        data.put(7, event.getThreshold());
        if (Configuration.hasEventConfig(event.getName())) {
            data.put(8, Configuration.getEventClearTime(event.getName()));
            data.put(9, Configuration.getEventRepeatFreq(event.getName()));
            data.put(10, Configuration.getClearEventOnRestart(event.getName()));
        }
        data.put(11, event.getDetailsName());
        data.put(12, event.getDetails() == null ? null : toMap(event.getDetails()));
        return data;
    }

    /**
     * 1 org id, 2 zuid, 3 feature name, 4 feature url, 5 time, 6 actual time, 7 date, 8 payment
     * plan, 9 count, 10 scope, 11 params, 12 param types.
     */
    private static Map<Integer, Object> marshallTrackerData(TrackerData td) {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(1, td.getOrgID());
        data.put(2, td.getZuid());
        data.put(3, td.getFeatureName());
        data.put(4, td.getFeatureURL());
        data.put(5, td.getTime());
        data.put(6, td.getActualTime());
        data.put(7, td.getDate());
        data.put(8, td.getPaymentPlan());
        data.put(9, td.getCount());
        data.put(10, td.getScope() == null ? null : td.getScope().ordinal());
        data.put(11, toMap(td.getParams()));
        data.put(12, toMap(td.getParamType()));
        return data;
    }

    /**
     * A copy of a map, or an index map of a collection or array, with every nested value
     * converted the same way. Null gives an empty map.
     */
    @SuppressWarnings("unchecked")
    static Map toMap(Object obj) {
        Map<Object, Object> copy = new HashMap<Object, Object>();
        if (obj instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) obj).entrySet()) {
                copy.put(convert(entry.getKey()), convert(entry.getValue()));
            }
        } else if (obj instanceof Collection) {
            int index = 0;
            for (Object element : (Collection) obj) {
                copy.put(index++, convert(element));
            }
        } else if (obj != null && obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                copy.put(i, convert(Array.get(obj, i)));
            }
        }
        return copy;
    }

    private static Object convert(Object value) {
        if (value instanceof Map || value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]))) {
            return toMap(value);
        }
        if (value instanceof Enum) {
            return ((Enum) value).ordinal();
        }
        if (value instanceof AtomicLong) {
            return ((AtomicLong) value).get();
        }
        return value;
    }
}
