/*
 * Groups per-request and per-call measurements into time-window buckets of ServerMetrics, one
 * bucket per window key, and hands finished buckets to a consumer. Each of the three recording
 * methods derives an end time and finds or creates the bucket for that window through
 * addInTimeMapAndQueue. It then registers the URL in that bucket and updates the URL's figures.
 * timeMap and the delay queue are static and shared across threads, and a bucket enters both
 * together and leaves both through getExpiredObject. Failures in the recording methods are logged,
 * not thrown.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricsHandler {

	/**
	 * Maps a window key to its bucket, so concurrent writers for the same window share one
	 * ServerMetrics.
	 */
	private static Map<Long , ServerMetrics> timeMap = new ConcurrentHashMap<Long , ServerMetrics>();
	/**
	 * Holds each bucket until its delay expires, so take in getExpiredObject only returns buckets
	 * whose delay is over.
	 */
	private static BlockingQueue<ServerMetrics> queue = new DelayQueue<ServerMetrics>();

	private static Logger logger = Logger.getLogger(MetricsHandler.class.getName());
	
	public static void onReqComplete(Request request,String url)
	{
		try
		{
			if(!request.sendURLMetrics)
			{
				return;
			}
			if(url == null)
			{
				throw new Exception("URL is null");
			}
			// The request's own end time picks the window, not the moment this method runs.
			long endTime=request.getStartTime()+request.getDuration();
			ServerMetrics serverMetrics=addInTimeMapAndQueue(endTime);               
			URLMetrics urlMetrics=serverMetrics.addInUrlMap(url,request.getUrlGroupName(),getReqChain(request),request.getRequestType());
			urlMetrics.modifyUrlParameters(request);
			urlMetrics.modifyUserParameters(request);
		}
		catch(Exception exception)
		{
		    logger.log(Level.SEVERE, "Exception while adding to time map. On Req complete:",exception);
		}
	}

	private static String getReqChain(Request req)
	{
		return (req.getReqChain()==null?"":req.getReqChain());
	}
	
	public static void onCallComplete(Call call,Request req,Destination destination, boolean isNewDest)
	{
		try
		{
			String url = req.getURL();
			if(url == null)
			{
				return;
			}
			// Adds the request start, so the call's start time is taken as an offset from it; e.g.
			// request start 60000, call start 200 and duration 50 give 60250.
			long endTime=call.getStartTime()+call.getDuration()+req.getStartTime();
			ServerMetrics serverMetrics=addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics=serverMetrics.addInUrlMap(url,req.getUrlGroupName(),getReqChain(req),req.getRequestType());
			urlMetrics.modifyDestParameters(call,destination,isNewDest);
		}
		catch(Exception exception)
		{
		    logger.log(Level.SEVERE, "Exception while adding to time map.On call complete",exception);
		}
	}

	public static void addURLStatsForCallsBeforeSecurityFilter(Request req,String url)
	{
		try
		{
			if(url == null)
			{
				return;
			}
			CallSummary callSummary = req.getCallSummary();
			Map<Destination, ArrayWrapper> destinationVsSummary = callSummary.getDestinationVsSummary();
			if(destinationVsSummary.size() == 0)
			{
				return;
			}
			// No request end time is used here, so the current clock picks the window.
			long endTime = System.currentTimeMillis();
			ServerMetrics serverMetrics=addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics=serverMetrics.addInUrlMap(url,req.getUrlGroupName(),getReqChain(req),req.getRequestType());
			urlMetrics.modifyDestParametersBeforeSecurityFilter(destinationVsSummary);
		}
		catch(Exception exception)
		{
		    logger.log(Level.SEVERE, "Exception while adding to time map.On calls before SF:",exception);
		}
	}
	
	private static ServerMetrics addInTimeMapAndQueue(long endTime)
	{
		Long timeWindow = DateUtil.getRoundOffMinute(endTime);
		ServerMetrics oldServerMetrics = timeMap.get(timeWindow);
		if(oldServerMetrics == null)
		{
			ServerMetrics newServerMetrics = new ServerMetrics();
			// putIfAbsent settles races: if another thread stored a bucket first, that bucket is
			// returned and the new one is dropped unqueued.
			oldServerMetrics = timeMap.putIfAbsent(timeWindow,newServerMetrics);
			// Only the thread whose bucket was inserted sets its delay and offers it, so each
			// window's bucket is queued once.
			if(oldServerMetrics == null)
			{
				oldServerMetrics = newServerMetrics;
				oldServerMetrics.setDelayTime(timeWindow);
				queue.offer(oldServerMetrics);
			}
		}
		return oldServerMetrics;
	}
	
	public static ServerMetrics getExpiredObject() throws Exception
	{
		// Blocks until a bucket's delay has expired; removing it from timeMap afterwards means
		// later measurements for the same window start and queue a new bucket.
		ServerMetrics serverMetrics = queue.take();
		timeMap.remove(serverMetrics.getTimeWindow());
		return serverMetrics;
	}
}
