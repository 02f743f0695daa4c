/*
 * Records one outgoing HTTP request for the call-tracking framework: bytes sent and received,
 * status, timeouts, chunking and the URL without its query. Values arrive through the setters and
 * add methods. They leave as aggregate slots in an ArrayWrapper, as a small stats map, or as a map
 * keyed by the HTTPMarshallerUtil codes that loadValues reads back. The URL length is also charged
 * to the current request's data size, and failure reporting can be waived by configuration.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class HTTPCall extends Call{
	/**
	 * Holds the payload keys the parent marks, plus the URL code; isCompressable answers from this
	 * set.
	 */
	private static Set<Integer> payLoadParams = new HashSet<Integer>(Call.payLoadEntries);
	private static Logger logger = Logger.getLogger(HTTPCall.class.getName());
	
	static {
		payLoadParams.add(HTTPMarshallerUtil.URL);
	}
	
	/**
	 * setURL runs before hostName is set. URL.getPort gives -1 when the URL names no port, so a
	 * URL with the default port stores port -1.
	 */
	public static HTTPCall newInstance(URL url){
		String urlString = url.toString();
		HTTPCall call = new HTTPCall();
		call.urlObject = url;
		call.setURL(urlString);
		call.hostName = url.getHost();
		call.port = url.getPort();
		return call;
	}
	
	public HTTPCall(){
		// Each instance carries the type code ObjectMapper assigns to this class.
		this.setCallType(ObjectMapper.getCodeForClass(HTTPCall.class));
	}
	
	String hostName;
	String url;
	int port;
	int rx;
	int tx;
	int readTimeout;
	int connectionTimeout;
	int status;
	int chunkSize;
	/**
	 * -1 means no length is known, which the not-chunked test in the stats methods relies on.
	 */
	int contentLength = -1;
	boolean isChunked;
	protected URL urlObject;
	long connectTime;
	
	public int getRX() {
		return rx;
	}
	
	public URL getURLObject() {
		return urlObject;
	}
	
	/**
	 * Adds to the running total rather than replacing it, so reads of 100 and 50 bytes leave 150.
	 */
	public void addRX(int rx) {
		int oldRx = getRX();
		this.rx = oldRx + rx;
	}
	public int getTX() {
		return tx;
	}
	public void addTX(int tx) {
		int oldTx = getTX();
		this.tx = tx + oldTx;
	}
	
	public int getReadTimeout(){
		return this.readTimeout;
	}
	
	public int getConnectionTimeout(){
		return this.connectionTimeout;
	}
	
	public void setReadTimeout(int timeout)
	{
		this.readTimeout = timeout;
	}
	
	public void setConnectionTimeout(int timeout)
	{
		this.connectionTimeout = timeout;
	}
	
	public String getURL() {
		return url;
	}
	
	public void setURLAndHost(String url) throws Exception{
		setURL(url);
		setHost(url);
	}
	
	/**
	 * Parses the whole URL again; a malformed string throws before hostName or port change.
	 */
	public void setHost(String url) throws Exception{
		URL urlObject = new URL(url);
		hostName = urlObject.getHost();
		port = urlObject.getPort();
	}
	
	public void setURL(String url) {
		this.url = url.split("[?]", 2)[0];
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null){
			return;
		}
		req.currentDataSize += this.url.length();
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isChunked() {
		return isChunked;
	}
	public void setChunked(boolean isChunked) {
		this.isChunked = isChunked;
	}
	public int getContentLength() {
		return contentLength;
	}
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	public int getChunkSize() {
		return chunkSize;
	}
	public void setConnectTime(long time) {
		connectTime = time;
	}
	public long getConnectTime() {
		return connectTime;
	}
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	
	@Override
	public boolean isCompressable(Object key) {
		return payLoadParams.contains(key);
	}
	
	public String toString() {
		return "URL : " + getURL() + " Transferred: " + getTX() + " bytes " + "Received: " + getRX() + " bytes Completed: " + getISCompleted() + " status : " + getStatus();
	}
	
	protected String getDestination() {
		if(url == null || hostName == null) {
			return null;
		}
		String destination = hostName;
		if(InstrumentUtil.checkIsIP(destination)) {
			destination += ":" + port;
			return destination;
		}
		boolean isInternalCall = Handler.isInternalCall(hostName);
		String[] urlSplit = url.split(hostName);
		if(isInternalCall && urlSplit.length > 1) {
			destination += getURLPattern(urlSplit[1]);
		}
		return destination;
	}
	
	// Keeps at most the first two path segments of the given path
	static String getURLPattern(String urlPattern) {
		// Tracing "/api/v1/users": the search starts past the leading slash, finds 4 and then 7,
		// and the substring ends at index 8, giving "/api/v1/". "/api" finds no second slash and
		// gives "/".
		urlPattern = urlPattern.split("[?]")[0];
		if(urlPattern.length() == 0) {
			return "";
		}
		int endIndex = 0;
		for(int i = 0; i < 2; i++) {
			int index = urlPattern.indexOf("/", endIndex + 1);
			if(index == -1) {
				break;
			}
			endIndex = index;
		}
		return urlPattern.substring(0, endIndex+1);
	}
	
	@Override
	public void complete(Throwable th) {
		// When configuration says this status, URL and host are to be ignored, the call finishes
		// through the no-argument complete, so the throwable is not recorded.
		boolean ignoreFailure = Configuration.shouldUrlBeIgnored(status, getURL(), hostName);
		if(ignoreFailure){
			complete();
		}
		else{
			super.complete(th);
		}
	}

	/**
	 * Counts toward the current request's IAM total only when the header is mi.invoke.domain and
	 * its value contains "accounts".
	 */
	public void checkForIAMCall(String header, String value) {
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null) return;
		if(!header.equals("mi.invoke.domain")) return;
		if(value == null) return;
		if(value.contains("accounts")) {
			req.incrementNoOfIAMCalls();
		}
	}
	
	/**
	 * These key codes are shared by asMap, payLoadAsMap and loadValues. Changing one stops maps
	 * written with the old code from being read back.
	 */
	static class HTTPMarshallerUtil {
		static final Integer RX = 1;
		static final Integer TX = 2;
		static final Integer STATUS = 3;
		static final Integer URL = 4;
		static final Integer READ_TIME_OUT = 5;
		static final Integer CONNECTION_TIME_OUT = 6;
		static final Integer IS_CHUNKED = 7;
		static final Integer CONTENT_LENGTH = 8;
		static final Integer CHUNK_SIZE = 9;
		static final Integer CONNECT_TIME = 10;
	}
	
	@Override
	protected void updateValuesInArray(ArrayWrapper stats) {
		// Slots 0 to 2 keep maxima and slots 3 to 5 running sums of the same three values. Slot 6
		// counts calls, 7 failures and 8 successes, and 9 counts calls with no chunk size and no
		// content length.
		stats.setMax(0, getRx());
		stats.setMax(1, getTx());
		stats.setMax(2, getDuration());
		stats.add(3, getRx());
		stats.add(4, getTx());
		stats.add(5, getDuration());
		stats.add(6, 1L);
		stats.add(7, getISFailed());
		stats.add(8, getISFailed() == 1 ? 0L : 1L);
		if(chunkSize <= 0 && contentLength <= -1) { //Not chunked call
			stats.add(9, 1L);
		}
	}

	@Override
	protected Map<Integer, Long> getCallStats() {
		// Uses the slot numbers of updateValuesInArray, but slot 9 holds getTx() instead of a
		// count.
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		map.put(0, getRx());
		map.put(1, getTx());
		map.put(2, getDuration());
		map.put(7, (long)getISFailed());
		if(chunkSize <= 0 && contentLength <= -1) { //Not chunked call
			map.put(9, getTx());
		}
		return map;
	}
	@Override
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		
		map.put(HTTPMarshallerUtil.RX, getRX());
		map.put(HTTPMarshallerUtil.TX, getTX());
		map.put(HTTPMarshallerUtil.STATUS, getStatus());
		map.put(HTTPMarshallerUtil.URL, getURL());
		map.put(HTTPMarshallerUtil.READ_TIME_OUT, getReadTimeout());
		map.put(HTTPMarshallerUtil.CONNECTION_TIME_OUT, getConnectionTimeout());
		map.put(HTTPMarshallerUtil.IS_CHUNKED, isChunked());
		map.put(HTTPMarshallerUtil.CONTENT_LENGTH, getContentLength());
		map.put(HTTPMarshallerUtil.CHUNK_SIZE, getChunkSize());
		map.put(HTTPMarshallerUtil.CONNECT_TIME, getConnectTime());
		return map;
	}
	
	@Override
	public Map<Object, Object> payLoadAsMap() {
		Map<Object, Object> map = super.payLoadAsMap();
		map.put(HTTPMarshallerUtil.URL, getURL());
		return map;
	}
	
	@Override
	public void loadValues(Map map) {
		// TX and RX are added to what this object already holds, while the other values replace
		// their fields. Missing keys fall back to -1, 0 or false. A missing chunk size gives -1,
		// which passes the not-chunked test just like the field's default 0. setURL charges the
		// URL length to the current request again.
		super.loadValues(map);
		
		addTX(getAsInt(map, HTTPMarshallerUtil.TX, 0));
		addRX(getAsInt(map, HTTPMarshallerUtil.RX, 0));
		setStatus(getAsInt(map, HTTPMarshallerUtil.STATUS, -1));
		// asMap writes a null URL for a call whose URL was never set; it stays unset.
		if (map.get(HTTPMarshallerUtil.URL) != null) {
			setURL((String) map.get(HTTPMarshallerUtil.URL));
		}
		setReadTimeout(getAsInt(map, HTTPMarshallerUtil.READ_TIME_OUT, -1));
		setConnectionTimeout(getAsInt(map, HTTPMarshallerUtil.CONNECTION_TIME_OUT, -1));
		setChunked(getAsBoolean(map, HTTPMarshallerUtil.IS_CHUNKED, false));
		setContentLength(getAsInt(map, HTTPMarshallerUtil.CONTENT_LENGTH, -1));
		setChunkSize(getAsInt(map, HTTPMarshallerUtil.CHUNK_SIZE, -1));
		setConnectTime(getAsLong(map, HTTPMarshallerUtil.CONNECT_TIME, -1L));
	}
	
}
