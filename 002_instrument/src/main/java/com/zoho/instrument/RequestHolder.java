/*
 * Tracks requests that are in progress and reports them as metrics. Requests enter startedRequest
 * when they start. addCompletedRequest takes them out and queues a payload with the MetricHolder
 * if issues were recorded or dev view wants them, while removeRequest drops them without
 * reporting. A daemon timer, started when the class loads, scans in-progress requests every 30
 * seconds after a 15-second delay, reports those that are hung or hogging the CPU, and sends
 * queue-full statistics for two metric holders. The timer and the completion path both remove from
 * the same concurrent map, so a request is reported only by whichever removes it first.
 */
package com.zoho.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder {

    /**
     * Used as a concurrent set. The only value ever stored is "", and all that matters is whether
     * remove returns non-null.
     */
    private static ConcurrentHashMap<Request, String> startedRequest = new ConcurrentHashMap<>();
    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

    /**
     * The initial delay and period for the scan timer, in milliseconds.
     */
    private static long hang_thread_start_delay = 15000L;
    private static long hang_thread_interval = 30000L;
    /**
     * Time in milliseconds a request must be alive before its CPU share is checked. A configured
     * value replaces each of these at class load.
     */
    private static int cpu_hogging_threshold_web = 30000;
    private static int cpu_hogging_threshold_schedules = 60000;
    private static MetricHolder holder = null;
    private static Logger logger = Logger.getLogger(RequestHolder.class.getName());

    public static void addStartedRequest(Request req) {
        startedRequest.put(req, "");
    }

    public static void removeRequest(Request req) {
        startedRequest.remove(req);
        // Also drops the request from long-running job tracking and thread data, so later scans
        // never see it.
        TEHandler.removeRequest(req);
        ThreadDataHandler.removeRequest(req);
    }
    
    static void writeDataToFile(String fileName) throws Exception {
        FileOutputStream out = null;
        FileLock fileLock = null;
        FileChannel fc = null;
        try {
            File file = new File(fileName);
            // Returns false if the file already exists. FileOutputStream then truncates the file,
            // so each call replaces the previous contents.
            file.createNewFile();
            // Passing false as the second argument grants the permission to all users, not just
            // the owner.
            file.setReadable(true, false);
            file.setWritable(true, false);
            out = new FileOutputStream(fileName);
            fc = out.getChannel();
            // Takes an exclusive lock on the whole file, blocking until any other process holding
            // it releases it.
            fileLock = fc.lock();
            // Iteration over a ConcurrentHashMap is weakly consistent, so requests added or
            // removed during the write may or may not appear in the file.
            Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Request, String> entry = iterator.next();
                Request req = entry.getKey();
                StringBuilder builder = req.getAsBuilder();
                builder.append("\n");
                out.write(builder.toString().getBytes());
            }
            // The finally block releases the lock again. A second release on a lock that is
            // already invalid has no effect.
            fileLock.release();
        } finally {
            if (fileLock != null) {
                fileLock.release();
            }
            if (fc != null) {
                fc.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    static {
        try {
            JVMetrics.init();
            holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
            
            Timer hangThreadIdentifier = new Timer("Hang-Thread-Identifier", true);
            // A configured value of 0 keeps the built-in default: 30 seconds for web requests and
            // 60 seconds for schedules.
            cpu_hogging_threshold_web= Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB).intValue()
                    == 0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB).intValue();
            cpu_hogging_threshold_schedules = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES).intValue()== 
                    0 ? cpu_hogging_threshold_schedules : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES).intValue();
            hangThreadIdentifier.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        RequestHolder.sendProblematicRequestsToServer();
                        holder.sendMetricQueueFullStats();
                        TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
                    } catch (Throwable exc) {
                        logger.log(Level.INFO, "Exception while sending hanged request to server", exc);
                    }
                }
            }, hang_thread_start_delay, hang_thread_interval);

        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in RequestHolder initializing ", t);
        }
    }

    public static void addCompletedRequest(Request req) throws Exception {
        // Null means the request was never registered, or the hang/CPU scan already took it and
        // reported it. In both cases no payload is sent.
        String value = startedRequest.remove(req);
        
        // Sending to dev view needs ENABLE_DEVVIEW set to 1 and the request itself marked
        // eligible.
        boolean sendToDev = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_DEVVIEW).intValue() == 1 ? 
        		req.getIsRequestEligibleToSend() : false;

        boolean sendToIssueDev = req.getIssueVsValue().size() > 0;
		boolean isSampled = req.isSampled();
        if ((sendToDev || sendToIssueDev) && value != null  && req.canBeInstrumented ) {
            RequestPayLoad payLoad = new RequestPayLoad();

            if (sendToIssueDev) {
                payLoad.setIssueDetails(req.getIssueVsValue());
                // Sampled requests carry the full Request object below, so the map form is added
                // only for unsampled ones.
                if(! isSampled){
                	payLoad.setReqMap(req.asMap());
                }

            }
            if (sendToDev || isSampled) {
                payLoad.setRequest(req);
            }
            payLoad.setisSampled(isSampled);
            holder.addMetrics(payLoad);
        }
    }

    private static void sendProblematicRequestsToServer() {
        Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Request, String> entry = iterator.next();
            Request req = entry.getKey();

            // isCPUHoggingRequest runs first. If it flags the request, isHanged is not called on
            // that pass.
            if (isCPUHoggingRequest(req) || isHanged(req)) {
                // Removing before reporting claims the request. If addCompletedRequest removed it
                // first, this pass skips it, so a request is reported only once.
                if (startedRequest.remove(req) == null) {
                    continue;
                }
                // Captures the request thread's current stack from the timer thread, showing where
                // the request is busy or stuck.
                String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
                req.setExceptionTrace(trace);
                req.setErrMsg("");
                req.computeCpuTimeAndMemoryAllocated();
                req.setEndTime(System.currentTimeMillis());
                RequestPayLoad requestPayLoad = new RequestPayLoad(req, null, req.getIssueVsValue());
                // Scan reports are always flagged as sampled, whereas a completed request supplies
                // its own flag.
                requestPayLoad.setisSampled(true);
                holder.addMetrics(requestPayLoad);
            }
        }
    }

    private static boolean isHanged(Request req) {
        // Only requests whose duration is still 0 are checked; any other duration returns false.
        if (req.getDuration() == 0) {
            ThreadInfo threadInfo = mxBean.getThreadInfo(req.getThreadID());
            // getThreadInfo returns null when the thread is no longer alive, so a request without
            // a live thread is not called hung.
            if (threadInfo == null) {
                return false;
            }
            long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
            long blockedCount = threadInfo.getBlockedCount();
            long waitedCount = threadInfo.getWaitedCount();
            // The thread counts as unchanged when its CPU time, blocked count and waited count all
            // equal the values from the previous scan.
            if ((req.oldCpuTime == currentCpuTime && req.oldThreadBlockedCount == blockedCount
                    && req.oldWaitedCount == waitedCount)) {
                req.noOfSameStateSeen += 1;
                // Five unchanged scans in a row at 30-second intervals means about 150 seconds
                // with no change after the snapshot was taken.
                if (req.noOfSameStateSeen >= 5) {
                    req.setISFailed(Request.HANGED_STATUS);
                    ThreadDataHandler.addThreadInfo(req);
                    req.addIssue(new Issue(req.getCallConf().getCallId(), (short) 12),new PayLoadValue(0L, true));
                    return true;
                }
            } else {
                // Any change resets the snapshot and the counter, so only consecutive unchanged
                // scans add up.
                req.oldCpuTime = currentCpuTime;
                req.oldThreadBlockedCount = blockedCount;
                req.oldWaitedCount = waitedCount;
                req.noOfSameStateSeen = 0;
            }
            
            // Scheduled jobs with a custom string are handed over on every scan. TEHandler keeps
            // only the first duration it receives.
            if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal() && req.getCustomString() != null){
            		TEHandler.addToLongRunningJobs(req, System.currentTimeMillis() - req.getStartTime());
            }
        }
        return false;
    }

    private static boolean isCPUHoggingRequest(Request req) {
        long threshold = 0L;
        if (req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal()) {
            threshold = cpu_hogging_threshold_schedules;
        } else {
            threshold = cpu_hogging_threshold_web;
        }
        logger.log(Level.FINE, "Threshold for request is {0}", threshold);
        long currentTime = System.currentTimeMillis();
        long requestCurrentAliveTime = currentTime - req.getStartTime();
        logger.log(Level.FINE, "request alive time " + requestCurrentAliveTime);
        // Requests alive no longer than the threshold are never flagged, so short bursts of CPU
        // use are ignored.
        if (requestCurrentAliveTime <= threshold) {
            return false;
        }

        // getThreadCpuTime reports nanoseconds, so the value is converted to milliseconds. The CPU
        // time recorded at the start is subtracted, so only this request's use counts.
        long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getInitialCpuTime();
        
        // Skips threads with no measured CPU and guards the division below.
        if (currentCpuTime == 0 || requestCurrentAliveTime == 0) {
            return false;
        }
        
        // Example: 40,000 ms of CPU over 45,000 ms alive gives 88 percent, which meets the 80
        // percent mark.
        int percentageOfTimeTaken = (int) (currentCpuTime * 100L / requestCurrentAliveTime );
        logger.log(Level.FINE, "percentage of time taken " + percentageOfTimeTaken);
        if (percentageOfTimeTaken >= 80) {
         req.setISFailed(Request.HIGH_CPU_STATUS);
         req.addIssue(new Issue(req.getCallConf().getCallId(), (short) 11),new PayLoadValue(currentCpuTime, true));
         return true;
         }
        return false;
    }

    public static MetricHolder getMetricHolder() {
    	return holder;
    }
}
