/*
 * Tracks every in-flight request and reports the ones that finish or misbehave. Callers register a
 * request with addStartedRequest and later pass it to addCompletedRequest or removeRequest, which
 * take it out of the shared concurrent map. A daemon timer created in the static initializer scans
 * that same map after 15 seconds and then every 30 seconds. It flags high-CPU, hanged and
 * long-running requests and queues their payloads into the shared metric holder. A request is
 * queued only when its markAsSent call returns true.
 */
package com.zoho.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder {
    /**
     * Used as a concurrent set: every value is an empty string, and a non-null result from remove
     * tells addCompletedRequest that the request was still tracked.
     */
    private static ConcurrentHashMap<Request,String> startedRequest =  new ConcurrentHashMap<Request,String>();
    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
    /**
     * Timer delay and period, in milliseconds, for the problem-request scan.
     */
    private static long hang_thread_start_delay=15000;
    private static long hang_thread_interval=30000;
    /**
     * Defaults in milliseconds of alive time before a request's CPU ratio is examined; the static
     * initializer replaces them with configured values.
     */
    private static int cpu_hogging_threshold_web=30000;
    private static int cpu_hogging_threshold_schedules=60000;
    private static MetricHolder holder=null;
    // Issue ids for high CPU, hanged thread and long running request
    static Set<Integer> incompleteReqIssues = new HashSet<Integer>(Arrays.asList(11, 12, 13));
    private static Logger logger = Logger.getLogger(RequestHolder.class.getName());
    static {
        // Any failure here is only logged, so the timer may never start and holder may stay null.
        try {
            JVMetrics.init();
            holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
            // A daemon timer, so this thread never keeps the JVM alive on its own.
            Timer hangThreadIdentifier = new Timer("Hang-Thread-Identifier", true);
            // A configured value of zero means unset, so the default is kept.
            cpu_hogging_threshold_web = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB)==0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB);
            cpu_hogging_threshold_schedules=Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES)==0 ? cpu_hogging_threshold_schedules :Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES);
            hangThreadIdentifier.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Catching Throwable keeps the timer alive, since an exception escaping a
                    // TimerTask cancels the whole java.util.Timer.
                    try {
                        sendProblematicRequestsToServer();
                        holder.sendMetricQueueFullStats();
                        TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
                    } catch(Throwable exc) {
                        logger.log(Level.INFO, "Exception while sending hanged request to server", exc);
                    }
                }
                
            }, hang_thread_start_delay, hang_thread_interval);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in RequestHolder initializing ", t);
        }
    }


    public static void addStartedRequest (Request req) {
        startedRequest.put(req,"");
    }

    /**
     * Also drops the request from the TE and thread-data handlers, which keep their own
     * per-request state.
     */
    public static void removeRequest (Request req) {
        startedRequest.remove(req);
        TEHandler.removeRequest(req);
        ThreadDataHandler.removeRequest(req);
    }

    /**
     * Writes one line per tracked request, using getAsBuilder, while holding an exclusive lock on
     * the file; iteration over the concurrent map is weakly consistent, so requests added or
     * removed meanwhile may or may not appear.
     */
    public static void writeDataToFile(String fileName) throws Exception{
        FileOutputStream out = null;
        FileLock fileLock = null;
        FileChannel fc = null;
        try{
            File file = new File(fileName);
            // createNewFile does nothing if the file exists; opening the FileOutputStream then
            // truncates it, so each call replaces the previous contents.
            file.createNewFile();
            file.setReadable(true, false);
            file.setWritable(true, false);
            out = new FileOutputStream(fileName);
            fc = out.getChannel();
            fileLock = fc.lock();
            Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Request, String> entry = iterator.next();
                Request req = entry.getKey();
                StringBuilder builder = req.getAsBuilder();
                builder.append("\n");
                out.write(builder.toString().getBytes());
            }
            fileLock.release();
        } finally{
            if (fileLock != null) {
                fileLock.release();
            }
            if (fc != null) {
                fc.close();
            }
            if(out != null) {
                out.close();
            }
        }
    }

    public static void addCompletedRequest (Request req) throws Exception {
        // Dev view counts only when ENABLE_DEVVIEW is exactly 1 and the request itself is
        // eligible.
        boolean sendToDev = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_DEVVIEW)==1 ? req.getIsRequestEligibleToSend() : false;
        boolean sendToIssueDev = req.getIssueVsValue().size() > 0;
        boolean isSampled = req.isSampled();
        // Removed unconditionally, so the request stops being tracked even when nothing is sent.
        String value = startedRequest.remove(req);
        // markAsSent comes first in the chain, so it runs on every completion before the other
        // conditions are tested.
        if( req.markAsSent() && (sendToDev || sendToIssueDev) &&  value != null && req.canBeInstrumented){
            RequestPayLoad payLoad = new RequestPayLoad();
            // Example: a sampled request with issues gets issue details plus the full request
            // object; an unsampled one with issues and dev view off gets issue details plus its
            // map form only.
            if(sendToIssueDev) {
                payLoad.setIssueDetails(req.getIssueVsValue());
                if(!isSampled) {
                    payLoad.setReqMap(req.asMap());
                }
            }
            if(sendToDev || isSampled){
                payLoad.setRequest(req);
            }
            payLoad.setisSampled(isSampled);
            holder.addMetrics(payLoad);
        }
    }
    /**
     * Called on each timer tick. The CPU check runs before the hang check, and a true result skips
     * isHanged through short-circuiting, so the hang snapshot is not refreshed on that tick. The
     * long-running check runs only when the first branch is not taken.
     */
    private static void sendProblematicRequestsToServer() {
        Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Request, String> entry = iterator.next();
            Request req = entry.getKey();
            if ((isCPUHoggingRequest(req) || isHanged(req)) && req.markAsSent()) {
                computeAndSendRequestPayLoad(req, true);
            } else if ((isLongRunningReq(req) && req.markAsSent())) {
                computeAndSendRequestPayLoad(req, false);
            }
       }
    }
    /**
     * Reports a request that is still running. The end time is set to now, a stack trace of the
     * live thread is attached only for CPU or hang cases, and the payload is always marked
     * sampled.
     */
    private static void computeAndSendRequestPayLoad(Request req, boolean collectTrace) {
        if(collectTrace) {
            String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
            req.setExceptionTrace(trace);
            req.setErrMsg("");
        }
        req.computeCpuTimeAndMemoryAllocated();
        req.setEndTime(System.currentTimeMillis());
        RequestPayLoad requestPayLoad = new RequestPayLoad(req, null,req.getIssueVsValue());
        requestPayLoad.setisSampled(true);
        holder.addMetrics(requestPayLoad);
    }
    private static boolean isHanged(Request req) {
        // Only requests whose duration is still zero are examined.
        if(req.getDuration()==0) {
            // Null when the thread is no longer alive, in which case the request cannot be judged
            // hanged.
            ThreadInfo threadInfo = mxBean.getThreadInfo(req.getThreadID());
            if(threadInfo == null) {
                return false;
            }
            long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
            long blockedCount = threadInfo.getBlockedCount();
            long waitedCount = threadInfo.getWaitedCount();
            // A tick counts as "same state" only when CPU time, blocked count and waited count all
            // match the last snapshot; any change resets the counter and stores a new snapshot.
            if(req.oldCpuTime == currentCpuTime && req.oldThreadBlockedCount == blockedCount && req.oldWaitedCount==waitedCount){
                req.noOfSameStateSeen++;
                // With the 30 s period, five unchanged ticks after a baseline means about 150 s
                // with no CPU, block or wait activity.
                if(req.noOfSameStateSeen >= 5){
                    req.setISFailed(Request.HANGED_STATUS);
                    ThreadDataHandler.addThreadInfo(req);
                    req.addIssue(new Issue(req.getCallConf().getCallId(), (short) 12),new PayLoadValue(0l, true));
                    return true;
                } 
            } else {
                req.oldCpuTime = currentCpuTime;
                req.oldThreadBlockedCount = blockedCount;
                req.oldWaitedCount = waitedCount;
                req.noOfSameStateSeen = 0;
            }
            // Schedule requests with a custom string are reported to TEHandler with their elapsed
            // milliseconds on every tick that does not declare them hanged.
            if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal() && req.getCustomString() != null){
                TEHandler.addToLongRunningJobs(req, System.currentTimeMillis() - req.getStartTime());
            }
        }
        return false;
    }
    
    /**
     * Example: a web request alive for 40000 ms past a 30000 ms threshold that has used 35000 ms
     * of CPU gives 87 percent, which reaches 80 and marks it high-CPU.
     */
    private static boolean isCPUHoggingRequest(Request req) {
        long threshold = 0L;
        if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal()){
            threshold = cpu_hogging_threshold_schedules; 
        } else {
            threshold = cpu_hogging_threshold_web; 
        }
        logger.log(Level.FINE, "Threshold for request is {0}", threshold);
        long currentTime = System.currentTimeMillis();       
        long requestCurrentAliveTime = currentTime - req.getStartTime();
        logger.log(Level.FINE,"request alive time "+requestCurrentAliveTime);
        if(requestCurrentAliveTime <= threshold){
            return false;
        }
        // Thread CPU time comes in nanoseconds; it is converted to milliseconds and the CPU time
        // recorded at request start is subtracted.
        long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID()))-req.getInitialCpuTime();
        if( currentCpuTime == 0 || requestCurrentAliveTime == 0) {
            return false;
        }
        // Multiplying by 100 before dividing keeps the integer percentage from collapsing to zero.
        int percentageOfTimeTaken = (int)(currentCpuTime  * 100 / requestCurrentAliveTime);
        logger.log(Level.FINE,"percentage of time taken "+percentageOfTimeTaken);
        if(percentageOfTimeTaken >= 80 ) {
            req.setISFailed(Request.HIGH_CPU_STATUS);
            req.addIssue(new Issue(req.getCallConf().getCallId(), (short) 11),new PayLoadValue(currentCpuTime, true));
            return true;
        }
        return false;
    }
    private static boolean isLongRunningReq(Request req) {
        // Defaults are 300000 ms for web requests and 1800000 ms for every other type. The
        // call-summary threshold is applied first, then the per-URL custom threshold, so the later
        // one wins. Example: a web request alive for 310000 ms is flagged.
        Long threshold = req.getRequestType() == Request.requestType.WEB_REQUEST.ordinal() ? 300000L : 1800000L;
        long currentTime = System.currentTimeMillis();
        threshold = Configuration.getCallSummIssueThreshold(req.getRequestType(), req.getCallConf().getCallId(), 13 , threshold);
        threshold = Configuration.getCustomThreshold(req.getRequestType(), req.getCallConf().getCallId(), req.getURL(), 13 , threshold);  
        long reqAliveTime = currentTime - req.getStartTime();
        if(reqAliveTime >= threshold){
            req.addIssue(new Issue(req.getCallConf().getCallId(), (short) 13),new PayLoadValue(reqAliveTime, true));
            return true;
        }
        return false;
    }
    public static MetricHolder getMetricHolder() {
        return holder;
    }
}
