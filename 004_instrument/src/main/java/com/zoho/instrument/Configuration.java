/*
 * Static registry for the monitoring agent's settings: integer constants, per-request-type
 * thresholds delegated to a shared IssueThresholds, per-type request counters, queue notification
 * delays, HTTP ignore rules and event settings. load scans call-conf.xml and then the instrument
 * configuration file into the shared IssueThresholds. Once that file is read,
 * isRequestEligibleToSend checks each finished request against its type's thresholds and bumps
 * per-threshold and per-type counters. addReqStats later drains those counters into time series.
 * All state lives in static fields backed by plain HashMaps.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.EventHandler;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Call Configuration class is for managing the monitoring instrument/agent
 * 
 */

public class Configuration 
{
	/**
	 * Keys for the integer settings kept in constantsMap; getFromConstantMap reads an unset key as
	 * 0.
	 */
	public enum Constants 	{
								TRACE_LENGTH,
								CALL_DURATION,
								NO_OF_ROWS_ITERATED,
								SQL_CALL_DURATION,
								HAS_HTTP,
								CONNECTION_CALL_DURATION,
								QUEUE_SIZE,
								METRIC_GROUP_SIZE,
								METRIC_DATA_SIZE,
								MAX_METRIC_DATA_SIZE,
								INSTRUMENT_FOR_SCHEDULES,
								CPU_HOGGING_THRESHOLD_WEB,
								CPU_HOGGING_THRESHOLD_SCHEDULES,
								CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES,
								CPU_HOGGING_PERCENTAGE_FOR_WEB,
								INNER_ARRAY_SIZE,
								OUTER_ARRAY_SIZE,
								MAX_PARAMS_PER_PACKET,
								IO_DATA_INTERVAL,
								STREAM_QUERY,
								ENABLE_MEM_MAP,
								TOMCAT_METRIC_POLL_INTERVAL,
								ENABLE_HISTOGRAM,
								TOMCAT_THREADS_USED_THRES,
								DISABLE_GCLISTENER,
								GC_DURATION_THRESHOLD,
								MEM_POOL_FREE_PERCENTAGE_THRESHOLD,
								YOUNG_TO_OLD_PERCENTAGE,
								ENABLE_DEV_DIFF,
								HANGED_THREAD_THRESHOLD
				} 
	
	private static EnumMap<Constants, Integer> constantsMap = new EnumMap<>(Constants.class);
	/**
	 * Keyed by request type. An entry is created when a type's configuration is first added, and
	 * replaced when configuration is added with override.
	 */
	private static Map<Integer,RequestStats> reqStatsHolder = new HashMap<Integer,RequestStats>();
	
	/**
	 * Queue name to notification delay; getTEConf falls back to 3,600,000 ms (one hour) for a
	 * queue with no entry.
	 */
	private static Map<String, Integer> teConf = new HashMap<>();
	/**
	 * Seeded by the static block below; addEventConfig replaces an entry, while
	 * addEventConfigIfAbsent keeps any existing one.
	 */
	private static Map<String, EventHandler.EventConfig> eventConfigMap = new HashMap<>();
	
	/**
	 * Set only by load(String, boolean) after the instrument configuration file is scanned; until
	 * then isRequestEligibleToSend returns false, and afterwards later loads rescan only with
	 * override.
	 */
	private static boolean isConfigurationLoaded = false;
	
	private static Logger logger = Logger.getLogger(Configuration.class.getName());
	
	static 	{
				// The map is empty here, so every putIfAbsent inserts. The arguments follow
				// addEventConfig's order: name, clear time, repeat frequency in ms,
				// clear-on-restart. For example, LONG_RUNNING_GC clears after 120,000 ms and
				// repeats every 300,000 ms.
				eventConfigMap.putIfAbsent("TOMCAT_THREADS_EXHAUSTED", new EventHandler.EventConfig("TOMCAT_THREADS_EXHAUSTED", 60000L, 300000L, true));
				eventConfigMap.putIfAbsent("LONG_RUNNING_GC", new EventHandler.EventConfig("LONG_RUNNING_GC", 2 * 60000L, 300000L, true));
				eventConfigMap.putIfAbsent("NO_SERVER_TO_RUN_TE_JOBS", new EventHandler.EventConfig("NO_SERVER_TO_RUN_TE_JOBS", 15 * 60000L, 15 * 60000L, false));
				eventConfigMap.putIfAbsent("TE_SERVER_UNASSIGNED_FOR_THREADPOOL", new EventHandler.EventConfig("TE_SERVER_UNASSIGNED_FOR_THREADPOOL", 15 * 60000L, 15 * 60000L, false));
				eventConfigMap.putIfAbsent("HANGED_THREADS", new EventHandler.EventConfig("HANGED_THREADS", 2 * 60000L, 60 * 60000L, true));
				eventConfigMap.putIfAbsent("TE_LONG_RUNNING_JOBS", new EventHandler.EventConfig("TE_LONG_RUNNING_JOBS", 2 * 60000L, 60 * 60000L, true));
			}
	
	/**
	 * Null until setHttpIgnoreConf runs; response code to URLs or host names whose responses are
	 * ignored.
	 */
	private static Map<Integer,ArrayList<String>> responseCodeVsIgnoreUrls;
	
	/**
	 * Shared instance used by load(String, boolean) and the eligibility checks; load(String) fills
	 * a separate instance instead.
	 */
	private static IssueThresholds issueThresholds = new IssueThresholds();
	
	static CallThresholds[] getThresholdsByRequestType(Request.requestType request_type)
	{
		return issueThresholds.getThresholdsByRequestType(request_type);
	}
	
	/**
	 * Marks the current request, if any, to be sent
	 */
	static void  markCurrentRequestToSend()
	{
		// Does nothing when no request is current.
		Request request = InstrumentManager.getCurrentRequest();
		if (request != null)
			request.markedToSend = true;
	}
	
	/**
	 * For mapping the call thresholds associated with request type
	 */
	static void addInRequestThresholdsMap(Request.requestType request_type,CallThresholds[] callThresholds)
	{
		issueThresholds.addInRequestThresholdsMap(request_type, callThresholds);
	}
	
	/**
	 * HTTP Request Configured Areas
	 * @param request_type
	 * @param reqSet
	 */
	
	static void addInConfigurationMap(int request_type , Set<ConfVO> reqSet,boolean overrideConf) throws Exception
	{
		addInConfigurationMap(request_type, reqSet, issueThresholds, overrideConf);
	}
	
	/**
	 * HTTP Request Configured Areas
	 * @param request_type
	 * @param reqSet
	 */
	static void addInConfigurationMap(int request_type , Set<ConfVO> reqSet,IssueThresholds issueThresholds,boolean overrideConf) throws Exception
	{
		// An override replaces the stats holder for this type, dropping any earlier counts.
		// Without one, a type that has no holder yet gets one.
		if (overrideConf || !reqStatsHolder.containsKey(request_type)) {
			reqStatsHolder.put(request_type, new RequestStats());
		}
		// The stats holder is stored in the static map even when a caller passes its own
		// IssueThresholds instance.
		issueThresholds.addInConfigurationMap(request_type, reqSet);
	}
	
	/**
	 * Builds a default threshold set from reqMap. A missing duration defaults to 3000, remote
	 * calls to 50 and CPU time to 2000. Memory and byte thresholds are added only when given.
	 * Override is always true, so this type's request stats start over.
	 */
	static void addInConfigurationMap(int request_type ,  Map<Integer,Long> reqMap) throws Exception
	{
		Set<ConfVO> reqSet = new HashSet<ConfVO>();
		reqSet.add(new ConfVO("Request Duration", Call.CallMarshallerUtil.CALL_DURATION, ( reqMap.get(Call.CallMarshallerUtil.CALL_DURATION) == null ) ? 3000l	: reqMap.get(Call.CallMarshallerUtil.CALL_DURATION))); 				// Default - 3000 ms
		reqSet.add(new ConfVO("No. of Remote Calls", Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS, (	reqMap.get(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS) == null ) ? 50l : reqMap.get(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS)));
		// A limit of 0 means a single unreturned connection (1 > 0) exceeds it; the failure flag
		// below works the same way.
		reqSet.add(new ConfVO("Connection Leak",  Request.RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED, 0l));
		reqSet.add(new ConfVO("Request Failure",  Call.CallMarshallerUtil.IS_FAILED, 0l));
		if (reqMap.get(Request.RequestMarshallerUtil.MEMORY_ALLOCATED) !=null) {
			reqSet.add(new ConfVO("Memory Allocated", Request.RequestMarshallerUtil.MEMORY_ALLOCATED, reqMap.get(Request.RequestMarshallerUtil.MEMORY_ALLOCATED)));							
		}
		if (reqMap.get(Request.RequestMarshallerUtil.BYTES_IN) !=null) {
			reqSet.add(new ConfVO("Bytes In", Request.RequestMarshallerUtil.BYTES_IN, reqMap.get(Request.RequestMarshallerUtil.BYTES_IN)));							
		}
		if (reqMap.get(Request.RequestMarshallerUtil.BYTES_OUT) !=null) {
			reqSet.add(new ConfVO("Bytes Out", Request.RequestMarshallerUtil.BYTES_OUT, reqMap.get(Request.RequestMarshallerUtil.BYTES_OUT)));															
		}
		reqSet.add(new ConfVO("CPU Duration",  Request.RequestMarshallerUtil.CPUTIME, ( reqMap.get(Request.RequestMarshallerUtil.CPUTIME) == null ) ? 2000l : reqMap.get(Request.RequestMarshallerUtil.CPUTIME)));

		
		addInConfigurationMap(request_type,reqSet,true);
	}
	
	static Set<ConfVO> getConfigurationForRequest(int request_type)
	{
		return issueThresholds.getConfigurationForRequest(request_type);
	}
	
	static Set<Integer> fetchRequestTypesConfigured()
	{
		return issueThresholds.fetchRequestTypesConfigured();
	}
	
	static void addInConstantsMap(Constants constant, Integer value){
		constantsMap.put(constant, value);
	}

	public static void addTEConf(String queueName, int delayNotification){
		teConf.put(queueName, delayNotification);
	}
	
	/**
	 * Returns false when no ignore map is set or the code is not a key. For code 404 mapped to a
	 * list holding "/a", url "/a" returns true, and any other url returns true only if hostName is
	 * in the list.
	 */
	public static boolean shouldUrlBeIgnored(Integer responseCode, String url, String hostName) {
		if(responseCodeVsIgnoreUrls != null){
			if(responseCodeVsIgnoreUrls.containsKey(responseCode)){
				ArrayList<String> ignoreUrls = responseCodeVsIgnoreUrls.get(responseCode);
				if(ignoreUrls != null){
				boolean ignoreUrl = ignoreUrls.contains(url);
				if(ignoreUrl){
					return true;
				}else{
					return ignoreUrls.contains(hostName);
				}
				}else{
				// A code that maps to a null list ignores every URL for that code.
				return true;
				}
			}
		}
		
		return false;
	}
	
	static Integer getTEConf(String queueName){
		Integer delayNotification = teConf.get(queueName);
		return (delayNotification == null) ? 60*60*1000 : delayNotification;
	}
	
	static void setHttpIgnoreConf(final Map<Integer,ArrayList<String>> map)
	{
		// The caller's map is kept by reference, not copied.
		responseCodeVsIgnoreUrls = map;
	}
	
	public static Integer getFromConstantMap(Constants constant) {
		// An unset constant reads as 0.
		return (constantsMap.get(constant) == null) ? new Integer(0) : constantsMap.get(constant);
	}
	
	/**
	 * Load call-conf.xml and instrument-configuration.xml
	 * @throws Exception
	 * 
	 */
	public static void load(String fileName,boolean overrideConf) throws Exception
	{
		//scanning call-conf.xml
		new CallConfParser().scan();
		logger.info("call-conf.xml has been read completely");
		
		// scanning instrument-configuration.xml
		File file = new File(fileName);
		// call-conf.xml is scanned on every call, but the instrument file is scanned only if it
		// exists and either nothing has been loaded yet or override is requested.
		if (file.exists()&&(!isConfigurationLoaded||overrideConf)) {
			URL url = file.toURL();
			new ConfigurationScanner().scan(url,issueThresholds,overrideConf);
			isConfigurationLoaded = true;
			logger.info("instrument-configuration.xml has been read completely");
		}
	}

	public static IssueThresholds load(String fileName) throws Exception
	{
		//scanning call-conf.xml
		new CallConfParser().scan();
		logger.info("call-conf.xml has been read completely,( from listener)");
		// A fresh instance is returned without setting isConfigurationLoaded; if the file does not
		// exist, it comes back unfilled.
		IssueThresholds issueThresholds = new IssueThresholds();
		// scanning instrument-configuration.xml
		File file = new File(fileName);
		if (file.exists()) {
			URL url = file.toURL();
			new ConfigurationScanner().scan(url, issueThresholds,false);
			logger.info("instrument-configuration.xml has been read completely(from listener)");
		}
		return issueThresholds;
	}
		
	/**
	 * To check, if the current request exceeds a configured threshold.
	 * If the request exceeds the thresholds then it is eligible for sending.
	 *  
	 * @param  request
	 * @return
	 */
	static boolean isRequestEligibleToSend(Request request) throws Exception {		
		boolean canBeSend = false;
		if (! isConfigurationLoaded)
			return false;	
	
		Set<ConfVO> configuredRequestMap = issueThresholds.getConfigurationForRequest(request.getRequestType());
		
		// A request type with no configured thresholds is neither sent nor counted in request
		// stats.
		if (configuredRequestMap == null) {
			return false;
		}		
		Map requestMap = request.asMap();
		
		// Every threshold is checked without stopping at the first one exceeded, so each exceeded
		// threshold's counter is bumped.
		for(ConfVO confVO : configuredRequestMap){
			Long value = confVO.getValue();
			Integer key = confVO.getKey();
			// Thresholds whose key is absent from the request's map are skipped.
			Object mapValue = requestMap.get(key);
			if (mapValue == null)
				continue;
			
			Long requestValue = ((Number)mapValue).longValue();
			
			// The comparison is strict. With a duration limit of 3000, a 3000 ms request does not
			// exceed it, but a 3001 ms request does.
			if (requestValue > value) {
				confVO.addCounter();
				canBeSend = true;
			}
		}
		// Health check requests are not counted in the request stats
		if (request.getRequestType() == Request.requestType.WEB_REQUEST.ordinal() && ( request.getURL().contains("/login/servercheck.jsp") || request.getURL().contains("/_app/health"))){
			return canBeSend;
		}

		// When no stats holder exists for this type, the request is not counted in the totals.
		RequestStats reqStats = reqStatsHolder.get(request.getRequestType());
		if(reqStats != null){
			reqStats.addCounter(canBeSend);
		}
		return canBeSend;
	}
	
	/**
	 * One threshold: a display name, a key into Request.asMap(), a limit, and a count of requests
	 * that exceeded it since the last drain.
	 */
	static class ConfVO
	{
		private String name;
		private Integer key;
		private Long value;
		/**
		 * Atomic because eligibility checks increment it while addReqStats reads and resets it.
		 */
		private AtomicInteger counter = new AtomicInteger(0);
		
		public ConfVO(String name,Integer key, Long value) {
			this.name = name;
			this.key = key;
			this.value = value;
		}

		public Integer getKey() {
			return key;
		}

		public Long getValue() {
			return value;
		}

		public String getName() {
			return name;
		}
		public String toString(){
			return "Name:"+name +",Key:"+key +",Value:"+ value;
		}

		void addCounter()
		{
			counter.incrementAndGet();
		}
		
		Integer getAndResetCounter()
		{
			// Returns the count and zeroes it in one atomic step, so no increment between the read
			// and the reset is lost.
			return counter.getAndSet(0);
		}
	}
	
	/**
	 * Request stats to find out the number of requests sent to MI which exceed the configured thresholds 
	 *
	 */
	private static class RequestStats
	{
		/**
		 * Counted per request type: all requests checked, and those that exceeded at least one
		 * threshold.
		 */
		private AtomicInteger totalRequests = new AtomicInteger(0);
		private AtomicInteger totalRequestsSentToMi = new AtomicInteger(0);
		
		void addCounter(boolean reqSent)
		{
			totalRequests.incrementAndGet();
			if(reqSent)
				totalRequestsSentToMi.incrementAndGet();
		}

		public Integer getTotalRequestSentToMiAndReset() {
			return 	totalRequestsSentToMi.getAndSet(0);
		}

		public Integer getTotalRequestsAndReset() {
			return totalRequests.getAndSet(0);
		}
	}
	
	/**
	 * For each configured type, drains the totals and per-threshold counts and records them as
	 * time-series points stamped with one shared time.
	 */
	public static void addReqStats(){
		Long currentTime = System.currentTimeMillis();

		for(Integer reqType : issueThresholds.fetchRequestTypesConfigured()){
			RequestStats reqStats = reqStatsHolder.get(reqType);
			Integer totalReqSentToMI = reqStats.getTotalRequestSentToMiAndReset();
			Integer totalReqs = reqStats.getTotalRequestsAndReset();

			// With no requests counted, nothing is recorded, and the per-threshold counters are
			// left for the next run.
			if (totalReqs == 0) {
				continue;
			}
			
			Set<ConfVO> set = issueThresholds.getConfigurationForRequest(reqType);

			for(ConfVO confVo : set)
			{
				int confNo = confVo.getAndResetCounter();
				if (confNo == 0) {
					continue;
				}
				
				// Caps the exceed count at the number sent; for example, 7 exceeded with 5 sent
				// gives 5.
				confNo = 	(confNo > totalReqSentToMI) ?
											totalReqSentToMI
										:	confNo;
				ParamVO vo = new ParamVO("Service-Summary", confVo.getName(), "MITrafficStats", reqType +"", currentTime, confNo);
				vo.setScope(ParamVO.Scope.SERVICE.ordinal());
				// The capped exceed count is the value and the sent total is the count, and both
				// go to TimeSeries.percentage.
				vo.setCount(totalReqSentToMI);
				TimeSeries.percentage(vo);
			}

			// Two sums per type are recorded: the requests sent and the total requests checked.
			ParamVO sentToMiVO = new ParamVO("Service-Summary", reqType +"", "MITrafficStat", "No. of Requests sent to MI", currentTime, totalReqSentToMI);
			sentToMiVO.setScope(ParamVO.Scope.SERVICE.ordinal());
			TimeSeries.sum(sentToMiVO);

			ParamVO totalRequestsVO = new ParamVO("Service-Summary", reqType +"", "MITrafficStat", "Total Requests", currentTime, totalReqs);
			totalRequestsVO.setScope(ParamVO.Scope.SERVICE.ordinal());
			TimeSeries.sum(totalRequestsVO);
		}
	}

	static void addEventConfig(String eventName, Long clearEvent, Long repeatFreq, boolean clearOnRestart){
		// Replaces any existing config for the name.
		eventConfigMap.put(eventName, new EventHandler.EventConfig(eventName, clearEvent, repeatFreq, clearOnRestart));
	}

	static void addEventConfigIfAbsent(String eventName, Long clearEvent, Long repeatFreq, boolean clearOnRestart){
		EventHandler.EventConfig eventConfig = eventConfigMap.get(eventName);
		if(eventConfig == null){
			addEventConfig(eventName, clearEvent, repeatFreq, clearOnRestart);
		}
	}

	public static Long getEventRepeatFreq(String eventName){
		// Callers check hasEventConfig first, because an unknown name yields a null config here.
		return getEventConfig(eventName).getRepeatFreq();
	}

	private static EventHandler.EventConfig getEventConfig(String eventName){
		return eventConfigMap.get(eventName);
	}

	public static boolean hasEventConfig(String eventName){
		return eventConfigMap.containsKey(eventName);
	}

	public static Long getEventClearTime(String eventName){
		return getEventConfig(eventName).getClearEventTime();
	}

	public static boolean getClearEventOnRestart(String eventName){
		return getEventConfig(eventName).getClearOnRestart();
	}
}
