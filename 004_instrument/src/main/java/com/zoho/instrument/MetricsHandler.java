package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class packs request and call metrics into per-minute ServerMetrics objects and adds them into a delayed BlockingQueue
 *
 */

public class MetricsHandler {

	private static Map<Long,ServerMetrics> timeMap = new ConcurrentHashMap<Long,ServerMetrics>();				//key: timeWindow, value: corresponding ServerMetrics object
	private static BlockingQueue<ServerMetrics> queue = new DelayQueue<ServerMetrics>(); 					//ServerMetrics objects are enqueue with its timeWindow as delay
	
	private static Logger logger = Logger.getLogger(MetricsHandler.class.getName());
										
	public static void onReqComplete(Request request, String url)  {			// function called after every request for      
		try {															// updating the SM object with latest request data
			if(!request.sendURLMetrics || !MonitoringClient.isInitialized()) {
				return;
			}
			else if (url == null) {
				throw new Exception("URL is null");
			}
			// The end time decides which minute window the request is counted in.
			long endTime = request.getStartTime() + request.getDuration();
			ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics = serverMetrics.addInUrlMap(url, request.getUrlGroupName(), getReqChain(request), request.getRequestType());
			urlMetrics.modifyUrlParameters(request);
			urlMetrics.modifyUserParameters(request);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while adding to time map. On Req complete:", e);
		}
		return;
	}
	
	private static String getReqChain(Request req) {
		return req.getReqChain()==null?"":req.getReqChain();
	}

	public static void onCallComplete(Call call, Request req, Destination destination, boolean isNewDest) { 	// function called after every call for 
		try {															// updating the SM object with latest call data
            String url = req.getURL();
			if(url == null || !MonitoringClient.isInitialized()){
				return;
			}			
			// The call's start time is added to the request's start, so it is treated as an offset
			// from the request start.
			long endTime = call.getStartTime() + call.getDuration() + req.getStartTime();
			ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics = serverMetrics.addInUrlMap(url, req.getUrlGroupName(), getReqChain(req), req.getRequestType());
			urlMetrics.modifyDestParameters(call, destination, isNewDest);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while adding to time map.On call complete", e);
		}
		return;
	}

	public static void addURLStatsForCallsBeforeSecurityFilter(Request req, String url) {
		try {
			if(url == null || !MonitoringClient.isInitialized()){
				return;
			}			
			CallSummary callSummary = req.getCallSummary();
			Map<Destination,ArrayWrapper> destinationVsSummary = callSummary.getDestinationVsSummary();
			
			// With no destination summaries there is nothing to record, so no window is created.
			if(destinationVsSummary.size() == 0) {
				return;
			}
			// Uses the current time rather than the request's end, because the request has not
			// completed here.
			long endTime = System.currentTimeMillis();
			ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics = serverMetrics.addInUrlMap(url, req.getUrlGroupName(), getReqChain(req), req.getRequestType());
			urlMetrics.modifyDestParametersBeforeSecurityFilter(destinationVsSummary);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while adding to time map.On calls before SF:", e);
		}
	}
	

	private static ServerMetrics addInTimeMapAndQueue(long endTime) {
		Long timeWindow = DateUtil.getRoundOffMinute(endTime);
		ServerMetrics oldServerMetrics = timeMap.get(timeWindow);		// if SM object doesn't exists for particular time window, create and add it to both timeMap and queue
		if(oldServerMetrics == null) {
			ServerMetrics newServerMetrics = new ServerMetrics();
			// putIfAbsent settles races between threads. Only the thread whose object was stored
			// enqueues it, so each window is queued once and the others use that same object.
			oldServerMetrics = timeMap.putIfAbsent(timeWindow, newServerMetrics);
			if(oldServerMetrics == null) {
				oldServerMetrics = newServerMetrics;
				// The delay is set before offer because DelayQueue orders elements when they are
				// inserted.
				oldServerMetrics.setDelayTime(timeWindow);
				queue.offer(oldServerMetrics);			//This thread is going to add ServerMetrics object to the queue
			}
		}
		return oldServerMetrics;		
	}
	
	public static ServerMetrics getExpiredObject() throws Exception {
		// Blocks until the head's delay has expired.
		ServerMetrics serverMetrics = queue.take();
		// The window is removed only after dequeue. A record for that window arriving later
		// creates and queues a new ServerMetrics.
		timeMap.remove(serverMetrics.getTimeWindow());					// once the object is used, remove the timeWindow entry in the map
		return serverMetrics;
	}
	
}
