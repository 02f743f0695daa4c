package com.zoho.instrument;

import com.zoho.instrument.memory.MemoryAllocation;
import com.zoho.instrument.memorymapping.DMRequestTracing;
import com.zoho.instrument.sql.SQLCall;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The root call of one request on one thread, from InstrumentManager.startInstrumentation to
 * complete(). It collects its calls, their summary, counters, CPU and memory deltas,
 * transactions and issues. RequestHolder, TEHandler and ThreadDataHandler read it from their
 * timer threads while it runs, so the fields they touch are volatile or concurrent.
 */
public class Request extends Call {

	/**
	 * Request types travel as ordinals; custom request types are ints beyond these. The names
	 * are the type attribute of Request in instrument-configuration.xml.
	 */
	public enum requestType {WEB_REQUEST, SCHEDULE_REQUEST}

	/**
	 * Failure values set by the RequestHolder timer; 1 is an ordinary failure.
	 */
	static final int HANGED_STATUS = 2;
	static final int HIGH_CPU_STATUS = 3;

	/**
	 * Read once at class load from the system property "<class name>.disableCpuMon".
	 */
	static boolean cpu_monitoring_disabled = Boolean.getBoolean(Request.class.getName() + ".disableCpuMon");

	private static final int DEFAULT_OUTER_ARRAY_SIZE = 50;
	private static final int DEFAULT_INNER_ARRAY_SIZE = 100;
	/**
	 * Widths of the memory-map record: thread id, start time, URL, user id.
	 */
	private static final int[] MEM_MAP_FIELD_SIZE = {20, 13, 200, 20};
	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
	private static volatile DMRequestTracing memMap;
	private static Logger logger = Logger.getLogger(Request.class.getName());

	/**
	 * Running size of the text (queries, URLs, keys) attached to the calls of this request.
	 */
	public int currentDataSize = 0;
	Thread currentThread;
	volatile boolean hasCrossedSF = false;
	volatile boolean hasCallFailure = false;
	volatile boolean markedToSend = false;
	volatile boolean sendURLMetrics = false;
	volatile boolean canBeInstrumented = true;
	// State of the hang check in RequestHolder's timer.
	volatile long oldCpuTime, oldThreadBlockedCount, oldWaitedCount;
	volatile int noOfSameStateSeen;
	volatile int noOfProblematicTxns;

	private volatile String url;
	private String urlGroupName;
	private String reqChain;
	private String customString;
	private Long customFieldID;
	private long customField2;
	private volatile long userid;
	private long orgId;
	private boolean securityFailure;
	private int reqType = requestType.WEB_REQUEST.ordinal();

	private volatile long threadID;
	private volatile long initialCpuTime;
	private volatile long initialAllocatedBytes;
	private volatile long cpuTime;
	private volatile long memoryAllocated;
	private long waitedCount;
	private long blockedCount;
	private int noOfIAMCalls;
	private int noOfTECalls;
	private boolean holdQueries;

	private final CallSummary callSummary = new CallSummary();
	private final CallArray<Call> calls;
	private final Map<Issue, PayLoadValue> issueVsValue = new ConcurrentHashMap<Issue, PayLoadValue>();
	private final Map<Issue, Integer> callIssueCount = new HashMap<Issue, Integer>();
	private volatile boolean hasIssue = false;
	private volatile boolean isSampled = false;
	private final AtomicBoolean sent = new AtomicBoolean(false);
	private volatile boolean eligibleToSend = false;
	private final Map<Long, TxnVO> txnIdVsTxn = new ConcurrentHashMap<Long, TxnVO>();
	private volatile Long currentTxnId;
	private volatile int memMapPosition = -1;

	/**
	 * No side effects, so ObjectMapper can also build one to load a marshalled request.
	 */
	public Request() {
		setCallType(ObjectMapper.getCodeForClass(Request.class));
		int outer = Configuration.getFromConstantMap(Configuration.Constants.OUTER_ARRAY_SIZE);
		int inner = Configuration.getFromConstantMap(Configuration.Constants.INNER_ARRAY_SIZE);
		calls = new CallArray<Call>(outer > 0 ? outer : DEFAULT_OUTER_ARRAY_SIZE, inner > 0 ? inner : DEFAULT_INNER_ARRAY_SIZE);
	}

	/**
	 * Does not call super.start(): a request is not a call of the request it replaces. The start
	 * time is absolute, since calls are offsets from it.
	 */
	@Override
	public void start() {
		startTime = System.currentTimeMillis();
		setStartTime(startTime);
		currentThread = Thread.currentThread();
		threadID = currentThread.getId();
		sendURLMetrics = InstrumentManager.instrumentRequestEnabled;
		if (!cpu_monitoring_disabled) {
			initialCpuTime = getThreadCpuTimeInMillis(threadID);
		}
		initialAllocatedBytes = MemoryAllocation.getAllocatedBytes(threadID);
		addToMemoryMap();
	}

	/**
	 * Completes the request once: CPU and memory, open transactions, duration and summary, then
	 * eligibility and the per-minute URL metrics.
	 */
	@Override
	public void complete() {
		if (getISCompleted() == 0 || startTime == 0) {
			return;
		}
		try {
			computeCpuTimeAndMemoryAllocated();
			finishActiveTxns();
			super.complete();
			setEndTime(System.currentTimeMillis());
			if (getRequestType() == requestType.SCHEDULE_REQUEST.ordinal()) {
				canBeInstrumented = Configuration.getFromConstantMap(Configuration.Constants.INSTRUMENT_FOR_SCHEDULES, 1) == 1;
			}
			eligibleToSend = Configuration.isRequestEligibleToSend(this) || markedToSend;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while completing request", ex);
		}
		// Must run before RequestHolder.addCompletedRequest: it marks the sampled issues.
		MetricsHandler.onReqComplete(this, getURL());
		freeMemorySlot();
	}

	public void computeCpuTimeAndMemoryAllocated() {
		// Runs on the request thread and on RequestHolder's timer, so the thread is named by id.
		if (!cpu_monitoring_disabled) {
			long now = getThreadCpuTimeInMillis(threadID);
			if (now >= 0) {
				cpuTime = now - initialCpuTime;
			}
		}
		long allocated = MemoryAllocation.getAllocatedBytes(threadID);
		if (allocated >= 0) {
			memoryAllocated = allocated - initialAllocatedBytes;
		}
	}

	private static long getThreadCpuTimeInMillis(long threadId) {
		long nanos = tBean.getThreadCpuTime(threadId);
		return nanos < 0 ? -1 : TimeUnit.NANOSECONDS.toMillis(nanos);
	}

	/**
	 * The dispatcher is null until InstrumentManager.initializeHistogram has created it.
	 */
	static void sendHistogram(HistogramDispatcher dispatcher, String module, String entity, String param, long value, Request req) {
		if (dispatcher == null) {
			return;
		}
		dispatcher.add(module, entity, param, value, req);
	}

	/**
	 * Adds a call and numbers it; once the call array is full the call is neither kept nor
	 * numbered.
	 */
	void addCall(Call call) {
		Integer callNo;
		synchronized (calls) {
			callNo = calls.add(call);
		}
		if (callNo != null) {
			call.setCallNo(callNo);
		}
	}

	public CallSummary getCallSummary() {
		return callSummary;
	}

	public long getNoOfRemoteCalls() {
		return calls.getIndex();
	}

	public void incrementNoOfIAMCalls() {
		noOfIAMCalls++;
	}

	public void incrementNoOfTECalls() {
		noOfTECalls++;
	}

	public long getBytesIn() {
		return getRx();
	}

	public long getBytesOut() {
		return getTx();
	}

	public void setHoldQueries(boolean holdQueries) {
		this.holdQueries = holdQueries;
	}

	public boolean getHoldQueries() {
		return holdQueries;
	}

	/**
	 * A later value for the same issue replaces the earlier one.
	 */
	public void addIssue(Issue issue, PayLoadValue value) {
		issueVsValue.put(issue, value);
	}

	public Map<Issue, PayLoadValue> getIssueVsValue() {
		return issueVsValue;
	}

	/**
	 * Counts a call issue on the request; the value is the number of calls that raised it. Only
	 * the first REQUEST_SAMPLE_SIZE (3) occurrences are sampled.
	 */
	boolean addCallIssues(Issue issue) {
		Integer count = callIssueCount.get(issue);
		count = count == null ? 1 : count + 1;
		callIssueCount.put(issue, count);
		addIssue(issue, new PayLoadValue(count.longValue()));
		return count <= Configuration.getFromConstantMap(Configuration.Constants.REQUEST_SAMPLE_SIZE, Configuration.getSampleSize());
	}

	/**
	 * Sticky: a later call without issues does not clear it.
	 */
	void setHasIssue(boolean hasIssue) {
		this.hasIssue = this.hasIssue || hasIssue;
	}

	boolean isSampled() {
		return isSampled;
	}

	void setIsSampled(boolean isSampled) {
		this.isSampled = isSampled;
	}

	/**
	 * True exactly once, so either the timer or the completion sends the request.
	 */
	boolean markAsSent() {
		return sent.compareAndSet(false, true);
	}

	boolean getIsRequestEligibleToSend() {
		return eligibleToSend || markedToSend;
	}

	boolean hasCallFailure() {
		return hasCallFailure;
	}

	/**
	 * Starts a transaction; it becomes the current one until it ends.
	 */
	public void startTransaction(Long txnId) {
		if (txnId == null) {
			return;
		}
		TxnVO txn = new TxnVO(txnId);
		txn.start();
		txnIdVsTxn.put(txnId, txn);
		currentTxnId = txnId;
	}

	/**
	 * Ends a transaction with a TxnVO.transactionStatus ordinal, at the current call number.
	 */
	public void endTransaction(Long txnId, int status) {
		TxnVO txn = txnId == null ? null : txnIdVsTxn.get(txnId);
		if (txn != null) {
			txn.finish(status, calls.getIndex(), this);
		}
	}

	public Long getCurrentTxnId() {
		return currentTxnId;
	}

	void removeFromActiveTxn() {
		currentTxnId = null;
	}

	/**
	 * Adds the SQL call to its transaction's figures (when a call is given) and tells whether that
	 * transaction has timed out. An unknown id is not timed out.
	 */
	public boolean hasTxnTimedOut(Long txnId, SQLCall call) {
		TxnVO txn = txnId == null ? null : txnIdVsTxn.get(txnId);
		if (txn == null) {
			return false;
		}
		if (call != null) {
			txn.updateTxnStats(call);
		}
		return txn.hasTxnTimedOut();
	}

	private void finishActiveTxns() {
		for (TxnVO txn : txnIdVsTxn.values()) {
			txn.finish(TxnVO.transactionStatus.ACTIVE.ordinal(), calls.getIndex(), this);
		}
	}

	private int countTxns(TxnVO.transactionStatus status) {
		int count = 0;
		for (TxnVO txn : txnIdVsTxn.values()) {
			if (txn.getStatus() == status.ordinal()) {
				count++;
			}
		}
		return count;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
		updateMemoryMap();
	}

	public int getRequestType() {
		return reqType;
	}

	public void setRequestType(int reqType) {
		this.reqType = reqType;
	}

	public String getUrlGroupName() {
		return urlGroupName;
	}

	public void setUrlGroupName(String urlGroupName) {
		this.urlGroupName = urlGroupName;
	}

	public String getReqChain() {
		return reqChain;
	}

	public void setReqChain(String reqChain) {
		this.reqChain = reqChain;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
		updateMemoryMap();
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getCustomString() {
		return customString;
	}

	public void setCustomString(String customString) {
		this.customString = customString;
	}

	public Long getCustomFieldID() {
		return customFieldID;
	}

	public void setCustomFieldID(Long customFieldID) {
		this.customFieldID = customFieldID;
	}

	public long getCustomField2() {
		return customField2;
	}

	public void setCustomField2(long customField2) {
		this.customField2 = customField2;
	}

	public boolean isSecurityFailure() {
		return securityFailure;
	}

	public void setSecurityFailure(boolean securityFailure) {
		this.securityFailure = securityFailure;
	}

	/**
	 * Called once the request has passed the security filter: from now on calls raise issues and
	 * feed the URL metrics, and the calls made before are added to the URL metrics now.
	 */
	public void setCrossedSecurityFilter() {
		if (hasCrossedSF) {
			return;
		}
		hasCrossedSF = true;
		MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(this, getURL());
	}

	public void setThreadID(long threadID) {
		this.threadID = threadID;
	}

	public long getThreadID() {
		return threadID;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	public long getMemoryAllocated() {
		return memoryAllocated;
	}

	long getInitialCpuTime() {
		return initialCpuTime;
	}

	public void setWaitedCount(long waitedCount) {
		this.waitedCount = waitedCount;
	}

	public long getWaitedCount() {
		return waitedCount;
	}

	public void setBlockedCount(long blockedCount) {
		this.blockedCount = blockedCount;
	}

	public long getBlockedCount() {
		return blockedCount;
	}

	private static synchronized DMRequestTracing getMemMap() {
		if (memMap == null && Configuration.getFromConstantMap(Configuration.Constants.ENABLE_MEM_MAP) == 1) {
			memMap = new DMRequestTracing("requests", 300, InstrumentManager.DELIMITER, true);
		}
		return memMap;
	}

	private String[] getMemMapRecord() {
		return new String[]{threadID + "", getStartTime() + "", url == null ? "" : url, userid + ""};
	}

	private void addToMemoryMap() {
		DMRequestTracing tracing = getMemMap();
		if (tracing != null) {
			memMapPosition = tracing.addRequest(getMemMapRecord(), MEM_MAP_FIELD_SIZE);
		}
	}

	private void updateMemoryMap() {
		DMRequestTracing tracing = memMap;
		if (tracing != null && memMapPosition >= 0) {
			tracing.updateRequest(memMapPosition, getMemMapRecord(), MEM_MAP_FIELD_SIZE);
		}
	}

	/**
	 * Releases the memory-map slot; a second call does nothing.
	 */
	public synchronized void freeMemorySlot() {
		if (memMap != null && memMapPosition >= 0) {
			memMap.deleteRequest(memMapPosition);
		}
		memMapPosition = -1;
	}

	/**
	 * One line per running request for RequestHolder.writeDataToFile: thread id, start time,
	 * elapsed ms, URL and user, separated by the delimiter.
	 */
	public StringBuilder getAsBuilder() {
		String delimiter = InstrumentManager.DELIMITER;
		StringBuilder builder = new StringBuilder();
		builder.append(threadID).append(delimiter);
		builder.append(getStartTime()).append(delimiter);
		builder.append(System.currentTimeMillis() - getStartTime()).append(delimiter);
		builder.append(url).append(delimiter);
		builder.append(userid);
		return builder;
	}

	/**
	 * Keys of the request's own entries; Call's keys start at 101, so these start at 1.
	 */
	static class RequestMarshallerUtil {
		static final Integer NO_OF_REMOTE_CALLS = 1;
		static final Integer NO_OF_CONNECTIONS_UNRETURNED = 2;
		static final Integer MEMORY_ALLOCATED = 3;
		static final Integer BYTES_IN = 4;
		static final Integer BYTES_OUT = 5;
		static final Integer CPUTIME = 6;
		static final Integer HAS_TXN_INCOMPLETE = 7;
		static final Integer HAS_TXN_TIMEDOUT = 8;
		static final Integer HAS_TXN_ROLLEDBACK = 9;
		static final Integer URL = 10;
		static final Integer THREAD_ID = 11;
		static final Integer USER_ID = 12;
		static final Integer ORG_ID = 13;
		static final Integer URL_GROUP_NAME = 14;
		static final Integer REQ_TYPE = 15;
		static final Integer REQ_CHAIN = 16;
		static final Integer CUSTOM_STRING = 17;
		static final Integer CUSTOM_FIELD_ID = 18;
		static final Integer CUSTOM_FIELD2 = 19;
		static final Integer NO_OF_IAM_CALLS = 20;
		static final Integer NO_OF_TE_CALLS = 21;
		static final Integer WAITED_COUNT = 22;
		static final Integer BLOCKED_COUNT = 23;
		static final Integer IS_SECURITY_FAILURE = 24;
		static final Integer CALLS = 25;
		static final Integer CALL_SUMMARY = 26;
		static final Integer DESTINATION_SUMMARY = 27;
		static final Integer ISSUES = 28;
		static final Integer TRANSACTIONS = 29;
	}

	/**
	 * The figures the request thresholds are checked against.
	 */
	@Override
	public Map<Object, Object> getIssueParams() {
		Map<Object, Object> map = super.getIssueParams();
		map.put(RequestMarshallerUtil.NO_OF_REMOTE_CALLS, getNoOfRemoteCalls());
		map.put(RequestMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
		map.put(RequestMarshallerUtil.BYTES_IN, getBytesIn());
		map.put(RequestMarshallerUtil.BYTES_OUT, getBytesOut());
		map.put(RequestMarshallerUtil.CPUTIME, getCpuTime());
		map.put(RequestMarshallerUtil.HAS_TXN_INCOMPLETE, (long) countTxns(TxnVO.transactionStatus.ACTIVE));
		map.put(RequestMarshallerUtil.HAS_TXN_TIMEDOUT, (long) countTxns(TxnVO.transactionStatus.TIMEDOUT));
		map.put(RequestMarshallerUtil.HAS_TXN_ROLLEDBACK, (long) countTxns(TxnVO.transactionStatus.ROLLBACK));
		return map;
	}

	/**
	 * The whole request as a map of marshallable values; lists are maps keyed by index.
	 */
	@Override
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		map.putAll(getIssueParams());
		map.put(CallMarshallerUtil.IS_PROBLEMATIC, hasIssue);
		map.put(RequestMarshallerUtil.URL, getURL());
		map.put(RequestMarshallerUtil.THREAD_ID, getThreadID());
		map.put(RequestMarshallerUtil.USER_ID, getUserid());
		map.put(RequestMarshallerUtil.ORG_ID, getOrgId());
		map.put(RequestMarshallerUtil.URL_GROUP_NAME, getUrlGroupName());
		map.put(RequestMarshallerUtil.REQ_TYPE, getRequestType());
		map.put(RequestMarshallerUtil.REQ_CHAIN, getReqChain());
		map.put(RequestMarshallerUtil.CUSTOM_STRING, getCustomString());
		map.put(RequestMarshallerUtil.CUSTOM_FIELD_ID, getCustomFieldID());
		map.put(RequestMarshallerUtil.CUSTOM_FIELD2, getCustomField2());
		map.put(RequestMarshallerUtil.NO_OF_IAM_CALLS, noOfIAMCalls);
		map.put(RequestMarshallerUtil.NO_OF_TE_CALLS, noOfTECalls);
		map.put(RequestMarshallerUtil.WAITED_COUNT, getWaitedCount());
		map.put(RequestMarshallerUtil.BLOCKED_COUNT, getBlockedCount());
		map.put(RequestMarshallerUtil.IS_SECURITY_FAILURE, isSecurityFailure());

		Map<Object, Object> callMaps = new HashMap<Object, Object>();
		int index = 0;
		synchronized (calls) {
			for (Iterator<Call> iterator = calls.iterator(); iterator.hasNext(); ) {
				callMaps.put(index++, iterator.next().asMap());
			}
		}
		map.put(RequestMarshallerUtil.CALLS, callMaps);

		map.put(RequestMarshallerUtil.CALL_SUMMARY, callSummary.asMap());
		map.put(RequestMarshallerUtil.DESTINATION_SUMMARY, callSummary.getDestinationSummary());

		map.put(RequestMarshallerUtil.ISSUES, MarshallerV1.marshallIssues(issueVsValue));

		Map<Object, Object> txns = new HashMap<Object, Object>();
		index = 0;
		for (TxnVO txn : txnIdVsTxn.values()) {
			if (txn.isProblematicTransaction()) {
				txns.put(index++, txn.asMap());
			}
		}
		map.put(RequestMarshallerUtil.TRANSACTIONS, txns);
		return map;
	}
}
