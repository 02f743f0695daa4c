/*
 * Call records one timed operation inside the current request: its start and duration, bytes
 * received and sent, whether it failed, and its error text. start() stamps the clock and attaches
 * the call to the request from InstrumentManager. complete() turns the elapsed time into a
 * duration and adds the numbers to the request's call and destination summaries. When the request
 * has crossed the threshold flag and payloads are enabled, complete() also compares the stats with
 * configured thresholds and queues a payload for each breach. asMap and loadValues move the same
 * fields to and from maps keyed by the integer codes in CallMarshallerUtil.
 */
package com.zoho.instrument;

import java.net.MICallInterface;
import java.net.MIIOAnalytics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Call implements MICallInterface
{
    

    private long           duration;
    private long           endTime;
    /**
     * Absolute wall-clock start in milliseconds; complete() subtracts it from the current time to
     * get the duration.
     */
    protected long         startTime;
    /**
     * Start offset relative to the owning request's start, which is what getStartTime returns and
     * what the maps carry; for example, a request started at 1000 and a call at 1250 give 250.
     */
    private long           _startTime;
    /**
     * Failure flag kept as 0 or 1; 1 is set by complete(Throwable) and counted in summary slot 7.
     */
    private int            isFailed;
    /**
     * Starts at 1 and is set to 0 by complete(), so a second complete() returns early and is not
     * counted twice.
     */
    private int            isCompleted = 1;
    private String         callType;
    private Integer        callNo;
    private String         errMsg;
    private String         exceptionTrace;
    
    private long           rx          = 0;
    private long           tx          = 0;
    private Long           transId;
    
    public enum METHOD_ENTRY
    {
        UNKNOWN, // Default value
        SINGLE, // Thread local is set when the call starts
        MULTI
    // Thread local is set and removed on method entry and exit
    };
    
    private CallConf                             callConf;
    private Destination                          destination;
    private METHOD_ENTRY                         methodEntry = METHOD_ENTRY.UNKNOWN;
    /**
     * Filled from generateIssues only when a request listener is registered; otherwise it stays
     * the empty map it starts as.
     */
    private Map<Issue, Long>                     issueMap    = new HashMap<Issue, Long>();
    private static Logger       logger      = Logger.getLogger(Call.class.getName());
    
    public void setStartTime(long time)
    {
        _startTime = time;
    }

	/**
	 * Any exception is logged at INFO and swallowed, so instrumenting never breaks the caller;
	 * without a current request only the absolute start time is set.
	 */
	public void start() {
		try {
			startTime = System.currentTimeMillis();
			Request req = InstrumentManager.getCurrentRequest();
			if (req != null) {
				setStartTime(startTime - req.getStartTime());
				InstrumentManager.addCallToCurrentRequest(this);
				// SINGLE binds the thread local once here; MULTI binds it on each setMethodEntry
				// instead.
				if (getMethodEntryType() == METHOD_ENTRY.SINGLE) {
					MIIOAnalytics.setThreadLocal(this);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while starting call", e);
		}
	}
    
    /**
     * Resolves the configuration by call code; getDestinationObj, updateSummary and generateIssues
     * use it, so the call type must be set before the call completes.
     */
    protected void setCallConf(String callType)
    {
        callConf = ObjectMapper.getCallConfByCallCode(callType);
    }
    
    public CallConf getCallConf()
    {
        return callConf;
    }
    
    public void setMethodEntryType(METHOD_ENTRY methodEntry)
    {
        this.methodEntry = methodEntry;
    }

    public METHOD_ENTRY getMethodEntryType()
    {
        return methodEntry;
    }

    /**
     * Paired with setMethodExit; both do nothing unless the entry type is MULTI.
     */
    public void setMethodEntry()
    {
        if (methodEntry == METHOD_ENTRY.MULTI)
        {
            MIIOAnalytics.setThreadLocal(this);
        }
    }

    public void setMethodExit()
    {
        if (methodEntry == METHOD_ENTRY.MULTI)
        {
            MIIOAnalytics.removeThreadLocal();
        }
    }

    public long getStartTime()
    {
        return _startTime;
    }
    
    public void setActualStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    public void setEndTime(long time)
    {
        this.endTime = time;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    public void setDuration(long time)
    {
        this.duration = time;
    }
    
    public long getDuration()
    {
        return duration;
    }
    
    public void setISFailed(int isFailed)
    {
        this.isFailed = isFailed;
    }
    
    public int getISFailed()
    {
        return isFailed;
    }

    public void setISCompleted(int isCompleted)
    {
        this.isCompleted = isCompleted;
    }
    
    public int getISCompleted()
    {
        return isCompleted;
    }

    public String getCallType()
    {
        return callType;
    }
    
    public void setExceptionTrace(String trace)
    {
        exceptionTrace = trace;
    }
    
    public void setErrMsg(String message)
    {
        errMsg = message;
    }
    
    public String getExceptionTrace()
    {
        return exceptionTrace;
    }
    
    public String getErrorMsg()
    {
        return errMsg;
    }
    
    /**
     * Besides storing the code, this looks up callConf, so it is the only public way to attach a
     * configuration.
     */
    public void setCallType(String callCode)
    {
        callType = callCode;
        setCallConf(callCode);
    }
    
    public long getRx()
    {
        return rx;
    }

    /**
     * Accumulates, so repeated reads of 100 and 50 bytes leave rx at 150; setRx overwrites
     * instead.
     */
    public void addRx(long bytesRead)
    {
        rx += bytesRead;
    }

    public void setRx(long rx)
    {
        this.rx = rx;
    }
    
    /**
     * The base class ignores the endpoint overloads; the plain addRx and addTx are the ones that
     * change the totals.
     */
    public void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead)
    {
    }

    public void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead, boolean isRUMEnabled)
    {
    }
    
    public long getTx()
    {
        return tx;
    }

    public void addTx(long bytesWritten)
    {
        tx += bytesWritten;
    }

    public void setTx(long tx)
    {
        this.tx = tx;
    }
    
    public void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten)
    {
    }

    public void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten, boolean isRUMEnabled)
    {
    }
    
    public void setCallNo(int callNo)
    {
        this.callNo = callNo;
    }

    public Integer getCallNo()
    {
        return callNo;
    }

    private void setTransId(Long txnId)
    {
        this.transId = txnId;
    }
    
    public Long getTransId()
    {
        return transId;
    }
    
    private void setIssueMap(Map<Issue, Long> issueVsValue)
    {
        this.issueMap = issueVsValue;
    }
    
    public Map<Issue, Long> getIssueMap()
    {
        return issueMap;
    }
    
    /**
     * Returns null here, which makes getDestinationObj return null and skips all destination
     * statistics.
     */
    protected String getDestination()
    {
        return null;
    }

    /**
     * Caches the built Destination after the first non-null result; a null destination string is
     * looked up again on each call. callConf must be set when the string is non-null, because its
     * call id keys the Destination.
     */
    public Destination getDestinationObj()
    {
        if(destination != null)
        {
            return destination;
        }
        String destinationStr = getDestination();
        destination = destinationStr == null ? null : new Destination(destinationStr, callConf.getCallId());
        return destination;
    }
    
    /**
     * Slots 0 to 2 keep the largest rx, tx and duration seen, slots 3 to 5 their running sums,
     * slot 6 the call count, slot 7 failures and slot 8 successes; a failed call of 300 ms adds
     * 300 to slot 5, 1 to slots 6 and 7 and 0 to slot 8.
     */
    protected void updateValuesInArray(ArrayWrapper stats)
    {
        stats.setMax(0, this.getRx());
        stats.setMax(1, this.getTx());
        stats.setMax(2, this.getDuration());

        stats.add(3, this.getRx());
        stats.add(4, this.getTx());
        stats.add(5, this.getDuration());
        stats.add(6, 1L);

        stats.add(7, this.getISFailed());
        stats.add(8, this.getISFailed() == 1 ? 0L : 1L);
    }

    protected void updateValuesInDestSummArray(ArrayWrapper stats) 
    {
        updateValuesInArray(stats);
    }

    /**
     * Keys match the summary slots of updateValuesInArray, so generateIssues can look a stat up by
     * a parameter's index in the summary.
     */
    protected Map<Integer, Long> getCallStats()
    {
        Map<Integer, Long> map = new HashMap<Integer, Long>();
        map.put(0, this.getRx());
        map.put(1, this.getTx());
        map.put(2, this.getDuration());
        map.put(7, (long) this.getISFailed());
        return map;
    }

    /**
     * The early return makes completion happen at most once per call; the thread local is removed
     * whatever the entry type was.
     */
    public void complete()
	{
		try {
			if (getISCompleted() == 0) {
				return;
			}
            MIIOAnalytics.removeThreadLocal();
            setISCompleted(0);
            // Duration uses the absolute startTime, so setActualStartTime changes the result while
            // setStartTime does not.
            setDuration(System.currentTimeMillis() - startTime);
            Request req = InstrumentManager.getCurrentRequest();
            if (req != null) {
                updateSummaryAndUrlMetrics(req);
                setTransId(req.getCurrentTxnId());
                // Issues are only worked out for requests flagged hasCrossedSF, and only while
                // payloads are enabled in Configuration.
                if ((req.hasCrossedSF) && (Configuration.isPayLoadEnabled())) {
                    generateIssuesAndAddToQueue(req);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while completing call", e);
        }
    }
    
    /**
     * An empty issue map is still stored for listeners, but nothing is queued unless at least one
     * threshold was breached.
     */
    protected void generateIssuesAndAddToQueue(Request req)
    {
        Map<Issue, Long> issueVsValue = generateIssues(req);
        if(RequestSubscriber.getISListenerRegistered())
        {
            setIssueMap(issueVsValue);
        }
        if (issueVsValue.size() > 0)
        {
            addPayLoadToQueue(issueVsValue, req);
        }
    }
    
    /**
     * For each threshold marked as a call issue, a custom threshold for this request type, call
     * id, URL and parameter replaces the default if one is set. The stat must be strictly greater,
     * so a duration of 1000 against 1000 is no issue, while 1500 adds an Issue for this call id
     * and issue id with value 1500. Without thresholds for the request type the map is empty.
     */
    private Map<Issue, Long> generateIssues(Request req)
    {
        Map<Issue, Long> issueVsValue = new HashMap<Issue, Long>();
        int reqType = req.getRequestType();
        CallThresholds callThresholds = Configuration.getDefaultCallThresholds(reqType, callConf);
        if(callThresholds == null) return issueVsValue;
        Map<Integer, Long> indexVsValue = getCallStats();
        Threshold[] thresholds = callThresholds.getThresholds();
        for (int index = 0; index < thresholds.length; index++)
        {
            Threshold threshold = thresholds[index];
            if ((threshold == null) || (!threshold.getParamConf().isCallIssue()))
            {
                continue;
            }
            long thresholdValue = Configuration.getCustomThreshold(reqType, callConf.getCallId(), req.getURL(), threshold.getParamConf().getParamName(),
                    threshold.getThreshold());
            Long value = indexVsValue.get(threshold.getParamConf().getIndexInSummary());
            if ((value != null) && (value.longValue() > thresholdValue))
            {
                ParamConf paramConf = threshold.getParamConf();
                short issueId = paramConf.getIssueId();
                issueVsValue.put(new Issue(callConf.getCallId(), issueId), value);
            }
        }
        return issueVsValue;
    }
    
    /**
     * Bundles the reduced call map, the request details and the breached issues into one
     * CallPayLoad for PayLoadHolder.
     */
    private void addPayLoadToQueue(Map<Issue, Long> issueVsValue, Request req)
    {
        Map<Object, Object> callMap = payLoadAsMap();
        Map<Object, Object> requestDetails = RequestDetailsMarshaller.asMap(req);
        CallPayLoad callPayLoad = new CallPayLoad(callMap, requestDetails, issueVsValue);
        PayLoadHolder.addToPayLoadHolder(callPayLoad);
    }
    
	/**
	 * isNewDest is read before updateSummary so that it reflects the summary as it was before this
	 * call's stats were added.
	 */
	protected void updateSummaryAndUrlMetrics(Request req) throws Exception {
		Destination destination = getDestinationObj();
		boolean isNewDest = !req.getCallSummary().containsDestination(destination);
		updateSummary(req);
		if (destination != null && req.hasCrossedSF) {
			uponCallComplete(this, req, destination, isNewDest);
		}
	}
    
    protected void uponCallComplete(Call call, Request req, Destination destination, boolean isNewDest) 
    {
        MetricsHandler.onCallComplete(this, req, destination, isNewDest);
    }
    
    /**
     * getDestinationObj is called for its side effect of filling the cached destination field,
     * which the next line reads; destination stats are updated only when the summary returns an
     * array for it.
     */
    public void updateSummary(Request req)
    {
        CallSummary callSummary = req.getCallSummary();
        ArrayWrapper callStats = callSummary.getCallStats(callConf);
        updateValuesInArray(callStats);
        
        if(getDestinationObj() != null)
        {
            ArrayWrapper destStats = callSummary.getDestinationStats(destination, callConf);
            if (destStats != null)
                updateValuesInDestSummArray(destStats);
        }
    }

    /**
     * Marks the call failed and stores the stack trace and message before the normal completion
     * runs. A call that is already complete is left unchanged. A null exception throws inside the
     * try and is only logged. The request is flagged with a call failure only when it is not this
     * same object.
     */
    public void complete(Throwable exception)
    {
    	try {
    		if (getISCompleted() == 0){
    			return;
    		}
    		setISFailed(1);
            String trace = convertArrayToString(exception.getStackTrace());
            setExceptionTrace(trace);
            setErrMsg(exception.toString());
            complete();
            Request req = InstrumentManager.getCurrentRequest();
            if (req != null && req != this)
            {
                req.hasCallFailure = true;
            }
        }
    	catch (Exception e){
    		logger.log(Level.INFO, "Exception while completing call", e);
    	}
    }
    
    /**
     * Prints at most TRACE_LENGTH frames, one per line, but never the last element: 10 frames with
     * a limit of 5 give 5 lines, with a limit of 20 give 9, and with no limit give 9. An empty
     * array gives a bound of -1 and an empty string.
     */
    protected static String convertArrayToString(Object[] objectArray)
    {
        StringBuilder str = new StringBuilder();
        Integer configuredLength = Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH);
        int stackTraceLength;
        if ((configuredLength == null) || (objectArray.length - 1 < configuredLength.intValue()))
        {
            stackTraceLength = objectArray.length - 1;
        }
        else
        {
            stackTraceLength = configuredLength.intValue();
        }
        for (int i = 0; i < stackTraceLength; i++)
        {
            str.append(objectArray[i]).append("\n");
        }
        return str.toString();
    }
    
    protected boolean validateForConstants()
    {
        return false;
    }
    
    /**
     * Map keys listed here are the ones isCompressable reports as compressible; the set is static
     * and shared by all calls.
     */
    protected static Set<Integer> payLoadEntries = new HashSet<Integer>();

    protected boolean isCompressable(Object key)
    {
        return payLoadEntries.contains(key);
    }

    
    /**
     * The call is added to the request when it failed or ran at least thresholdDuration ms; with a
     * threshold of 500, a 500 ms call is added and a 499 ms successful one is not.
     */
    public void checkAndInstrument(int thresholdDuration)
    {
        if ((getISFailed() != 0) || (getDuration() >= thresholdDuration))
        {
            Request req = InstrumentManager.getCurrentRequest();
            if (req != null)
            {
                req.addCall(this);
            }
        }
    }

    /**
     * Integer keys shared by asMap, payLoadAsMap, getIssueParams and loadValues; changing a value
     * breaks maps written with the old one.
     */
    static class CallMarshallerUtil {

		final static Integer CALL_START_TIME = 101;
		final static Integer CALL_DURATION = 102;
		final static Integer IS_FAILED = 103;
		final static Integer IS_COMPLETED = 104;
		final static Integer CALL_TYPE = 105;
		final static Integer CALL_END_TIME = 106;
		final static Integer CALL_ERR_MSG = 107;
		final static Integer CALL_EXCEPTION_TRACE = 108;
		final static Integer TX = 109;
		final static Integer RX = 110;
		final static Integer IS_PROBLEMATIC = 111;
		final static Integer CONN_LEAKED = 112;
		final static Integer TXN_ID = 113;
	}
    
	/**
	 * Reads values back from a map written by asMap, using 0 for missing numbers and 1 for a
	 * missing completion flag. Numeric entries are read as Number, so Integer and Long both work.
	 * setCallType also resolves callConf from the stored code, and a missing transaction id stays
	 * null.
	 */
	public void loadValues(Map payLoadEntryList) {
		setStartTime(getAsLong(payLoadEntryList, CallMarshallerUtil.CALL_START_TIME, 0));
		setDuration(getAsLong(payLoadEntryList, CallMarshallerUtil.CALL_DURATION, 0));
		setISFailed(getAsInt(payLoadEntryList, CallMarshallerUtil.IS_FAILED, 0));
		setISCompleted(getAsInt(payLoadEntryList, CallMarshallerUtil.IS_COMPLETED, 1));
		setEndTime(getAsLong(payLoadEntryList, CallMarshallerUtil.CALL_END_TIME, 0));
		setTx(getAsLong(payLoadEntryList, CallMarshallerUtil.TX, 0));
		setRx(getAsLong(payLoadEntryList, CallMarshallerUtil.RX, 0));
		setCallType((String) payLoadEntryList.get(CallMarshallerUtil.CALL_TYPE));
		setErrMsg((String) payLoadEntryList.get(CallMarshallerUtil.CALL_ERR_MSG));
		setExceptionTrace((String) payLoadEntryList.get(CallMarshallerUtil.CALL_EXCEPTION_TRACE));
		setTransId(
				payLoadEntryList.get(CallMarshallerUtil.TXN_ID) != null
						? ((Number) payLoadEntryList.get(CallMarshallerUtil.TXN_ID)).longValue()
						: null);
	}
    
    /**
     * Full field dump; start time here is the offset relative to the request, not the absolute
     * clock value.
     */
    public Map<Object, Object> asMap()
	{
		Map<Object, Object> callMap = new HashMap<Object, Object>();

		callMap.put(CallMarshallerUtil.CALL_START_TIME, Long.valueOf(getStartTime()));
		callMap.put(CallMarshallerUtil.CALL_END_TIME, Long.valueOf(getEndTime()));
		callMap.put(CallMarshallerUtil.CALL_DURATION, Long.valueOf(getDuration()));
		callMap.put(CallMarshallerUtil.CALL_TYPE, getCallType());
		callMap.put(CallMarshallerUtil.IS_FAILED, Integer.valueOf(getISFailed()));
		callMap.put(CallMarshallerUtil.CALL_TYPE, getCallType());
		callMap.put(CallMarshallerUtil.CALL_ERR_MSG, getErrorMsg());
		callMap.put(CallMarshallerUtil.CALL_EXCEPTION_TRACE, getExceptionTrace());
		callMap.put(CallMarshallerUtil.IS_COMPLETED, Integer.valueOf(getISCompleted()));
		callMap.put(CallMarshallerUtil.RX, getRx());
		callMap.put(CallMarshallerUtil.TX, getTx());
		callMap.put(CallMarshallerUtil.TXN_ID, getTransId());
		return callMap;
	}
    
    /**
     * Holds only the stats that thresholds are checked against, under the marshaller keys rather
     * than the summary indices.
     */
    public Map<Object, Object> getIssueParams()
    {
        Map<Object, Object> map = new HashMap<Object, Object>();

        map.put(CallMarshallerUtil.CALL_DURATION, Long.valueOf(getDuration()));
        map.put(CallMarshallerUtil.IS_FAILED, Integer.valueOf(getISFailed()));
        map.put(CallMarshallerUtil.RX, getRx());
        map.put(CallMarshallerUtil.TX, getTx());
        return map;
    }
    
    /**
     * Reduced map sent with issue payloads: timing, type and error text, without byte counts or
     * flags.
     */
    public Map<Object, Object> payLoadAsMap()
    {
        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put(CallMarshallerUtil.CALL_START_TIME, Long.valueOf(getStartTime()));
        map.put(CallMarshallerUtil.CALL_DURATION, Long.valueOf(getDuration()));
        map.put(CallMarshallerUtil.CALL_TYPE, getCallType());
        map.put(CallMarshallerUtil.CALL_ERR_MSG, getErrorMsg());
        map.put(CallMarshallerUtil.CALL_EXCEPTION_TRACE, getExceptionTrace());
        return map;
    }
    
    /**
     * A missing key gives the default, while a value that is not a Number throws
     * ClassCastException to the caller; the same holds for getAsLong.
     */
    public static int getAsInt(Map map, Integer key, int defaultVal)
    {
        Number num = (Number) map.get(key);
        return num == null ? defaultVal : num.intValue();
    }
    
    public static long getAsLong(Map map, Integer key, long defaultVal)
    {
        Number num = (Number) map.get(key);
        return num == null ? defaultVal : num.longValue();
    }
    
    /**
     * Same rule as the numeric helpers, but the value must be a Boolean.
     */
    public static boolean getAsBoolean(Map map, Integer key, boolean defaultVal)
    {
        Boolean bol = (Boolean) map.get(key);
        return bol == null ? defaultVal : bol.booleanValue();
    }
}
