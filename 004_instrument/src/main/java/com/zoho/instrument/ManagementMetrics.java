/*
 * Watches Tomcat connector thread pools through the platform MBean server and reports busy-thread
 * counts and busy percentages per port. The static block runs once at class load. It records
 * executors by name and the ThreadPool MBeans that expose port, currentThreadsBusy and maxThreads,
 * and run, as a TimerTask, then samples only those. Pools registered after class load are never
 * sampled. When a pool's busy percentage stays above the threshold across consecutive runs, a
 * TOMCAT_THREADS_EXHAUSTED event is queued.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagementMetrics extends TimerTask{

	private static Logger logger = Logger.getLogger(ManagementMetrics.class.getName());
	
	/**
	 * Busy-percentage threshold; a configured 0 falls back to 90.
	 */
	private static Integer threshold = Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES)==0?90:Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES);
	// Contains object name vs current threshold hit count
	private static Map<ObjectName, Integer> objectMap = new HashMap<ObjectName, Integer>();
	
	/**
	 * Limits failure logging to the first failure for the life of the class.
	 */
	private static boolean issuePrinted = false;

    /**
     * Executor MBeans keyed by their name property; a connector backed by an executor takes its
     * maxThreads from here.
     */
    private static Map<String, ObjectName> executorMap = new HashMap<>();

	static {
		// matches() needs the whole name string to be exactly these two keys in this order, so
		// ThreadPool names with any extra key are ignored.
		Pattern pattern  =  Pattern.compile("Catalina:type=ThreadPool,name=[^,]*");
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();

            Set<ObjectName> executors = server.queryNames(new ObjectName("Catalina:type=Executor,*"), null);
            for(ObjectName ex : executors){
                String exName = ex.getKeyProperty("name");
                executorMap.put(exName,ex);
            }

			Set<ObjectName> set = server.queryNames(new ObjectName("Catalina:type=ThreadPool,*"), null);
        for(ObjectName name : set) {
            if(pattern.matcher(name.toString()).matches()) {
                try {
                    // only thread pools exposing all the needed attributes are tracked
                    server.getAttribute(name, "port");
                    server.getAttribute(name, "currentThreadsBusy");
                    server.getAttribute(name, "maxThreads");
                    logger.info("Tomcat ThreadPool Matched Pattern:"+name);
                    // Each tracked pool starts with an over-threshold streak count of 0.
                    objectMap.put(name, 0);
                } catch(Exception e) {
                    logger.info("Skipping objectName:"+name+",Exception:"+e);
                }
            }
        }				
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initializing Management metrics", e);
		} 
	}
	
	
	@Override
	public void run() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for(ObjectName name : objectMap.keySet() ) {
            // A failure in these reads falls through to the outer catch and ends this run for all
            // remaining pools.
            Integer port = (Integer)server.getAttribute(name, "port");
		    Integer bioThreadBusy = (Integer)server.getAttribute(name, "currentThreadsBusy");
            Integer maxThreads = (Integer)server.getAttribute(name, "maxThreads");

            try {
                // The connector is looked up by port alone; if it or its executor cannot be read,
                // the pool's own maxThreads stays in use and only a warning is logged.
                ObjectName connectorObj = new ObjectName("Catalina:type=Connector,port="+port);
                String executorName = getExecutorName(server, connectorObj);
                if (executorName != null && executorMap.containsKey(executorName)) {
                    ObjectName executorObj = executorMap.get(executorName);
                    maxThreads = (Integer)server.getAttribute(executorObj, "maxThreads");
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Failed to fetch executor details for connector port {0}: {1}", new Object[]{port, ex.getMessage()});
            }

			// Pools with negative readings are skipped without touching their streak count.
			if(bioThreadBusy>=0 && maxThreads >=0) {
			ParamVO vo = new ParamVO("Jvm-Parameters","Tomcat Busy Threads:"+port,"jvm", "instance", System.currentTimeMillis(), bioThreadBusy.intValue());
			TimeSeries.max(vo, MetricHolder.MetricHolderType.PACKETLOSS);
			// Percent is busy threads divided by one percent of max: maxThreads 200 and 190 busy
			// give 190/2.0 = 95; a maxThreads of 0 gives 0.
			double denom = (maxThreads/100.0);
			double percent = (denom==0?0: bioThreadBusy/denom);
			ParamVO percentVo = new ParamVO("Jvm-Parameters","Tomcat Busy Threads Percentage:"+port,"jvm", "instance", System.currentTimeMillis(), percent);
			TimeSeries.max(percentVo, MetricHolder.MetricHolderType.PACKETLOSS);
			
			Integer count = objectMap.get(name);
			// The comparison is strict, so exactly 90% under the default does not count.
			if(percent>threshold.intValue()) {
				// The event fires only when three earlier consecutive runs were already over the
				// threshold, that is, from the fourth run in a row onward, and again on every
				// later run while the pool stays high.
				if(count.intValue()>=3) {
					Long eventVal = Math.round(percent);
					Event event = Event.getEvent("TOMCAT_THREADS_EXHAUSTED", "Connector Port:"+port+" [Tomcat Busy Threads Percentage:"+eventVal+"%,Threshold:"+threshold+"%]",""+port, "JVM_EVENT");
                    event.setEventVal(eventVal);
					event.setThreshold(new Long(threshold.intValue()));
					event.setMemMapNeeded(true);
					EventHandler.add(event);
				}
				count +=1;	
				objectMap.put(name, count);
			}else {
				// Any run at or below the threshold resets the streak.
				objectMap.put(name, 0);
			}
			
			}   
		}
		}catch(Exception e) {
			if(!issuePrinted) {
				logger.log(Level.SEVERE, "Unable to get tomcat metrics", e);
				issuePrinted = true;
			}			
		}
	}

    /**
     * Prefers the connector's executorName attribute. If reading it throws, it falls back to the
     * executor attribute and uses the name key of an ObjectName or else the value's simple class
     * name; the result only changes maxThreads if executorMap has that key. If the fallback read
     * also throws, the exception reaches the caller's catch.
     */
    private String getExecutorName(MBeanServer server, ObjectName connectorObj) throws Exception {
        try {
            return (String) server.getAttribute(connectorObj, "executorName");
        } catch (Exception e) {
            Object executorAttr = server.getAttribute(connectorObj, "executor");
            if (executorAttr instanceof ObjectName) {
                return ((ObjectName) executorAttr).getKeyProperty("name");
            } else if (executorAttr != null) {
                return executorAttr.getClass().getSimpleName();
            }
            return null;
        }
    }

}
