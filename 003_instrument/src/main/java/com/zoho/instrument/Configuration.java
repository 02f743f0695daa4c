/*
 * Holds the agent's instrument configuration in static fields shared by every caller: integer
 * constants, issue thresholds, event timing, delays per queue, response codes whose URLs are
 * ignored, and the payload and sample-size settings. load parses call-conf.xml with
 * CallConfParser, then reads instrument-configuration.xml with ConfigurationScanner into the
 * default IssueThresholds held by instrumentThresholds, and sets isConfigurationLoaded. The
 * handshake methods add custom thresholds and DNS domains that the server sends.
 * isRequestEligibleToSend checks a finished request against those thresholds, records its issues,
 * and updates the per-type RequestStats and ConfVO counters. addReqStats later reads and zeroes
 * those counters and turns them into time-series values.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.EventHandler;
import com.zoho.instrument.event.EventHandler.EventConfig;
import com.zoho.instrument.http.Handler;
import com.zoho.instrument.transport.HandShake;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {

	/**
	 * Keys of constantsMap; addInConstantsMap sets a value and getFromConstantMap reads it, so a
	 * constant that was never set reads as 0 or as the caller's default.
	 */
	public enum Constants {TRACE_LENGTH, CALL_DURATION, NO_OF_ROWS_ITERATED, SQL_CALL_DURATION, HAS_HTTP, CONNECTION_CALL_DURATION,

		QUEUE_SIZE, METRIC_GROUP_SIZE, METRIC_DATA_SIZE,MAX_METRIC_DATA_SIZE,INSTRUMENT_FOR_SCHEDULES,CPU_HOGGING_THRESHOLD_WEB,CPU_HOGGING_THRESHOLD_SCHEDULES,CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES,CPU_HOGGING_PERCENTAGE_FOR_WEB,INNER_ARRAY_SIZE,OUTER_ARRAY_SIZE, MAX_PARAMS_PER_PACKET, IO_DATA_INTERVAL, STREAM_QUERY, ENABLE_MEM_MAP, TOMCAT_METRIC_POLL_INTERVAL, ENABLE_HISTOGRAM,TOMCAT_THREADS_USED_THRES, DISABLE_GCLISTENER, GC_DURATION_THRESHOLD, MEM_POOL_FREE_PERCENTAGE_THRESHOLD, YOUNG_TO_OLD_PERCENTAGE, ENABLE_DEV_DIFF, HANGED_THREAD_THRESHOLD, ENABLE_DEVVIEW, PAYLOAD_ENABLED, CALL_TRACE_ENABLED, CALL_TRACE_FOR_DEV, CAPTURE_REDIS_KEY, REQUEST_SAMPLE_SIZE, PAYLOAD_QUEUE_SIZE, NO_OF_TRACES_FOR_TXN};

	/**
	 * An EnumMap gives one slot per Constants value; an absent entry means not configured, not
	 * zero.
	 */
	private static EnumMap<Constants,Integer> constantsMap = new EnumMap<Configuration.Constants, Integer>(Constants.class);

	/**
	 * RequestStats per request type, written by addToReqStatsHolder and the four-argument
	 * addInConfigurationMap, counted in isRequestEligibleToSend and drained in addReqStats.
	 */
	private static Map<Integer,RequestStats> reqStatsHolder = new ConcurrentHashMap<Integer,RequestStats>();

	/**
	 * Queue name to its delayNotification value; getTEConf uses a default for queues missing here.
	 */
	private static Map<String, Integer> teConf = new HashMap<String,Integer>();

	/**
	 * Event name to its EventConfig; the static block below fills the defaults, addEventConfig
	 * replaces an entry, and addEventConfigIfAbsent only fills a missing one.
	 */
	private static Map<String, EventHandler.EventConfig> eventConfigMap = new HashMap<String, EventHandler.EventConfig>();
	static {
		// Arguments are name, clear time, repeat frequency and clear-on-restart, in the order
		// addEventConfig passes them; 1000 * 60l is 60,000 and 1000 * 60 * 5l is 300,000, so this
		// event clears after 60,000 and repeats every 300,000. The map starts empty and the six
		// names differ, so each putIfAbsent inserts.
		eventConfigMap.putIfAbsent("TOMCAT_THREADS_EXHAUSTED",new EventHandler.EventConfig("TOMCAT_THREADS_EXHAUSTED", 1000 * 60l, 1000 * 60 * 5l, true));
		eventConfigMap.putIfAbsent("LONG_RUNNING_GC",new EventHandler.EventConfig("LONG_RUNNING_GC", 1000 * 60 * 2l, 1000 * 60 * 5l, true));
		eventConfigMap.putIfAbsent("NO_SERVER_TO_RUN_TE_JOBS",new EventHandler.EventConfig("NO_SERVER_TO_RUN_TE_JOBS", 1000 * 60 * 15l, 1000 * 60 * 15l, false));
		eventConfigMap.putIfAbsent("TE_SERVER_UNASSIGNED_FOR_THREADPOOL",new EventHandler.EventConfig("TE_SERVER_UNASSIGNED_FOR_THREADPOOL", 1000 * 60 *  15l, 1000 * 60 * 15l, false));
		eventConfigMap.putIfAbsent("HANGED_THREADS",new EventHandler.EventConfig("HANGED_THREADS", 1000 * 60 * 2l, 1000 * 60 * 60l, true));
		eventConfigMap.putIfAbsent("TE_LONG_RUNNING_JOBS",new EventHandler.EventConfig("TE_LONG_RUNNING_JOBS", 1000 * 60 * 2l, 1000 * 60 * 60l, true));
	}

	/**
	 * Set only by the two-argument load once the configuration file is read; while false,
	 * isRequestEligibleToSend returns false for every request.
	 */
	private static boolean isConfigurationLoaded = false;

	private static boolean isPayLoadEnabled = true;

	/**
	 * Default of 3 until setReqSampleSize replaces it; read through getSampleSize.
	 */
	private static Integer sampleSize = 3;

	private static Logger logger ;
	/**
	 * Null until setHttpIgnoreConf runs, and while null shouldUrlBeIgnored returns false for every
	 * URL.
	 */
	private static Map<Integer, ArrayList<String>> responseCodeVsIgnoreUrls ;

	/**
	 * Backs every threshold lookup and update in this class, including the default IssueThresholds
	 * that load fills.
	 */
	private static InstrumentThresholds instrumentThresholds = new InstrumentThresholds();


	/**
	 * Returns default thresholds for a request type
	 * @param requestType 
	 * @return
	 */
	static CallThresholds[] getDefaultThresholdsByRequestType(int requestType){
		return instrumentThresholds.getDefaultThresholdsByRequestType(requestType);
	}

	/**
	 * Returns default thresolds for a call type from default thresholds
	 * @param requestType 
	 * @param callConf
	 * @return
	 */
	static CallThresholds getDefaultCallThresholds(int requestType , CallConf callConf){
		// null when the request type has no thresholds; the lookup below would throw instead.
		if(getDefaultThresholdsByRequestType(requestType) == null)
			return null;
		return instrumentThresholds.getDefaultCallThresholds(requestType, callConf);
	}

	/**
	 * Returns the threshold of a param from custom_configuration if it is present, else returns the default threshold
	 * @param reqType
	 * @param callType
	 * @param url
	 * @param paramID
	 * @param defaultThreshold
	 * @return
	 */
	static Long getCustomThreshold(int reqType , short callType ,String url, Integer paramID, long defaultThreshold){
		return instrumentThresholds.getFinalThreshold(reqType, callType, url, paramID, defaultThreshold);
	}

	static Long getCallSummIssueThreshold(int reqType, short callType, int paramID, Long defaultThreshold){
		return instrumentThresholds.getCallSummIssueThreshold(reqType, callType, paramID, defaultThreshold);
	}

	/**
	 * Applies the custom thresholds the monitoring server sent with the handshake: a collection
	 * of CustomThresholdConf maps under THRESHOLDS.
	 */
	public static void overrideCustomThresholds(HandShake.DataVO dataVO){
		// Nothing is applied when the handshake data carries no THRESHOLDS entry.
		Object thresholds = dataVO.getDataMap().get(DataFormatter.DataFormatterUtil.THRESHOLDS);
		if(thresholds == null)
			return;
		// The value must be a Collection and each element a Map, or the casts throw
		// ClassCastException; each element is applied separately, keyed by its request and call
		// type, URL and issue id.
		for(Object map : (Collection) thresholds){
			CustomThresholdConf conf = new CustomThresholdConf().loadValues((Map) map);
			instrumentThresholds.overrideCustomThresholds(new ReqCallType(conf.getReqType(), conf.getCallType()), conf.getUrl(), conf.getIssueID(), conf.getThreshold());
		}
	}

	/**
	 * Hands the internal domains the monitoring server sent under DNS_DOMAINS to the HTTP handler.
	 */
	public static void overrideDNSDomains(HandShake.DataVO dataVO){
		// No DNS_DOMAINS entry leaves the handler's internal domains as they were.
		Object domains = dataVO.getDataMap().get(DataFormatter.DataFormatterUtil.DNS_DOMAINS);
		if(domains == null)
			return;
		Handler.setInternalDomains((Collection<String>) domains);
	}


	/**
	 * Marks the current request to be sent regardless of the threshold values
	 */
	static void markCurrentRequestToSend(){
		// Outside a request there is no current request and the call has no effect.
		Request request = InstrumentManager.getCurrentRequest();
		if(request != null){
			request.markedToSend = true;
		}
	}

	/**
	 * Registers reqSet as the default configuration for request_type, then starts a fresh
	 * RequestStats for it.
	 */
	static void addInConfigurationMap(int request_type , Set<ConfVO> reqSet,boolean overrideConf) throws Exception
	{
		instrumentThresholds.addInDefaultConfigurationMap(request_type, reqSet);
		addToReqStatsHolder(request_type);		

	}

	static void addInConfigurationMap(int request_type , Set<ConfVO> reqSet,IssueThresholds issueThresholds,boolean overrideConf) throws Exception
	{
		// An existing configuration for the type is replaced only when overrideConf is true;
		// otherwise the first set registered wins.
		if(overrideConf || !issueThresholds.fetchRequestTypesConfigured().contains(request_type))
		{
			issueThresholds.addInConfigurationMap(request_type, reqSet);
		}
		// Runs in both branches, so any counts not yet reported for this type are dropped.
		reqStatsHolder.put(request_type, new RequestStats());
	}
	public static void addInDefaultCallThresholds(int reqType,CallThresholds[] defaultCallThresholds){
		instrumentThresholds.addInDefaultCallThresholdsMap(reqType, defaultCallThresholds);
	}

	public static void addCustomThresholdForCustomReqType(int reqType, short callType,Integer paramID,Long threshold){
		instrumentThresholds.addCustomThresholdForCustomReqType(new ReqCallType(reqType, callType), paramID, threshold);
	} 

	/**
	 * put replaces an existing RequestStats, so its unreported counts are lost.
	 */
	static void addToReqStatsHolder(int request_type){

		reqStatsHolder.put(request_type, new RequestStats());
	}



	static void addInConfigurationMap(int request_type , Map<Integer,Long> reqMap) throws Exception
	{
		// ConfVO does not override equals or hashCode, so the set keeps every entry added below.
		Set<ConfVO> reqSet = new HashSet<ConfVO>();

		// Missing values fall back to defaults: duration 3000, remote calls 50 and, further down,
		// CPU 2000. For example, an empty reqMap gives Request Duration a threshold of 3000, so
		// only a duration of 3001 or more raises issue 120.
		reqSet.add(new ConfVO("Request Duration" , Call.CallMarshallerUtil.CALL_DURATION  , reqMap.get(Call.CallMarshallerUtil.CALL_DURATION) == null ? 3000 : reqMap.get(Call.CallMarshallerUtil.CALL_DURATION),(short)120, "duration"));
		reqSet.add(new ConfVO("No. of Remote Calls" , Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS  , reqMap.get(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS) == null ? 50 : reqMap.get(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS),(short)101,"no-of-remote-calls"));
		// These thresholds are 0, so any value above 0 raises the issue, since
		// isRequestEligibleToSend compares with a strict greater-than.
		reqSet.add(new ConfVO("Connection Leak" , Request.RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED  , 0l,(short)22,null));
		reqSet.add(new ConfVO("Request Failure" ,  Call.CallMarshallerUtil.IS_FAILED,0l , (short)102,null));
		reqSet.add(new ConfVO("Transaction Incomplete" , Request.RequestMarshallerUtil.HAS_TXN_INCOMPLETE  , 0l,(short)16,null));
		reqSet.add(new ConfVO("Transaction TimedOut" , Request.RequestMarshallerUtil.HAS_TXN_TIMEDOUT  , 0l,(short)17,null));
		reqSet.add(new ConfVO("Transaction RolledBack" , Request.RequestMarshallerUtil.HAS_TXN_ROLLEDBACK  , 0l,(short)18,null));
		// Memory, bytes in and bytes out are checked only when reqMap supplies a threshold;
		// otherwise they are left out of the set.
		if(reqMap.get(Request.RequestMarshallerUtil.MEMORY_ALLOCATED)!=null)  {
			reqSet.add(new ConfVO("Memory Allocated" , Request.RequestMarshallerUtil.MEMORY_ALLOCATED ,reqMap.get(Request.RequestMarshallerUtil.MEMORY_ALLOCATED) ,(short)3,"memory-allocated"));
		}
		if(reqMap.get(Call.CallMarshallerUtil.RX) != null){
			reqSet.add(new ConfVO("Bytes In" , Call.CallMarshallerUtil.RX  , reqMap.get(Call.CallMarshallerUtil.RX),(short)118,"bytes-in"));
		}
		if(reqMap.get(Call.CallMarshallerUtil.TX) != null){
			reqSet.add(new ConfVO("Bytes Out" , Call.CallMarshallerUtil.TX  , reqMap.get(Call.CallMarshallerUtil.TX),(short)119,"bytes-out"));
		}
		reqSet.add(new ConfVO("CPU Duration" , Request.RequestMarshallerUtil.CPUTIME  , reqMap.get(Request.RequestMarshallerUtil.CPUTIME) == null ? 2000 : reqMap.get(Request.RequestMarshallerUtil.CPUTIME),(short)2,"cpu-duration"));
		// Passes override true, but the three-argument form stores the set without checking that
		// flag.
		addInConfigurationMap(request_type, reqSet,true);

	}

	static void addInConstantsMap(Constants constant , Integer value) {
		constantsMap.put(constant, value);
	}

	public static void addTEConf(String queueName,int delayNotification) {
		teConf.put(queueName, delayNotification);
	}

	/**
	 * A response code mapped to null ignores every URL for that code; a mapped list ignores only
	 * an exact match of the URL or of the host name. Codes absent from the map, or a map that was
	 * never set, ignore nothing.
	 */
	public static boolean shouldUrlBeIgnored(Integer responseCode,String url,String hostName) {
		if(responseCodeVsIgnoreUrls != null && responseCodeVsIgnoreUrls.containsKey(responseCode)) {
			ArrayList<String> ignoreUrls = responseCodeVsIgnoreUrls.get(responseCode);
			if(ignoreUrls == null) {
				return true;
			}
			boolean ignoreUrl = ignoreUrls.contains(url);
			if(ignoreUrl) {
				return true;
			}
			return ignoreUrls.contains(hostName);
		}
		return false;
	}

	static Integer getTEConf(String queueName) {
		Integer delayNotification = teConf.get(queueName);
		// A queue with no entry gets 60*60*1000, which is 3,600,000.
		delayNotification = delayNotification == null ? 60*60*1000 : delayNotification.intValue();
		return delayNotification;
	}

	static void setHttpIgnoreConf(Map<Integer, ArrayList<String>> map) {
		responseCodeVsIgnoreUrls = map;
	}

	public static Integer getFromConstantMap(Constants constant) {
		// An unset constant reads as 0, so callers cannot tell it from a configured 0.
		return constantsMap.get(constant) == null ? new Integer(0):constantsMap.get(constant);
	}

	public static Integer getFromConstantMap(Constants constant, Integer defaultValue) {
		// Unlike the one-argument form, a constant that was never set reads as the given default.
		Integer value = constantsMap.get(constant);
		return value == null ? defaultValue : value;
	}

	
	/**
	 * loads the instrument configuration from a path
	 * @param path
	 * @param overrideConfiguration
	 * @throws Exception
	 */
	public static void load(String path, boolean overrideConfiguration) throws Exception
	{
		// call-conf.xml is scanned on every call, before the loaded check, so a repeated call
		// without override still parses it.
		CallConfParser cp = new CallConfParser();
		cp.scan();
		logger.info("call-conf.xml has been read completely");

		// Once loaded, the file is read again only when overrideConfiguration is true.
		if(isConfigurationLoaded && !overrideConfiguration){
			return;
		}
		
		File file = new File(path);
		// A missing file returns without setting isConfigurationLoaded, so isRequestEligibleToSend
		// keeps returning false until a later load finds the file.
		if(!file.exists())
		{
			return;
		}
		URL url = file.toURL();
		logger.info("reading instrument-configuration.xml");
		// Request types the file leaves out get the scanner's default thresholds.
		new ConfigurationScanner().scan(url,instrumentThresholds.getDefaultIssueThresholdsObj(),overrideConfiguration);
		// Set only after the scan returns; if the scan throws, the flag stays as it was.
		isConfigurationLoaded = true;
		logger.info("instrument-configuration.xml has been read completely");
	}

	/**
	 * to be used from the listener.

	 * @param path
	 */
	@Deprecated
	public static IssueThresholds load(String path) throws Exception
	{
		CallConfParser cp = new CallConfParser();
		cp.scan();
		logger.info("call-conf.xml has been read completely,( from listener)");

		new IssueThresholds();
		File file = new File(path);
		// This form never sets isConfigurationLoaded; with a missing file it returns the shared
		// default IssueThresholds as it stands.
		if(!file.exists())
		{
			return instrumentThresholds.getDefaultIssueThresholdsObj();
		}
		URL url = file.toURL();
		new ConfigurationScanner().scan(url,instrumentThresholds.getDefaultIssueThresholdsObj(),false);
		
		logger.info("instrument-configuration.xml has been read completely(from listener)");
		// Returns the same object instrumentThresholds holds, so changes made through it affect
		// later threshold checks.
		return instrumentThresholds.getDefaultIssueThresholdsObj();
	}


	static boolean isRequestEligibleToSend(Request request) throws Exception
	{
		boolean canBeSend = false;
		if (!isConfigurationLoaded)
			return false;
		// A request type with no registered configuration is never sent and is not counted in
		// RequestStats.
		Set<ConfVO> configuredRequestMap = instrumentThresholds.getDefaultIssueThresholdsObj().getConfigurationForRequest(request.getRequestType()); 
		if(configuredRequestMap == null)
			return false;
		Map requestMap = request.getIssueParams();
		// Each configured threshold is checked, and every one exceeded adds its issue, so one
		// request can carry several issues.
		for (ConfVO confVO : configuredRequestMap)
		{
			Long value = confVO.getValue();
			Integer key = confVO.getKey();

			// A ConfVO without a param name passes a null param id, and getCustomThreshold then
			// gets only the request type, call id and URL to find a custom value.
			ParamConf reqParamConf = confVO.getParamName() == null ? null : request.getCallConf().getParamConf(confVO.getParamName());
			// A custom threshold found for this request type, call, URL and param replaces the
			// configured value; otherwise the configured value is used.
			value = getCustomThreshold(request.getRequestType(), request.getCallConf().getCallId(), request.getURL(), reqParamConf == null ? null : reqParamConf.getParamId(), value);

			Object mapValue = requestMap.get(key);
			// Params the request did not record are skipped, not treated as 0.
			if(mapValue==null)
				continue;
			Long requestValue = ((Number) mapValue).longValue();
			// Strictly greater: with Request Duration at 3000, a value of 3500 adds issue 120,
			// bumps the counter and marks the request to send, while exactly 3000 does neither.
			if (requestValue > value)
			{
				short issueId = confVO.getIssueId();
				request.addIssue(new Issue(request.getCallConf().getCallId(),issueId),new PayLoadValue(requestValue));
				confVO.addCounter();
				canBeSend = true;
			}
			// The Request Failure counter also goes up whenever the request has a call failure, so
			// addReqStats can report failures for requests sent for that reason.
			if (request.hasCallFailure() && confVO.getName().equals("Request Failure")) {
				confVO.addCounter();
			}
		}
		
		//Hit count threshold check
		{
			// Only the "hits" param of the DFS call conf is checked here, against that call's
			// summary stats for this request.
			CallConf dfsCallConf = ObjectMapper.getCallConfByCallId(ObjectMapper.DFS_CALL_TYPE);
			// Null when this request made no DFS calls, in which case the hit check is skipped.
			ArrayWrapper array = request.getCallSummary().getCallStatsIfExists(dfsCallConf);
			CallThresholds callThresholds = getDefaultCallThresholds(request.getRequestType(), dfsCallConf);
			if(callThresholds != null && array != null){
				Threshold[] thresholds = callThresholds.getThresholds();
				ParamConf paramConf = null;
				// Only non-null thresholds whose param is "hits" are compared, each against the
				// same hits total from the call summary.
				for (int index = 0; index < thresholds.length; index++) {
					int indexInSummary = dfsCallConf.getParamConf("hits").getIndexInSummary();
					long value = array.get(indexInSummary);
					Threshold threshold = thresholds[index];
					if(threshold != null){
						paramConf = threshold.getParamConf();
						if(paramConf.getParamName().equals("hits")){
							long thresholdValue = getCustomThreshold(request.getRequestType(), dfsCallConf.getCallId(), request.getURL(), paramConf.getParamId(), threshold.getThreshold());
							// As above the comparison is strict: a hits total of 100 against a
							// threshold of 100 raises nothing.
							if(value > thresholdValue){
								request.addIssue(new Issue(dfsCallConf.getCallId(),paramConf.getIssueId()),new PayLoadValue(value));
								canBeSend = true;
							}
						}
					}
				}
			}
		}

		// Do not count the Servercheck Pages request in the Request stats
		if(request.getRequestType() == Request.requestType.WEB_REQUEST.ordinal() && (request.getURL().contains("/login/servercheck.jsp") || request.getURL().contains("/_app/health"))){
			// Health-check URLs return here, after their issues were recorded but before they are
			// counted, so they are left out of the traffic stats.
			return canBeSend;
		}
		// A failed request is counted as sent, as it is always sent below.
		RequestStats reqStats = reqStatsHolder.get(request.getRequestType());
		// No stats are kept for a type that was never registered in reqStatsHolder.
		if(reqStats!=null) {
			reqStats.addCounter(canBeSend || request.hasCallFailure());
		}

		// A failed request is sent even when it exceeded no threshold.
		if (request.hasCallFailure())
			return true;
		return canBeSend;
	}



	/**
	 * For each configured request type, reads and zeroes the sent and total counts, then records
	 * per threshold how many sent requests hit it, plus the sent and total sums. Each counter is
	 * reset as it is read, so one request is reported in at most one call.
	 */
	public static void addReqStats() {
		Long currentTime = System.currentTimeMillis();
		IssueThresholds defaultThresholds = instrumentThresholds.getDefaultIssueThresholdsObj();
		for (Integer reqType : defaultThresholds.fetchRequestTypesConfigured())
		{
			RequestStats reqStats = reqStatsHolder.get(reqType);
			// Both counts are read with getAndSet(0), so requests counted while this runs go into
			// the next call.
			Integer totalReqSentToMI = reqStats.getTotalRequestSentToMiAndReset();
			Integer totalReqs = reqStats.getTotalRequestsAndReset();
			// A type with no requests in the interval is skipped, and its ConfVO counters are not
			// reset here.
			if(totalReqs == 0) {
				continue;
			}
			Set<ConfVO> set = defaultThresholds.getConfigurationForRequest(reqType);
			for (ConfVO confVo : set) {
				int confNo =  confVo.getAndResetCounter();
				if(confNo == 0){
					continue;
				} else {
					// The hit count is capped at the number sent: 7 hits with 5 requests sent is
					// reported as 5 out of 5.
					confNo = confNo > totalReqSentToMI ? totalReqSentToMI : confNo;
					ParamVO vo = new ParamVO("Service-Summary", confVo.getName(), "MITrafficStats", reqType+"", currentTime, confNo);
					vo.setScope(ParamVO.Scope.SERVICE.ordinal());
					vo.setCount(totalReqSentToMI);
					// The value is the hit count and setCount gives the sent total, so the
					// percentage is taken over requests sent, not all requests.
					TimeSeries.percentage(vo);
				}		
			}
			
			// Name and key are swapped compared with the percentage value above: the request type
			// goes in the name slot and the label in the key slot.
			ParamVO sentToMiVO = new ParamVO("Service-Summary", reqType+"", "MITrafficStat", "No. of Requests sent to MI", currentTime, totalReqSentToMI);
			sentToMiVO.setScope(ParamVO.Scope.SERVICE.ordinal());
			TimeSeries.sum(sentToMiVO);
			
			ParamVO totalRequestsVO = new ParamVO("Service-Summary", reqType+"", "MITrafficStat", "Total Requests", currentTime, totalReqs);
			totalRequestsVO.setScope(ParamVO.Scope.SERVICE.ordinal());
			TimeSeries.sum(totalRequestsVO);	
		}
		
	}


	/**
	 * One threshold of a request type: the param key looked up in the request's issue map, the
	 * threshold value, the issue it raises and a counter of how often it was hit.
	 */
	static class ConfVO {
		private String name;
		private Integer key;
		private Long value;
		/**
		 * Atomic because request threads add to it while addReqStats reads and resets it.
		 */
		private AtomicInteger counter = new AtomicInteger(0);
		private short issueId;
		private String paramName;
		/**
		 * Issue id and request param of each named request threshold, as addInConfigurationMap
		 * gives them; used by the three-argument form of ConfigurationScanner.
		 */
		private static final Map<String, Object[]> nameVsIssue = new HashMap<String, Object[]>();
		static {
			nameVsIssue.put("Request Duration", new Object[]{(short)120, "duration"});
			nameVsIssue.put("No. of Remote Calls", new Object[]{(short)101, "no-of-remote-calls"});
			nameVsIssue.put("Connection Leak", new Object[]{(short)22, null});
			nameVsIssue.put("Request Failure", new Object[]{(short)102, null});
			nameVsIssue.put("Memory Allocated", new Object[]{(short)3, "memory-allocated"});
			nameVsIssue.put("Bytes In", new Object[]{(short)118, "bytes-in"});
			nameVsIssue.put("Bytes Out", new Object[]{(short)119, "bytes-out"});
			nameVsIssue.put("CPU Duration", new Object[]{(short)2, "cpu-duration"});
		}
		/**
		 * The name must be a key of nameVsIssue, or get returns null and this constructor throws
		 * NullPointerException; the names starting with "Transaction" are not in that map.
		 */
		public ConfVO(String name , Integer key , Long value)
		{
			this(name, key, value, (Short) nameVsIssue.get(name)[0], (String) nameVsIssue.get(name)[1]);
		}
		public ConfVO(String name , Integer key , Long value , short issueId, String paramName)
		{
			this.name = name;
			this.key = key;
			this.value = value;
			this.issueId = issueId;
			this.paramName = paramName;
		}

		/**
		 * @return the key
		 */
		public Integer getKey()
		{
			return key;
		}

		/**
		 * @return the value
		 */
		public Long getValue()
		{
			return value;
		}

		/**
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}

		@Override
		public String toString() {
			return "Name:"+name+",Key:"+key+",Value:"+value;
		}

		void addCounter()
		{
			counter.incrementAndGet();
		}

		/**
		 * Reads and zeroes in one atomic step, so no hit is counted twice or lost between the two.
		 */
		Integer getAndResetCounter()
		{
			return counter.getAndSet(0);
		}

		public short getIssueId() {
			return issueId;
		}
		public String getParamName(){
			return this.paramName;
		}
	}

	/**
	 * Key that pairs a request type with a call type; equals and hashCode use both fields, so
	 * equal pairs match in hash maps.
	 */
	static class ReqCallType{
		int reqType;
		short callType;
		public ReqCallType(int reqType,short callType){
			this.callType = callType;
			this.reqType = reqType;
		}
		@Override
		public int hashCode() {
			// For reqType 1 and callType 2 the hash is 31 * (31 * 1 + 2) + 1 = 1024.
			final int prime = 31;
			int result = 1;
			result = prime * result + callType;
			result = prime * result + reqType;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ReqCallType other = (ReqCallType) obj;
			if (callType != other.callType)
				return false;
			if (reqType != other.reqType)
				return false;
			return true;
		}
	}
	/**
	 * Requests seen and requests sent, per request type, counted since addReqStats last read them.
	 */
	private static class  RequestStats{
		private AtomicInteger totalRequests = new AtomicInteger(0);
		private AtomicInteger totalRequestsSentToMi = new AtomicInteger(0); 


		/**
		 * Every request counted in isRequestEligibleToSend increases the total; only those sent,
		 * or those with a call failure, also increase the sent count.
		 */
		void addCounter(boolean reqSent) {

			totalRequests.incrementAndGet();
			if(reqSent) {
				totalRequestsSentToMi.incrementAndGet();
			}

		}


		public Integer getTotalRequestSentToMiAndReset() {
			return totalRequestsSentToMi.getAndSet(0);
		}

		public Integer getTotalRequestsAndReset() {
			return totalRequests.getAndSet(0);
		}
	}

	/**
	 * Replaces any existing config for the name, including a default from the static block.
	 */
	static void addEventConfig(String eventName,Long clearEvent,Long repeatFreq, boolean clearOnRestart){
		eventConfigMap.put(eventName, new EventConfig(eventName, clearEvent, repeatFreq,clearOnRestart));
	}

	/**
	 * Leaves an existing entry, whether a default or one set earlier, unchanged.
	 */
	static void addEventConfigIfAbsent(String eventName,long clearEvent,long repeatFreq, boolean clearOnRestart){
		EventConfig eventConfig = eventConfigMap.get(eventName);
		if(eventConfig == null){
			addEventConfig(eventName, clearEvent, repeatFreq, clearOnRestart);
		}
	}

	/**
	 * The event name must be configured: an unknown name makes getEventConfig return null and this
	 * call throws NullPointerException, as do getEventClearTime and getClearEventOnRestart;
	 * hasEventConfig can check first.
	 */
	public static Long getEventRepeatFreq(String eventName){
		EventConfig eventConfig = getEventConfig(eventName);
		return eventConfig.getRepeatFreq();
	}

	private static EventConfig getEventConfig(String eventName) {
		return eventConfigMap.get(eventName);
	}

	public static boolean hasEventConfig(String eventName) {
		return eventConfigMap.containsKey(eventName);
	}

	public static Long getEventClearTime(String eventName){
		EventConfig eventConfig = getEventConfig(eventName);
		return eventConfig.getClearEventTime();
	}

	public static boolean getClearEventOnRestart(String eventName){
		EventConfig eventConfig = getEventConfig(eventName);
		return eventConfig.getClearOnRestart();
	}

	public static boolean isPayLoadEnabled(){
		return isPayLoadEnabled;
	}
	@Deprecated
	public static void setPayLoadEnabled(boolean isEnabled){

	}
	/**
	 * The flag changes only when overrideConf is true; otherwise the call leaves it unchanged.
	 */
	public static void setPayLoadEnabled(boolean isEnabled,boolean overrideConf){
		if(overrideConf){
			isPayLoadEnabled = isEnabled;
			logger.info("ROOT:setting isPayLoadEnabled:"+isPayLoadEnabled);
		}
	}
	/**
	 * Logs each change; the new size is returned by getSampleSize from then on.
	 */
	public static void setReqSampleSize(Integer size){
		sampleSize = size;
		logger.info("setting req sample size:"+sampleSize);
	}
	static Integer getSampleSize(){
		return sampleSize;
	}

	static {
		// Runs last among the static initializers; the methods that log can run only after class
		// initialization finishes, so logger is set by then.
		logger = Logger.getLogger(Configuration.class.getName());
	}
}
