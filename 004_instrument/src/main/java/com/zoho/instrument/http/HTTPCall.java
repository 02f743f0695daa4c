/*
 * Records one outgoing HTTP call as a metric: the target URL with its query removed, host, port,
 * bytes sent and received, status, timeouts, chunking, content length and connect time. Callers
 * build it through newInstance or the setters, add byte counts with addTX and addRX as traffic
 * flows, and end it with complete, which asks Configuration whether a failure should count. Its
 * values are written out as a map keyed by the HTTPMarshallerUtil codes and read back through
 * loadValues. They are also folded into aggregate slots by updateValuesInArray and getCallStats,
 * while getDestination reduces the target to a host, a host:port, or a host plus a path prefix.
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

public class HTTPCall extends Call
{
	/**
	 * Starts as a copy of the inherited payLoadEntries set, and the static block below then adds
	 * the URL key, so isCompressable accepts every parent payload key plus the URL.
	 */
	private static Set<Integer>payLoadParams = new HashSet(payLoadEntries);
	private static Logger logger = Logger.getLogger(HTTPCall.class.getName());
    String       hostName;
    String       url;
    int          port;
    int         tx,rx;
    int         readTimeout;
    int         connectionTimeout;
    
    int         status;
    int         chunkSize;
    /**
     * -1 means no length is known; a call with no length and no positive chunk size is counted
     * separately in slot 9 of updateValuesInArray and getCallStats.
     */
    int 		contentLength = -1;
    
    boolean 	isChunked;
    protected URL urlObject;
    long 		connectTime;

    static
    {
        payLoadParams.add(HTTPMarshallerUtil.URL);
    }

    public HTTPCall() 
    {
    	 setCallType(ObjectMapper.getCodeForClass(HTTPCall.class));
	}

	/**
	 * The port is whatever URL.getPort returns, which is -1 when the URL names none, and setURL
	 * here also adds the stripped URL length to the current request's data size.
	 */
	public static HTTPCall newInstance(java.net.URL urlObj) 
    {
		String url = urlObj.toString();
    	HTTPCall call = new HTTPCall();
		call.urlObject = urlObj;
    	call.setURL(url);
    	call.hostName = urlObj.getHost();
    	call.port = urlObj.getPort();
    	return call;
	}

	public int getRX() 
    {
        return this.rx;
    }

	public URL getURLObject()
    {
	    return this.urlObject;
    }

	/**
	 * Accumulates instead of replacing, so repeated stream reads add up; loadValues also relies on
	 * this and adds on top of existing totals.
	 */
	public void addRX(int val)
    {
        this.rx = val + getRX();
    }

	public int getTX() 
    {
        return this.tx;
    }

	public void addTX(int tx) 
    {
        this.tx = tx + getTX();
    }
    
	public int getReadTimeout() 
    {
        return this.readTimeout;
    }

    public int getConnectionTimeout() 
    {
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

    public String getURL() 
    {
        return this.url;
    }

    /**
     * setHost parses the whole string again, so a malformed URL throws MalformedURLException after
     * url has already been stored.
     */
    public void setURLAndHost(String url) throws Exception 
    {
    	setURL(url);
    	setHost(url);
    }
    
    public void setHost(String host, int port) throws Exception
    {
    	this.hostName = host;
    	this.port = port;
    }
    
    public void setHost(String url) throws Exception 
    {
    	URL urlObj = new URL(url);
    	this.hostName = urlObj.getHost();
    	this.port = urlObj.getPort();
	}

	public void setURL(String url)
    {
    	String []urlAndQuery = url.split("[?]",2);
    	this.url = urlAndQuery[0];
    	Request req = InstrumentManager.getCurrentRequest();
    	if(req == null)
    	{
    		return;
    	}
    	req.currentDataSize += this.url.length();
    }

	public int getStatus()
    {
        return this.status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public boolean isChunked()
    {
        return this.isChunked;
    }

    public void setChunked(boolean isChunked)
    {
        this.isChunked = isChunked;
    }

	public int getContentLength()
    {
		return this.contentLength;
    }

	public void setChunkSize(int chunkSize)
    {
		this.chunkSize = chunkSize;
    }

	public int getChunkSize()
    {
	    return chunkSize;
    }

	public void setConnectTime(long connectTime)
    {
		this.connectTime = connectTime;
    }

	public long getConnectTime()
    {
	    return connectTime;
    }

	public void setContentLength(int length)
    {
		this.contentLength = length;
    }
	/**
	 * True for the URL code and for any key in the inherited payload set.
	 */
	public boolean isCompressable(Object key)
	{
		return payLoadParams.contains(key);
	}

	public String toString()
    {
        return "URL : "+getURL()+" Transferred: "+getTX()+" bytes"+" Received: "+getRX()+" bytes Completed: "+getISCompleted()+" status : "+getStatus();
    }
	
	@Override
	protected String getDestination()
	{
		// Returns null until both the URL and the host are set, for example after loadValues,
		// which restores the URL but not the host.
		if(this.url == null || this.hostName == null)
		{
			return null;
		}
		String destination = hostName;
		if(InstrumentUtil.checkIsIP(destination))
		{
			destination += ":" + this.port;
			return destination;
		}
		boolean isInternalCall = Handler.isInternalCall(hostName);
		// The host name is used as a regex to cut the URL, and the text after it is treated as the
		// path, which is appended only for hosts that Handler reports as internal.
		String []split = this.url.split(this.hostName);
		if (isInternalCall && split.length > 1)
		{
			destination += getURLPattern(split[1]);
		}
		return destination;
	}
	
	/**
	 * Keeps the path up to and including its third slash, for example "/api/v1/users/5?x=1" gives
	 * "/api/v1/": the first search finds index 4, the second finds 7, and substring(0,8) is
	 * returned. A bare "/" stays "/", and an empty path gives "".
	 */
	static String getURLPattern(String path) {
		String []split = path.split("[?]");
        String urlPath = split[0];
        if(urlPath.length() == 0)
        {
        	return "";
        }
        int lastindex = 0;
        // keep at most the first two path segments
        for(int i=0;i<2;i++)
        {
        	int index = urlPath.indexOf("/", lastindex+1);
        	if(index == -1)
        	{
        		break;
        	}
        	lastindex = index;
        }
		return urlPath.substring(0,lastindex+1);
	}

	@Override
	public void complete(Throwable th)
	{
		// When Configuration says this status, URL and host should be ignored, the call completes
		// as if no throwable had occurred.
		boolean ignoreFailure = Configuration.shouldUrlBeIgnored(this.status, getURL(), this.hostName);
		if (ignoreFailure)
		{
			complete();
		}
		else
		{
			super.complete(th);
		}
	}

	/**
	 * Only the "mi.invoke.domain" header counts: a value containing "accounts" increments the
	 * request's IAM call count, otherwise one containing "taskengine" increments the TE count. Any
	 * other key, a null value or a missing request changes nothing.
	 */
	public void checkForZohoCalls(String key, String value)
	{
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null)
		{
			return;
		}
		if (!key.equals("mi.invoke.domain") || value == null)
		{
			return;
		}
		if (value.contains("accounts"))
		{
			req.incrementNoOfIAMCalls();
		}
		else if (value.contains("taskengine"))
		{
			req.incrementNoOfTECalls();
		}
	}
	
	/**
	 * These codes are the map keys shared by asMap, payLoadAsMap, loadValues and payLoadParams, so
	 * asMap and loadValues must keep using the same numbers.
	 */
	static class HTTPMarshallerUtil 
	{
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
		// Slots 0 to 2 keep the maximum of rx, tx and duration; 3 to 5 sum them; 6 counts calls; 7
		// counts failures; 8 counts successes.
		stats.setMax(0,this.getRx());
        stats.setMax(1,this.getTx());
        stats.setMax(2,this.getDuration());
		stats.add(3,this.getRx());
		stats.add(4,this.getTx());
		stats.add(5,this.getDuration());
        stats.add(6,1L);
        stats.add(7,this.getISFailed());
        stats.add(8,this.getISFailed()==1?0L:1L);
        // Slot 9 counts only calls with neither a positive chunk size nor a known content length.
        if(this.chunkSize > 0 || this.contentLength > -1)
		{
			return;
		}
        stats.add(9,1L);
	}
	@Override
	protected Map<Integer,Long> getCallStats()
	{
		// Keys follow the same slot numbering as updateValuesInArray; slot 9 here carries the tx
		// byte count instead of a count of one.
		Map<Integer,Long> callStats = new HashMap();
		callStats.put(0,this.getRx());
		callStats.put(1,this.getTx());
		callStats.put(2,this.getDuration());
		callStats.put(7, (long)this.getISFailed());

		if(this.chunkSize > 0 || this.contentLength > -1)
		{
			return callStats;
		}
		callStats.put(9,this.getTx());
		return callStats;
	}

	@Override
	public Map<Object, Object> asMap()
	{
		// hostName and port are not written, so a map round trip restores the URL without the
		// host.
		Map<Object, Object> map = super.asMap();
		map.put(HTTPMarshallerUtil.RX, this.getRX());
		map.put(HTTPMarshallerUtil.TX, this.getTX());
		map.put(HTTPMarshallerUtil.STATUS, this.getStatus());
		map.put(HTTPMarshallerUtil.URL, this.getURL());
		map.put(HTTPMarshallerUtil.READ_TIME_OUT, this.getReadTimeout());
		map.put(HTTPMarshallerUtil.CONNECTION_TIME_OUT, this.getConnectionTimeout());
		map.put(HTTPMarshallerUtil.IS_CHUNKED, this.isChunked());
		map.put(HTTPMarshallerUtil.CONTENT_LENGTH, this.getContentLength());
		map.put(HTTPMarshallerUtil.CHUNK_SIZE, this.getChunkSize());
		map.put(HTTPMarshallerUtil.CONNECT_TIME, getConnectTime());
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap()
	{
		Map<Object, Object> map = super.payLoadAsMap();
		map.put(HTTPMarshallerUtil.URL, this.getURL());
		return map;
	}
	
	@Override
	public void loadValues(Map map)
	{
		super.loadValues(map);
		// Missing keys default to 0 for byte counts and to -1 (or false) elsewhere, and TX and RX
		// are added to any totals already held.
		this.addTX(getAsInt(map, HTTPMarshallerUtil.TX, 0));
		this.addRX(getAsInt(map, HTTPMarshallerUtil.RX, 0));
		this.setStatus(getAsInt(map, HTTPMarshallerUtil.STATUS, -1));
		// asMap writes a null URL for a call whose URL was never set; it stays unset.
		if (map.get(HTTPMarshallerUtil.URL) != null) {
			this.setURL((String) map.get(HTTPMarshallerUtil.URL));
		}
		this.setReadTimeout(getAsInt(map, HTTPMarshallerUtil.READ_TIME_OUT, -1));
		this.setConnectionTimeout(getAsInt(map, HTTPMarshallerUtil.CONNECTION_TIME_OUT, -1));
		this.setChunked(getAsBoolean(map, HTTPMarshallerUtil.IS_CHUNKED, false));
		this.setContentLength(getAsInt(map, HTTPMarshallerUtil.CONTENT_LENGTH, -1));
		this.setChunkSize(getAsInt(map, HTTPMarshallerUtil.CHUNK_SIZE, -1));
		this.setConnectTime(getAsLong(map, HTTPMarshallerUtil.CONNECT_TIME, -1L));
    }
}
