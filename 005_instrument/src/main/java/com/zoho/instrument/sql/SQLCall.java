/*
 * Records one SQL statement's execution as a Call, holding the query, target cluster address,
 * user, row counts, byte counts and allocated memory of the creating thread. start() takes a
 * memory baseline, and complete() turns it into a delta, copies the current request's transaction
 * id, sets the skip flag and then fits the query into the request's data budget. A skipped call
 * adds nothing to destination summary arrays, bypasses uponCallComplete and yields no issues.
 * asMap and loadValues use the integer keys of SQLMarshallerUtil, while updateValuesInArray and
 * getCallStats share fixed stat slots 0 to 9.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.Destination;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Issue;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.PayLoadValue;
import com.zoho.instrument.Request;
import com.zoho.instrument.RequestSubscriber;
import com.zoho.instrument.memory.MemoryAllocation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SQLCall extends Call {

	private int rowsIterated;
	/**
	 * Starts at 0, but loadValues sets it to null when the map has no ROWS_UPDATED entry.
	 */
	private Long rowsUpdated= 0l;

	private long userId;

	private String query;

	private long bytesread, bytesWritten;

	private Long transactionId;
	
	private long memoryAllocated;
	private long pyConnID;
	
	private boolean skipCall = false;

	private MeteredSocket mSocket;

	private String clusterIp;

	/**
	 * Read once at class load from the system property named after this class plus
	 * ".enableMemory"; when false, computeMemoryAllocated returns at once and memoryAllocated
	 * keeps its current value.
	 */
	private static boolean memory_monitoring_enabled = Boolean.getBoolean(SQLCall.class.getName() + ".enableMemory");

	/**
	 * Captured at construction, so memory readings in start and complete always use the creating
	 * thread's id, even if another thread calls them.
	 */
	private Thread currentThread = Thread.currentThread();

	private static Logger  logger = Logger.getLogger(SQLCall.class.getName());


	public SQLCall() {
		setCallType(ObjectMapper.getCodeForClass(SQLCall.class));
	}

	@Override
	public void start() {
		// The base start runs first, then memoryAllocated receives the thread's allocation counter
		// as a baseline for complete.
		super.start();		
		computeMemoryAllocated();
	}

	@Deprecated
	public static SQLCall newInstance(MeteredSocket meteredSocket, String query, String clusterIp, Long userId) {
		SQLCall sqlCall = new SQLCall();
		sqlCall.setQuery(query);
		sqlCall.setClusterIP(clusterIp);
		sqlCall.setUserId(userId);
		sqlCall.mSocket = meteredSocket;
		sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
		return sqlCall;
	}

	/**
	 * The display name replaces the call type only when ObjectMapper maps it to a code; otherwise
	 * the SQLCall code set by the constructor stays. Unlike the deprecated factory, this one
	 * stores a physical connection id and no socket.
	 */
	public static SQLCall newInstance(long pyConnID, String query, String clusterIp, Long userId, String callDisplayName) {

		SQLCall sqlCall = new SQLCall();
		
		if (callDisplayName != null) {
			String callCode = ObjectMapper.getCodeForName(callDisplayName);
			if (callCode != null) {
				sqlCall.setCallType(callCode);
			}
		}
		sqlCall.pyConnID = pyConnID;
		sqlCall.setQuery(query);
		sqlCall.setClusterIP(clusterIp);
		sqlCall.setUserId(userId);
		sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
		return sqlCall;
	}

	public void setNoOfRowsIterated(int rowsIterated) {
		this.rowsIterated = rowsIterated;
	}
	
	public void setRowsUpdated(Long rowsUpdated) {
		this.rowsUpdated = rowsUpdated;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * The registered listener receives the full query before trimming. The query is then replaced
	 * by "-" when the request already holds queries back or its text would push the request past
	 * METRIC_DATA_SIZE. Example with a limit of 1000: currentDataSize 990 plus a 20-character
	 * query gives 1010, so the query becomes "-" and the size rises only to 991; with a
	 * 5-character query the size becomes 995 and the query is kept.
	 */
	public void checkAndSetQueryIfEligibleToSend() {

		Request req = InstrumentManager.getCurrentRequest();
		
		if (req == null) {
			return;
		}

		if (RequestSubscriber.getISListenerRegistered()) {
			SQLHandler.sendQueryToListener(this);


		}
		
		int totalDataSize = req.currentDataSize + query.length();

		if (totalDataSize > Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue() || req.getHoldQueries()) {
			setQuery("-");
			req.currentDataSize++;
		}
		else {
			req.currentDataSize = totalDataSize;
		}
	}

	public void setClusterIP(String clusterIP) {
		this.clusterIp = clusterIP;
	}
	
	public String getClusterIp() {
		return clusterIp;
	}

	public void setUserId(long userID) {
		this.userId = userID;
	}

	public Number getUserId() {
		return userId;
	}

	public String getQuery() {
		return query;
	}
	
	public void setMemoryAllocated(long memoryAllocated) {
		this.memoryAllocated = memoryAllocated;
	}
	
	public long getMemoryAllocated() {
		return this.memoryAllocated;
	}

	public int getNoOfRowsIterated() {
		return rowsIterated;
	}
	
	public Long getRowsUpdated() {
		return rowsUpdated;
	}

	/**
	 * Works as a two-step delta that relies on memoryAllocated being untouched between start and
	 * complete. Example: at start memoryAllocated is 0 and the counter reads 5000, so 5000 is
	 * stored; at complete the counter reads 7200, so 7200 - 5000 = 2200 is stored.
	 */
	public void computeMemoryAllocated() {
		if (!memory_monitoring_enabled) {
			return;
		}
		setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getMemoryAllocated());
	}

	@Override
	protected String getDestination() {
		return getClusterIp();
	}

	public void setBytesRead(long bytesRead) {
		this.bytesread = bytesRead;
	}

	public void setBytesWritten(long bytesWritten) {
		this.bytesWritten = bytesWritten;
	}

	public long getBytesRead() {
		return bytesread;
	}
	public long getBytesWritten() {
		return bytesWritten;
	}

	public Long getTransactionId() {
		return this.transactionId;
	}

	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}
	
	public boolean skipCall() {
		return skipCall;
	}
	
	public void setSkipCall(boolean skipCall) {
		this.skipCall = skipCall;
	}
	
	private void addReqFields() {
		
		Request request = InstrumentManager.getCurrentRequest();
		
		if (request == null) {
			return;
		}
		
		// Ties the call to the request's current transaction, and marks it skipped when the
		// request reports that transaction as timed out.
		setTransactionId(request.getCurrentTxnId());
		setSkipCall(request.hasTxnTimedOut(getTransactionId(), this));
		
	}

	@Override
	protected void updateValuesInArray(ArrayWrapper sqlStats) {			
		sqlStats.setMax(0, getRx());//Longest Bytes Read
		sqlStats.setMax(1, getTx());//Longest Bytes Write
		sqlStats.setMax(2, getDuration());//Longest Execution Time
		sqlStats.add(3, getRx()); //Bytes Read
		sqlStats.add(4, getTx()); //Bytes Write
		sqlStats.add(5, getDuration()); //Duration
		sqlStats.add(6, 1l);//Call-Count
		sqlStats.add(7, getISFailed()); //Error-Count
		sqlStats.add(8, getISFailed() == 1 ? 0l : 1l); //Success Count
		sqlStats.setMax(9, rowsIterated); // Longest Rows Iterated
	}

	@Override
	protected void updateValuesInDestSummArray(ArrayWrapper sqlStats) {

		if(skipCall()) {
			return;
		}
		updateValuesInArray(sqlStats);

	}

	@Override
	protected void uponCallComplete(Call call, Request req, Destination destination,boolean isNewDest) {

		if(skipCall()) {
			return;
		}
		super.uponCallComplete(call, req, destination,isNewDest);
	}

	@Override
	protected Map<Issue,PayLoadValue> generateIssuesAndAddToQueue(Request req) {

		if(skipCall()) {
			return null;
		}

		return super.generateIssuesAndAddToQueue(req);
	}


	@Override
	protected String convertArrayToString(Object[] objectArray, int noOfLinesToSkip) {
		return super.convertArrayToString(objectArray, noOfLinesToSkip + 2);
	}
	
	/**
	 * Keys match the slot numbers of updateValuesInArray, carrying only the per-call values behind
	 * the maxima and the error flag.
	 */
	@Override
	protected Map<Integer, Long> getCallStats() {
		Map<Integer, Long> map = new HashMap<>();
		map.put(0, getRx());
		map.put(1, getTx());
		map.put(2, getDuration());
		map.put(7, (long)getISFailed());
		map.put(9, (long)rowsIterated);
		return map;
	}
	
	@Override
	public void complete() {
		if(getISCompleted()==0){
			return;
		}
		computeMemoryAllocated();
		addReqFields();
		super.complete();
		checkAndSetQueryIfEligibleToSend();
	}

	/**
	 * Integer map keys shared by asMap, payLoadAsMap and loadValues; changing a value breaks
	 * reading of maps written with the old one.
	 */
	static class SQLMarshallerUtil {

		static final Integer CLUSTER_IP = 1;
		static final Integer QUERY = 2;
		static final Integer ROWS_ITERATED = 3;
		static final Integer USER_ID = 4;
		static final Integer MEMORY_ALLOCATED = 5;
		static final Integer BYTES_READ = 6;
		static final Integer BYTES_WRITTEN = 7;
		static final Integer TXN_ID = 8;
		static final Integer PHYSICAL_CONNECTION_ID = 9;
		static final Integer ROWS_UPDATED = 10;
		
	}

	@Override
    public Map<Object, Object> asMap() {
    	Map<Object, Object> sqlMap = super.asMap();
    	sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, getClusterIp());
    	sqlMap.put(SQLMarshallerUtil.QUERY, getQuery());
    	sqlMap.put(SQLMarshallerUtil.ROWS_ITERATED, getNoOfRowsIterated());
    	sqlMap.put(SQLMarshallerUtil.USER_ID, getUserId());
    	sqlMap.put(SQLMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
    	sqlMap.put(SQLMarshallerUtil.BYTES_READ, getBytesRead());
    	sqlMap.put(SQLMarshallerUtil.BYTES_WRITTEN, getBytesWritten());
    	sqlMap.put(SQLMarshallerUtil.TXN_ID, getTransactionId());
    	sqlMap.put(SQLMarshallerUtil.PHYSICAL_CONNECTION_ID, pyConnID);
    	sqlMap.put(SQLMarshallerUtil.ROWS_UPDATED, rowsUpdated);
    	return sqlMap;
    }
    
    @Override
	public Map<Object, Object> payLoadAsMap() {
		Map<Object, Object> sqlMap = super.payLoadAsMap();
		sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, getClusterIp());
		sqlMap.put(SQLMarshallerUtil.QUERY, getQuery());
		return sqlMap;
    }
    
    @Override
	public void loadValues(Map map) {
		super.loadValues(map);
		setNoOfRowsIterated(getAsInt(map, SQLMarshallerUtil.ROWS_ITERATED, 0));
		setUserId(getAsLong(map, SQLMarshallerUtil.USER_ID, 0l));
		setMemoryAllocated(getAsLong(map, SQLMarshallerUtil.MEMORY_ALLOCATED, 0l));
		setBytesRead(getAsLong(map, SQLMarshallerUtil.BYTES_READ, 0l));
		setBytesWritten(getAsLong(map, SQLMarshallerUtil.BYTES_WRITTEN, 0l));
		setTransactionId(getAsLong(map, SQLMarshallerUtil.TXN_ID, -1l));
		setClusterIP((String)map.get(SQLMarshallerUtil.CLUSTER_IP));
		setQuery((String)map.get(SQLMarshallerUtil.QUERY));
		pyConnID = getAsLong(map, SQLMarshallerUtil.PHYSICAL_CONNECTION_ID, 0l);
		setRowsUpdated(map.get(SQLMarshallerUtil.ROWS_UPDATED) != null ? ((Number)map.get(SQLMarshallerUtil.ROWS_UPDATED)).longValue() : null);
		
	}
}
