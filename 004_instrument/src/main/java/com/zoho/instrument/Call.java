/*
 * Tracks one instrumented operation inside the current request. start records the wall-clock start
 * and registers the call with the request. complete measures the duration, may raise threshold
 * issues and queue a payload, then folds the figures into the request's call summary and metrics.
 * complete(Throwable) marks the call failed and stores the exception before delegating to
 * complete. The isCompleted flag and startTime together let completion run at most once and only
 * after start. Calls convert to and from integer-keyed maps through loadValues and asMap, which
 * subclasses extend with their own keys.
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
	private long endTime;
	private long duration;
	private int isFailed;
	/**
	 * 1 means not yet completed; complete sets it to 0 and then ignores further calls.
	 */
	private int isCompleted = 1;
	private Integer callNo;
	/**
	 * Shared by every Call instance; isCompressable reports whether a key is in this set.
	 */
	protected static Set<Integer> payLoadEntries = new HashSet<>();
	private String callType;
	private String exceptionTrace;
	private String errMsg;
	private long rx = 0;
	private long tx = 0;
	private Long transId;
	/**
	 * Start offset in milliseconds from the request's start, returned by getStartTime and
	 * marshalled. The protected startTime holds the absolute wall-clock value used to compute the
	 * duration.
	 */
	private long _startTime;
	protected long startTime;
	public enum METHOD_ENTRY
	{
		UNKNOWN,
		SINGLE,
		MULTI
	}
	private METHOD_ENTRY methodEntry = METHOD_ENTRY.UNKNOWN;
	
	private CallConf callConf;
	private Destination destination;
	
	/**
	 * Replaced by the generated issues only when a request listener is registered; otherwise it
	 * stays this empty map.
	 */
	private Map<Issue,PayLoadValue> issueMap = new HashMap<>();
	/**
	 * The first two frames of the synthetic trace built in collectCallTrace are dropped.
	 */
	private int noOfLinesToSkipInTrace = 2;
	private static Logger logger = Logger.getLogger(Call.class.getName());
	
	public void setStartTime(long val)
	{
		this._startTime = val;
	}
	public void start()
	{
		try{
			// Set before the request check, so a call started outside a request still has a
			// non-zero startTime and can later complete.
			startTime = System.currentTimeMillis();
			Request req = InstrumentManager.getCurrentRequest();
			if(req!=null)
			{
				// Example: request started at 1000 and call at 1250 give an offset of 250.
				this.setStartTime(startTime - req.getStartTime());
				InstrumentManager.addCallToCurrentRequest(this);
				// SINGLE calls become the thread-local call here; MULTI calls do so only through
				// setMethodEntry.
				if(getMethodEntryType() == METHOD_ENTRY.SINGLE)
				{
					MIIOAnalytics.setThreadLocal(this);
				}
			}
		}
		catch(Exception ex)
		{
			// Failures are logged and swallowed so instrumentation never breaks the caller.
			logger.log(Level.INFO, "Exception while starting call" , ex);
		}
	}
	
	protected void setCallConf(String code)
	{
		 callConf = ObjectMapper.getCallConfByCallCode(code);
	}
	
	public CallConf getCallConf()
	{
		return callConf;
	}
	
	public void setMethodEntryType(METHOD_ENTRY code)
	{
		methodEntry = code;
	}
	
	public METHOD_ENTRY getMethodEntryType()
	{
		return methodEntry;
	}
	
	/*
	 * Sets this call as the thread local call for multi entry calls
	 */
	public void setMethodEntry()
	{
		if(methodEntry == METHOD_ENTRY.MULTI)
			MIIOAnalytics.setThreadLocal(this);
	}
	
	/*
	 * Removes the thread local call for multi entry calls
	 */
	public void setMethodExit()
	{
		if(methodEntry == METHOD_ENTRY.MULTI)
			MIIOAnalytics.removeThreadLocal();
	}
	
	public long getStartTime()
	{
		return _startTime;
	}

	public void setActualStartTime(long time)
	{
		this.startTime = time;
	}
	
	public void setEndTime(long time)
	{
		this.endTime = time;
	}
	
	public long getEndTime()
	{
		return this.endTime;
	}
	
	public void setDuration(long time)
	{
		this.duration = time;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setISFailed(int isFailed)
	{
		this.isFailed = isFailed;
	}
	
	public int getISFailed()
	{
		return this.isFailed;
	}
	
	public void setISCompleted(int isCompleted)
	{
		this.isCompleted = isCompleted;
	}
	
	public int getISCompleted()
	{
		return this.isCompleted;
	}
	
	public String getCallType()
	{
		return this.callType;
	}
	
	public void setExceptionTrace(String exception)
	{
		this.exceptionTrace = exception;
	}
	
	public void setErrMsg(String msg)
	{
		this.errMsg = msg;
	}
	
	public String getExceptionTrace()
	{
		return this.exceptionTrace;
	}
	
	public String getErrorMsg()
	{
		return this.errMsg;
	}
	
	public void setCallType(String type)
	{
		this.callType = type;
		// The call type also resolves callConf, which complete relies on for thresholds, summaries
		// and destinations.
		setCallConf(type);
	}
	
	public long getRx()
	{
		return this.rx;
	}
	
	public void addRx(long rx)
	{
		this.rx  = this.rx + rx;
	}
	
	public void setRx(long rx)
	{
		this.rx  = rx;
	}
	
	public long getTx()
	{
		return this.tx;
	}
	
	public void addTx(long tx)
	{
		this.tx  = this.tx + tx;
	}
	
	public void setTx(long tx)
	{
		this.tx  = tx;
	}
	
	public void setCallNo(int i)
	{
		this.callNo = i;
	}
	
	public Integer getCallNo()
	{
		return this.callNo;
	}
	
	private void setTransId(Long id)
	{
		this.transId = id;
	}
	
	public Long getTransId()
	{
		return this.transId;
	}
	
	private void setIssueMap(Map<Issue,PayLoadValue> map)
	{
		this.issueMap = map;
	}
	
	public Map<Issue,PayLoadValue> getIssueMap()
	{
		return this.issueMap;
	}
	
	protected String getDestination()
	{
		return null;
	}
	
	public Destination getDestinationObj()
	{
		// The destination is built once and cached; a null result is not cached, so getDestination
		// is asked again on the next call.
		if(this.destination != null)
		{
			return destination;
		}
		String desc = getDestination();
		// callConf must already be set here whenever a subclass returns a destination.
		this.destination = desc==null?null: new Destination(desc,callConf.getCallId());
		return this.destination;
	}
	
	protected void updateValuesInArray(ArrayWrapper stats)
	{
		// Slots 0 to 2 go through setMax for rx, tx and duration; slots 3 to 8 are accumulated.
		// Slot 6 counts the call, slot 7 counts failures and slot 8 counts successes. For example,
		// a failed call adds 1 to slot 7 and 0 to slot 8.
		stats.setMax(0, getRx());
		stats.setMax(1, getTx());
		stats.setMax(2, getDuration());
		stats.add(3, getRx());
		stats.add(4, getTx());
		stats.add(5, getDuration());
		stats.add(6, 1L);
		stats.add(7, getISFailed());
		stats.add(8, getISFailed() == 1 ? 0 : 1);


	}
	
	protected void updateValuesInDestSummArray(ArrayWrapper stats)
	{
		updateValuesInArray(stats);
	}
	
	protected Map<Integer,Long> getCallStats()
	{
		// Keys match the summary indexes used in updateValuesInArray, because generateIssues looks
		// metrics up by each ParamConf's index in the summary.
		Map<Integer,Long> callMetrics = new HashMap<Integer,Long>();
		callMetrics.put(0,getRx());
		callMetrics.put(1,getTx());
		callMetrics.put(2,getDuration());
		callMetrics.put(7,(long)getISFailed());
		return callMetrics;
	}
	
	public void complete()
	{
		try
		{
			// Skips calls already completed and calls never started, whose startTime is still 0.
			if(getISCompleted() == 0 || this.startTime == 0)
			{
				return;
			}
			MIIOAnalytics.removeThreadLocal();
			
			// The flag is cleared before any further work, so a re-entrant or later complete
			// returns early.
			setISCompleted(0);
			setDuration(System.currentTimeMillis() - startTime);
			Request request = InstrumentManager.getCurrentRequest();
			if(request!=null)
			{
				setTransId(request.getCurrentTxnId());
				// Issue and payload work happens only once the request has crossed SF and
				// PAYLOAD_ENABLED is 1, its default. The summary update below runs either way.
				if(request.hasCrossedSF && Configuration.getFromConstantMap(Configuration.Constants.PAYLOAD_ENABLED, 1) == 1)
				{
					Map<Issue,PayLoadValue> issueVsVallue  = generateIssuesAndAddToQueue(request);
					boolean hasIssue = (issueVsVallue!=null && issueVsVallue.size()>0);
					request.setHasIssue(hasIssue);
					boolean shouldCollectCallTrace = (Configuration.getFromConstantMap(Configuration.Constants.CALL_TRACE_ENABLED)==1 && hasIssue && getExceptionTrace() == null);//Do not override exception trace if collected already
					boolean shouldCollectCallTraceForDev = (RequestSubscriber.getISListenerRegistered() && Configuration.getFromConstantMap(Configuration.Constants.CALL_TRACE_FOR_DEV)==1 && getExceptionTrace() == null);//Do not override exception trace if collected already
					// The trace is attached before the payload map is built so that the payload
					// carries it. Afterwards it is removed when it was needed only for the
					// payload, not for a developer listener.
					collectCallTrace(shouldCollectCallTrace,shouldCollectCallTraceForDev);//Collect call trace if required
					addPayLoadToQueue(issueVsVallue,request);
					removeCallTrace(shouldCollectCallTrace,shouldCollectCallTraceForDev);//Remove call trace if required
				}
				updateSummaryAndUrlMetrics(request);
			}
			
		}catch(Exception ex) {logger.log(Level.INFO, "Exception while completing call" , ex);};
	}

	protected Map<Issue,PayLoadValue> generateIssuesAndAddToQueue(Request request)
	{
		Map<Issue,PayLoadValue> issueVsVallue = generateIssues(request);
		if(RequestSubscriber.getISListenerRegistered())
		{
			setIssueMap(issueVsVallue);
		}
		return issueVsVallue;
	}
	
	void collectCallTrace(boolean shouldCollectCallTrace,boolean shouldCollectCallTraceForDev)
	{
		if(shouldCollectCallTrace || shouldCollectCallTraceForDev)
		{
			Throwable trace = new Throwable("Collecting StackTrace");
			setExceptionTrace(convertArrayToString(trace.getStackTrace(),noOfLinesToSkipInTrace));
			setErrMsg(trace.toString());
		}
	}
	
	void removeCallTrace(boolean shouldCollectCallTrace,boolean shouldCollectCallTraceForDev)
	{
		// A trace collected for a developer listener is kept on the call; one collected only for
		// the payload is cleared.
		if(shouldCollectCallTrace && !shouldCollectCallTraceForDev)
		{
			setErrMsg(null);
			setExceptionTrace(null);
		}
	}
	
	private Map<Issue,PayLoadValue> generateIssues(Request request)
	{
		Map<Issue,PayLoadValue> issueVsValue = new HashMap<Issue,PayLoadValue>();
		
		int requestType = request.getRequestType();
		// With no thresholds for this request type and call, an empty map is returned and no issue
		// is raised.
		CallThresholds callThresholds = Configuration.getDefaultCallThresholds(requestType,callConf);
		if(callThresholds == null)
		{
			return issueVsValue;
		}
		Map<Integer,Long> callStats = getCallStats();
		Threshold[] thresholds = callThresholds.getThresholds();
		
		for(int i=0;i<thresholds.length;i++)
		{
			Threshold threshold = thresholds[i];
			if(threshold != null && threshold.getParamConf().isCallIssue())
			{
				// A custom threshold for the request type, call id, URL and parameter id can
				// override the default threshold value.
				long thresholdVal =   Configuration.getCustomThreshold(requestType,callConf.getCallId(),request.getURL(),threshold.getParamConf().getParamId(),threshold.getThreshold());
				Long callMetricValue = callStats.get(threshold.getParamConf().getIndexInSummary());
				// Strictly greater: a duration of 1200 against a threshold of 1000 raises an
				// issue, but a duration of exactly 1000 does not. A parameter whose index is not
				// in getCallStats yields null and is skipped.
				if( callMetricValue != null && callMetricValue > thresholdVal )
				{
					ParamConf paramConf = threshold.getParamConf();
					short issueId = paramConf.getIssueId();					
					Issue issue = new Issue(callConf.getCallId(),issueId);
					// The request decides whether this issue is sampled, and that flag travels
					// with the metric value in the payload.
					boolean isItSample = request.addCallIssues(issue);
					issueVsValue.put(issue, new PayLoadValue(callMetricValue,isItSample));
				}
			}
		}
		return issueVsValue;
	}
	
	protected void addPayLoadToQueue(Map<Issue,PayLoadValue> issueVsValue,Request request)
	{
		// A null or empty issue map queues no payload.
		if(issueVsValue!=null && issueVsValue.size()>0)
		{
			Map<Object, Object> call = payLoadAsMap();
			Map<Object, Object> reqDetail = RequestDetailsMarshaller.asMap(request);
			CallPayLoad payLoad = new CallPayLoad(call,reqDetail,issueVsValue);
			PayLoadHolder.addToPayLoadHolder(payLoad);
		}
	}
	
	protected void updateSummaryAndUrlMetrics(Request request) throws Exception
	{
		Destination destination = getDestinationObj();
		// Checked before updateSummary touches the destination stats, so the flag reflects the
		// summary as it was before this call was counted.
		boolean isNewDestination = !request.getCallSummary().containsDestination(destination);
		updateSummary(request);
		
		// Per-destination metrics are forwarded only for calls with a destination in requests that
		// have crossed SF.
		if(destination != null && request.hasCrossedSF)
		{
			uponCallComplete(this,request,destination,isNewDestination);
		}
	}
	
	protected void uponCallComplete(Call startedCall,Request request,Destination destination,boolean isNewDestination)
	{
		MetricsHandler.onCallComplete(this,request, destination,isNewDestination);
	}
	
	public void updateSummary(Request request)
	{
		CallSummary callsummary = request.getCallSummary();
		ArrayWrapper aw = callsummary.getCallStats(callConf);
		updateValuesInArray(aw);
		// getDestinationObj also fills the cached destination field read on the next line.
		if(getDestinationObj()!=null)
		{
			// A null result from the summary leaves the destination stats untouched.
			ArrayWrapper destAw = callsummary.getDestinationStats(destination,callConf);
			if(destAw!=null)
			{
				updateValuesInDestSummArray(destAw);
			}
		}
	}
	
	public void complete(Throwable e)
	{
		try
		{
			if(getISCompleted() == 0 || this.startTime == 0)
			{
				return;
			}
			// The failure fields are set before delegating, so the summary counts a failure. The
			// non-null exception trace also keeps complete from replacing it with a synthetic
			// trace.
			setISFailed(1);
			setExceptionTrace(convertArrayToString(e.getStackTrace()));
			setErrMsg(e.toString());
			complete();
			
			/*
			 * Flagging the request if there is abnormal call failure
			 */
			Request startedRequestObj = InstrumentManager.getCurrentRequest();
			// The call-failure flag is raised on the current request when one exists.
			if(startedRequestObj != null && startedRequestObj != this)
				startedRequestObj.hasCallFailure = true;
				
		}catch(Exception ex) {logger.log(Level.INFO, "Exception while completing call" , ex);};
	}
	
	protected static String convertArrayToString(Object[] array)
	{
		StringBuilder sb = new StringBuilder();
		Integer traceLength =  Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH, null);
		// The last array element is never appended. Example: 10 frames with TRACE_LENGTH 5 give
		// frames 0 to 4; with no TRACE_LENGTH set they give frames 0 to 8.
		int len = traceLength !=null && ((array.length-1) >= traceLength.intValue())?traceLength:(array.length-1);
		for(int i=0; i < len ;i++)
		{
			sb.append(array[i]).append("\n");
		}
		return sb.toString();
	}
	
	protected String convertArrayToString(Object[] array,int noOfLinesToSkip)
	{
		StringBuilder sb = new StringBuilder();
		Integer traceLength =  Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH, null);
		// The trace length is counted after the skipped frames and capped at array.length-1.
		// Example: 20 frames, skip 2 and TRACE_LENGTH 5 give len 7, so frames 2 to 6 are kept; 6
		// frames with the same settings give len 5, so frames 2 to 4 are kept.
		int len = traceLength !=null && ((array.length-1) >= traceLength.intValue())?
				((traceLength.intValue()+noOfLinesToSkip < (array.length-1))?(traceLength.intValue()+noOfLinesToSkip):(array.length-1)):(array.length-1);
		
		for(int i=noOfLinesToSkip; i < len ;i++)
		{
			sb.append(array[i]).append("\n");
		}
		return sb.toString();
	}
	
	
	protected boolean validateForConstants()
	{
		return false;
	}
	
	protected boolean isCompressable(Object key)
	{
		return payLoadEntries.contains(key);
	}
	
	public void checkAndInstrument(int duration)
	{
		// Added when the call failed or its duration reached the given limit; a duration of 50
		// with a limit of 50 qualifies.
		if(getISFailed() != 0 || getDuration() >= duration)
		{
			Request request = InstrumentManager.getCurrentRequest();
			if(request != null)
			{
				request.addCall(this);
			}
		}
	}
	
	static class CallMarshallerUtil{
	
		 /**
		  * Base keys start at 101, apart from subclass keys such as APPCall's 1, so both fit in
		  * one map.
		  */
		 static final Integer CALL_START_TIME = 101;
		 static final Integer CALL_DURATION = 102;
		 static final Integer IS_FAILED = 103;
		 static final Integer IS_COMPLETED = 104;
		 static final Integer CALL_TYPE = 105;
		 static final Integer CALL_END_TIME = 106;
		 static final Integer CALL_ERR_MSG = 107;
		 static final Integer CALL_EXCEPTION_TRACE = 108;
		 static final Integer TX = 109;
		 static final Integer RX = 110;
		 static final Integer IS_PROBLEMATIC = 111;
		 static final Integer CONN_LEAKED = 112;
		 static final Integer TXN_ID = 113;
	}
	
	 public void loadValues(Map map)
	 {
		 setStartTime(getAsLong(map, CallMarshallerUtil.CALL_START_TIME, 0));
		 setDuration(getAsLong(map, CallMarshallerUtil.CALL_DURATION, 0));
		 setISFailed(getAsInt(map, CallMarshallerUtil.IS_FAILED, 0));
		 // A missing IS_COMPLETED defaults to 1, marking the loaded call as not yet completed.
		 setISCompleted(getAsInt(map, CallMarshallerUtil.IS_COMPLETED, 1));
		 setEndTime(getAsLong(map, CallMarshallerUtil.CALL_END_TIME, 0));
		 setTx(getAsLong(map, CallMarshallerUtil.TX, 0));
		 setRx(getAsLong(map, CallMarshallerUtil.RX, 0));
		 setCallType((String) map.get(CallMarshallerUtil.CALL_TYPE));
		 setErrMsg((String)map.get(CallMarshallerUtil.CALL_ERR_MSG));
		 setExceptionTrace((String)map.get(CallMarshallerUtil.CALL_EXCEPTION_TRACE));
		 // Any Number is accepted for the transaction id and widened to long; an absent key leaves
		 // it null.
		 setTransId(map.get(CallMarshallerUtil.TXN_ID)!=null?((Number)map.get(CallMarshallerUtil.TXN_ID)).longValue():null);
	 }
	 public Map<Object,Object> asMap()
	 {
		 Map<Object,Object> map = new HashMap<>();
		 map.put(CallMarshallerUtil.CALL_START_TIME,this.getStartTime());
		 map.put(CallMarshallerUtil.CALL_END_TIME,this.getEndTime());
		 map.put(CallMarshallerUtil.CALL_DURATION,this.getDuration());
		 map.put(CallMarshallerUtil.CALL_TYPE,this.getCallType());
		 map.put(CallMarshallerUtil.IS_FAILED,this.getISFailed());
		 map.put(CallMarshallerUtil.CALL_TYPE,this.getCallType());
		 map.put(CallMarshallerUtil.CALL_ERR_MSG,this.getErrorMsg());
		 map.put(CallMarshallerUtil.CALL_EXCEPTION_TRACE,this.getExceptionTrace());
		 map.put(CallMarshallerUtil.IS_COMPLETED,this.getISCompleted());
		 map.put(CallMarshallerUtil.RX,this.getRx());
		 map.put(CallMarshallerUtil.TX,this.getTx());
		 map.put(CallMarshallerUtil.TXN_ID,this.getTransId());
		 return map;
	 }
	 
	 public Map<Object,Object> getIssueParams()
	 {
		 Map<Object,Object> map = new HashMap<>();
		 map.put(CallMarshallerUtil.CALL_DURATION,this.getDuration());
		 map.put(CallMarshallerUtil.IS_FAILED,this.getISFailed());
		 map.put(CallMarshallerUtil.RX,this.getRx());
		 map.put(CallMarshallerUtil.TX,this.getTx());
		 return map;
	 }
	 
	 public Map<Object,Object> payLoadAsMap()
	 {
		 // Only the identifying and error fields go into the payload; the issue values travel
		 // separately in CallPayLoad.
		 Map<Object,Object> map = new HashMap<>();
		 map.put(CallMarshallerUtil.CALL_START_TIME,this.getStartTime());
		 map.put(CallMarshallerUtil.CALL_DURATION,this.getDuration());
		 map.put(CallMarshallerUtil.CALL_TYPE,this.getCallType());
		 map.put(CallMarshallerUtil.CALL_ERR_MSG,this.getErrorMsg());
		 map.put(CallMarshallerUtil.CALL_EXCEPTION_TRACE,this.getExceptionTrace());
		 return map;
	 }
	 
	 public static int getAsInt(Map map,Integer flag,int defaultValue)
	 {
		 // Absent keys give the default; a non-Number value fails the cast with a
		 // ClassCastException.
		 Number val = (Number)map.get(flag);
		 return val == null?defaultValue:val.intValue();
	 }
	 
	 public static long getAsLong(Map map,Integer flag,long defaultValue)
	 {
		 Number val = (Number)map.get(flag);
		 return val == null?defaultValue:val.longValue();		 
	 }
	 
	 public static boolean getAsBoolean(Map map,Integer flag,boolean defaultValue)
	 {
		 Boolean val = (Boolean)map.get(flag);
		 return val == null?defaultValue:val.booleanValue();
	 }

	/*
	 * No-op implementations of the interface methods; subclasses override them.
	 */
	public void addTx(MIIOAnalytics.IPPort ipPort,long byteswritten) {}
	public void addRx(MIIOAnalytics.IPPort ipPort,long bytesread) {}

	public void addTx(MIIOAnalytics.IPPort ipPort,long byteswritten,boolean isSSL) {}
	public void addRx(MIIOAnalytics.IPPort ipPort,long bytesread,boolean isSSL) {}

}
