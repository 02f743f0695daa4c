/*
 * Watches scheduled jobs that carry a custom string and reports those running longer than the
 * limit configured for that string. RequestHolder's hang scan feeds reqMap through
 * addToLongRunningJobs, and removeRequest drops entries when a request leaves. A daemon timer,
 * started when the class loads, calls collectLongRunningJobs every minute and groups the resulting
 * rows by custom string. It creates one event per group, with a heading row followed by one row
 * per job. TELongRunningRequests is a separate holder for a set of TERequest objects and a port.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TEHandler {
	
	/**
	 * The value is the duration at first registration. The scan does not read it and instead
	 * recomputes the duration from the start time.
	 */
	private static ConcurrentHashMap<Request,Long> reqMap = new ConcurrentHashMap<>();
	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	private static Logger logger = Logger.getLogger(TEHandler.class.getName());
	
	static void addToLongRunningJobs(Request req,Long duration){
		if(req.getCustomString() == null ){
			return;
		}
		// putIfAbsent keeps the first value when the hang scan registers the same request again.
		reqMap.putIfAbsent(req, duration);
	}
	
	static void removeRequest(Request req){
		reqMap.remove(req);
	}
	
	private static ConcurrentHashMap<String,ArrayList<ArrayList<String>>> collectLongRunningJobs(){
		
		ConcurrentHashMap<String,ArrayList<ArrayList<String>>> eventLogsToBeAdded = new ConcurrentHashMap<>();
		Long currentTime = System.currentTimeMillis();
		for(Request req : reqMap.keySet()){
			Long duration = currentTime - req.getStartTime();
            // Requests with ISCompleted equal to 0 are removed from the map, but the same pass
            // still checks them and may report them.
            if(req.getISCompleted() == 0){
                reqMap.remove(req);
            }                                
            // The configured limit is compared against a duration in milliseconds. A job over its
            // limit gets a row on every run, so it is reported once a minute for as long as it
            // stays registered.
            if( duration > Configuration.getTEConf(req.getCustomString())){
       		     String stackTrace = Request.convertArrayToString(req.currentThread.getStackTrace());
       		     long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getInitialCpuTime();
       		     // The column order must match the headings built in the static block.
       		     ArrayList<String> element = new ArrayList<>();
       		     element.add(req.getCustomFieldID()+""); 
       		     element.add(req.getURL());  			     
       		     element.add(req.getUserid()+"");
       		     element.add(new Date(req.getCustomField2())+"");      		     
       		     element.add(new Date(req.getStartTime())+"");
       		     element.add(getDuration(duration));
       		     element.add(currentCpuTime+"");
       		     element.add(stackTrace);            
                // Groups rows by custom string, creating each group's list the first time that
                // string appears.
                ArrayList<ArrayList<String>> eventLogs = eventLogsToBeAdded.get(req.getCustomString());
                if(eventLogs == null){
               	 eventLogs = new ArrayList<>();
               	 eventLogsToBeAdded.put(req.getCustomString(), eventLogs);
                }
                eventLogs.add(element);
            }			
        	
        }
        return eventLogsToBeAdded;
	}
	
	static  {
		
		// Heading row, copied to the front of each group. The event count subtracts 1 so the
		// heading is not counted.
		final ArrayList<String> headings = new ArrayList<>();
		headings.add("Job Id");
		headings.add("Class Name");
		headings.add("SAS ID");
		headings.add("Scheduled Time");
		headings.add("Job Started At");
		headings.add("Executing for");
		headings.add("Cpu Time(ms)");
		headings.add("Stack Trace");
		
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				try{
			      	ConcurrentHashMap<String, ArrayList<ArrayList<String>>> eventLogsToBeAdded = collectLongRunningJobs();
			     	if(eventLogsToBeAdded.size() > 0){
			     		for(String threadPoolName : eventLogsToBeAdded.keySet()){			     		
	        		        ArrayList<ArrayList<String>> eventLogs = new ArrayList<>();
	        		        eventLogs.add(headings);
	    	        		ArrayList<ArrayList<String>> logs = eventLogsToBeAdded.get(threadPoolName);
	    	        		eventLogs.addAll(logs);
	    	        		Event.createEvent("TE_LONG_RUNNING_JOBS", "No. of Long Running Jobs:"+(eventLogs.size()-1),
	    	    	        		threadPoolName, null, eventLogs, "LONG_RUNNING_JOBS_DETAILS", (long) (eventLogs.size()-1));
			     		}
			     	}
				}catch(Exception e){
					logger.log(Level.SEVERE,"Exception while sending TE Long Running Jobs to MI",e);
				}
			}
		};
		// First run after one minute, then every minute. The timer runs on a daemon thread, so it
		// does not keep the JVM alive.
		new Timer(true).schedule(task, 60000, 60000);
	}
	
	/**
	 * Splits a millisecond duration into days, hours, minutes and seconds, working from the
	 * largest unit down. It skips units that come to zero and drops leftover milliseconds.
	 * Example: 3,723,500 ms gives 1 hr with 123,500 left, then 2 min with 3,500 left, then 3 sec,
	 * so the result is " 1 hr 2 min 3 sec" with a leading space. Anything under 1,000 ms returns
	 * an empty string.
	 */
	public static String getDuration(Long duration){
		
	     long unitMillis[] = { 1000, 60000, 3600000 , 86400000 };     //In Milliseconds single sec , single min, single hr, single day
	     String suf[] = {"sec", "min", "hr","days"};
	     String returnString = "";                                              //contains the duration read in string
	     for(int count=3;count > -1 ;count--) {
	    	 if(duration >= unitMillis[count]) {
	    	 Long remainder = duration % unitMillis[count];
	    	duration =duration/unitMillis[count];
	    	 returnString += " "+duration+" "+suf[count];
	    	 duration = remainder;
	     }
	    }
	     return returnString;
	}
	
	/**
	 * Holds a set of TERequest objects together with a port number, through plain getters and
	 * setters.
	 */
	public static class TELongRunningRequests{
		
		public TELongRunningRequests(Set<TERequest> set) {
			this.requestSet = set;
		}
		private Set<TERequest> requestSet;
	
		public Set<TERequest> getRequestSet() {
			return requestSet;
		}

		public void setRequestSet(Set<TERequest> tsSet) {
			this.requestSet = tsSet;
		}
		private int port;
		
		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}	
	}	
}
