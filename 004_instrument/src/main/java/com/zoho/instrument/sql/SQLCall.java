package com.zoho.instrument.sql;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;
import com.zoho.instrument.RequestSubscriber;
import com.zoho.instrument.memory.MemoryAllocation;

import java.util.Map;
import java.util.logging.Logger;

/**
 * <code> SQLCall </code> - Class to compute metrics for an SQL Call
 *
 */
public class SQLCall extends Call {
	
	/**
	 * Read once at class load from the system property "<class name>.enableMemory". It is true
	 * only when that property is "true", ignoring case.
	 */
	private static boolean memory_monitoring_enabled = java.lang.Boolean.getBoolean(SQLCall.class.getName()+".enableMemory");		/*No I18N*/
	/**
	 * Captured at construction, so memory is measured for the creating thread even if start or
	 * complete runs elsewhere.
	 */
	private Thread currentThread = Thread.currentThread();
	private String query, clusterIp;
	private int rowsIterated;
	private long userId,bytesread,bytesWritten,memoryAllocated,pyConnID;
	private Long transactionId;
	private MeteredSocket mSocket;
	private static Logger logger = Logger.getLogger(SQLCall.class.getName());

	{
		// Default call type for every instance. The display-name factory may replace it.
		this.setCallType(ObjectMapper.getCodeForClass(SQLCall.class));	
	}
	
	/**
	 * While memoryAllocated is still 0, the first computation stores the thread's absolute
	 * allocation counter as a baseline.
	 */
	public void start(){
		super.start();
		computeMemoryAllocated();
	}	
	
	@Deprecated
	public static SQLCall newInstance(MeteredSocket meteredSocket, String query, String clusterIp, Long userId)
	{
		SQLCall sqlCall = new SQLCall();
		sqlCall.setQuery(query);
		sqlCall.setClusterIP(clusterIp);
		sqlCall.setUserId(userId);
		sqlCall.mSocket = meteredSocket;
		sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
		return sqlCall;
	}
	
	/**
	 * Creates an instance for SQLCall 
	 * 
	 * @param clusterIp
	 * @param userId
	 * @return SQLCall
	 */
	public static SQLCall newInstance(long serverConnID, String query, String clusterIp, Long userId, String callDisplayName) {
		SQLCall sqlCall = new SQLCall();
		// An unknown display name keeps the default SQLCall call type.
		if(callDisplayName!=null) {
			String callCode = ObjectMapper.getCodeForName(callDisplayName);
			if(callCode!=null) {
				sqlCall.setCallType(callCode);
			}
		}
		sqlCall.pyConnID = serverConnID;
		sqlCall.setQuery(query);
		sqlCall.setClusterIP(clusterIp);
		sqlCall.setUserId(userId);
		sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
		return sqlCall;
	}
	
	/**
	 * To set rows read after executing the sql Query
	 * 
	 * @param rowsIterated
	 */
	public void setNoOfRowsIterated(int rowsIterated) {
		this.rowsIterated = rowsIterated;
	}
	
	/**
	 * To set query applied in SQL
	 * 
	 * @param query
	 */
	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * To check the threshold exceed and correspondingly send the query to Listener and metric
	 */
	public void checkAndSetQueryIfEligibleToSend() {
		Request req = InstrumentManager.getCurrentRequest();
		// Without a current request the query is neither sent nor trimmed, and the size counter is
		// untouched.
		if(req==null) {
			return;
		}
		SQLObject sqlObject = null;
		// The listener's SQLObject captures the full query text before it is replaced. It is
		// reused below so it is not built twice.
		if(RequestSubscriber.getISListenerRegistered()) {
			sqlObject = SQLHandler.sendQueryToListener(this);
		}
		// Query must be non-null here. Its length is counted before either branch may replace it.
		int totalDataSize = req.currentDataSize+this.query.length();
		// In streaming mode the query is replaced by "-" even when sendQueryToServer skips it, and
		// "-" adds 1 to the request's size.
		if (Configuration.getFromConstantMap(Configuration.Constants.STREAM_QUERY).intValue()==1 && !req.getHoldQueries()) {
			SQLHandler.sendQueryToServer(this,sqlObject);
			this.setQuery("-"); //no i18n
			req.currentDataSize++;
		}else {
			// The text stays on the call only while the request's running total fits
			// METRIC_DATA_SIZE. Example: size 900, query 200, limit 1000 gives 1100, so the query
			// becomes "-" and the size becomes 901.
			if (totalDataSize>  Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue() || req.getHoldQueries()) {
				this.setQuery("-"); //no i18n
				req.currentDataSize++;
			}else {
				req.currentDataSize = totalDataSize;
			}
		}
	}
	
	/**
	 * To set Cluster IP linked with SQLCall
	 * 
	 * @param clusterIP
	 */
	public void setClusterIP(String clusterIP) {
		this.clusterIp = clusterIP;
	}
	
	/**
	 * To return the Cluster IP associated with this SQLCall
	 * 
	 * @return
	 */
	public String getClusterIp() {
		return this.clusterIp;
	}
	
	/**
	 * To set User Id linked with this SQL Call.
	 * 
	 * @param userID
	 */
	public void setUserId(long userID) {
		this.userId = userID;
	}
	
	/**
	 * To return the user id associated with this SQL call
	 * 
	 * @return
	 */
	public Number getUserId() {
		return this.userId;
	}
	
	/**
	 * To return the query associated with this SQL call
	 * 
	 * @return
	 */
	public String getQuery() {
		return this.query;
	}
	
	/**
	 * To set the memory allocated for an SQL Call
	 * 
	 * @param memoryAllocated
	 */
	public void setMemoryAllocated(long memoryAllocated) {
		this.memoryAllocated = memoryAllocated;
	}
	
	/**
	 * To return the memory allocated for an SQL Call
	 * 
	 * @return
	 */
	public long getMemoryAllocated() {
		return this.memoryAllocated;
	}
	
	/**
	 * To return the number of rows read after the sql query being executed
	 * 
	 * @return
	 */
	public int getNoOfRowsIterated() {
		return this.rowsIterated;
	}

	/**
	 * To compute the allocated memory for this particular sql call
	 */
	public void computeMemoryAllocated(){
		if(!memory_monitoring_enabled)
			return;		
		// The second call turns the baseline into a delta. Example: 1000 bytes at start and 1600
		// at completion stores 600. When disabled the value stays 0.
		setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId())-getMemoryAllocated());
	}

	@Override
	protected String getDestination() {
		return this.getClusterIp();
	}
	
	/**
	 * To set bytes read for the sql call
	 * 
	 * @param bytesRead
	 */
	public void setBytesRead(long bytesRead)
	{
		this.bytesread = bytesRead;
	}
	
	/**
	 * To set bytes written for the sql call
	 * 
	 * @param bytesWritten
	 */
	public void setBytesWritten(long bytesWritten)
	{
		this.bytesWritten = bytesWritten;
	}
	
	/**
	 * To return bytes read for the sql call
	 * 
	 * @return
	 */
	public long getBytesRead()
	{
		return this.bytesread;
	}
	
	/**
	 * To return bytes written for the sql call
	 * 
	 * @return
	 */
	public long getBytesWritten()
	{
		return this.bytesWritten;
	}
	
	/**
	 * To return the transaction Id linked with the SQL Call
	 * 
	 * @return
	 */
	public Long getTransactionId() {
		return this.transactionId;
	}
	
	/**
	 * To set transaction Id linked with the SQL Call
	 * 
	 * @param transactionId
	 */
	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}
	
	/**
	 * To set the transaction Id of the current request on this thread to this call
	 * 
	 */
	private void addReqFields() {
		Request request = InstrumentManager.getCurrentRequest();
		if(request==null) {
			return;
		}
	    this.setTransactionId(request.getCurrentTxnId());
	    request.hasTxnTimedOut(getTransactionId(), this);
	}

	/**
	 * Whether the current request's transaction with this id has timed out.
	 */
	public static boolean hasTxnTimedOut(Long txnId) {
		Request request = InstrumentManager.getCurrentRequest();
		return request != null && request.hasTxnTimedOut(txnId, null);
	}
	
	@Override
	protected void updateValuesInArray(ArrayWrapper sqlStats){
		// Slot order is fixed. Slots 0-2 hold the maxima of rx, tx and duration, 3-5 their sums, 6
		// the call count, 7 failures, 8 successes and 9 the most rows iterated.
		sqlStats.setMax(0, this.getRx());
		sqlStats.setMax(1, this.getTx());
		sqlStats.setMax(2, this.getDuration());
		sqlStats.add(3, this.getRx());
		sqlStats.add(4, this.getTx());
		sqlStats.add(5, this.getDuration());
		sqlStats.add(6, 1L);
		sqlStats.add(7, this.getISFailed());
		// A failure flag of exactly 1 counts as a failure; any other value counts as a success.
		sqlStats.add(8, this.getISFailed()==1L?0:1L);
		sqlStats.setMax(9, this.rowsIterated);
	}
	
	@Override
	public void complete()
	{
		if(getISCompleted()==0) return;
		// Memory and transaction id are filled before super.complete(). The query is trimmed only
		// afterwards, so anything recorded during super.complete() sees the full text.
		computeMemoryAllocated();
		addReqFields();
		super.complete();
		checkAndSetQueryIfEligibleToSend();
	}
	
	/** 
	 * 
	 *Represents the static Integer variables that are handled to persist them
	 *
	 */
	static class SQLMarshallerUtil {
		/**
		 * Persisted tags shared by asMap and loadValues. SQLObject's own tags start at 11 so they
		 * do not collide with these in the same map.
		 */
		final static Integer CLUSTER_IP = 1;
		final static Integer QUERY = 2;
		final static Integer ROWS_ITERATED = 3;
		final static Integer USER_ID = 4;
		final static Integer MEMORY_ALLOCATED = 5;
		final static Integer BYTES_READ = 6;
		final static Integer BYTES_WRITTEN = 7;
		final static Integer TXN_ID = 8;
		final static Integer PHYSICAL_CONNECTION_ID = 9;
	}
	
	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		this.setNoOfRowsIterated(this.getAsInt(map,SQLMarshallerUtil.ROWS_ITERATED, 0));
		this.setUserId(this.getAsLong(map,SQLMarshallerUtil.USER_ID, 0L));
		this.setMemoryAllocated(this.getAsLong(map,SQLMarshallerUtil.MEMORY_ALLOCATED, 0L));
		
		this.setBytesRead(this.getAsLong(map,SQLMarshallerUtil.BYTES_READ, 0L)); 
		this.setBytesWritten(this.getAsLong(map,SQLMarshallerUtil.BYTES_WRITTEN, 0L));
		// A map with no transaction id loads -1, not null.
		this.setTransactionId(this.getAsLong(map,SQLMarshallerUtil.TXN_ID, -1L));
		
		this.setClusterIP((String)map.get(SQLMarshallerUtil.CLUSTER_IP));
		this.setQuery((String)map.get(SQLMarshallerUtil.QUERY));
		
		pyConnID=this.getAsLong(map,SQLMarshallerUtil.PHYSICAL_CONNECTION_ID, 0L);
	}
	
	@Override
	public Map<Object,Object> asMap() {
		Map<Object,Object> sqlMap = super.asMap();
		sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, this.getClusterIp());
		sqlMap.put(SQLMarshallerUtil.QUERY, this.getQuery());
		sqlMap.put(SQLMarshallerUtil.ROWS_ITERATED, this.getNoOfRowsIterated());
		sqlMap.put(SQLMarshallerUtil.USER_ID, this.getUserId());
		sqlMap.put(SQLMarshallerUtil.MEMORY_ALLOCATED, this.getMemoryAllocated());
		
		sqlMap.put(SQLMarshallerUtil.BYTES_READ, this.getBytesRead()); 
		sqlMap.put(SQLMarshallerUtil.BYTES_WRITTEN,this.getBytesWritten());
		sqlMap.put(SQLMarshallerUtil.TXN_ID, this.getTransactionId());
		sqlMap.put(SQLMarshallerUtil.PHYSICAL_CONNECTION_ID, pyConnID);
		return sqlMap;
	}
}
