/*
 * Tracks one Request per thread from start to finish and turns each finished request into
 * histogram samples. initialize works out the host address and the optional request-chain
 * identity, then sets up the histogram dispatchers and the IO, TS and GC helpers. The
 * init-complete flag is set only after every one of those steps returns normally.
 * startInstrumentation binds a new Request to the calling thread and records a thread-contention
 * baseline. finishInstrumentation, on the same thread, turns that baseline into deltas, publishes
 * the request and clears the binding. Log and configuration consumers are plugged in through
 * static setters.
 */
package com.zoho.instrument;

import com.zoho.instrument.transport.HandShake;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstrumentManager {
    /**
     * Holds one Request per thread; a pooled thread keeps its value until it is replaced or
     * cleared, which is why both start and finish reset it.
     */
    private static ThreadLocal<Request> threadLocal = new ThreadLocal<>();

    private static Logger logger = Logger.getLogger(InstrumentManager.class.getName());

    private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();

    public static final String REQ_CHAIN = "req-mi-chain";
    public static final String DELIMITER = "$";
    public static String ip;
    public static String localPort;

    /**
     * Holds "ip:port", with the port taken from the client port system property; set only when
     * request chaining is enabled, otherwise null.
     */
    private static String localIpPort;
    /**
     * Same port as localIpPort, but with the address turned into an integer by
     * InstrumentUtil.getIpAsInteger, giving "<integer>:<port>".
     */
    public static String encryptedIpPort;

    /**
     * True only after the request-chain branch of initialize has run.
     */
    static  boolean instrumentRequestEnabled = false;

    private static HistogramDispatcher dispatcher;
    private static HistogramDispatcher urlRespAndCpuDispatcher;
    private static HistogramDispatcher bandwidthHistogramDispatcher;
    private static HistogramDispatcher remoteCallHistogramDispatcher;
    private static boolean enableDevDiff = false;

    private static boolean instrumentationInitComplete = false;

    private static Consumer<Object> logsConsumer = null;
    private static ConfConsumer confConsumer = null;


    /**
     * Request chaining needs both the client port property and the boolean request-chain property;
     * without them, histograms and handlers are still initialized. Any exception skips every
     * remaining step, including the completion flag, and is only logged.
     */
    static void initialize(){
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
            String port = System.getProperty("com.zoho.instrument.client.port");
            if (ip != null && port != null ){
                if(Boolean.getBoolean("com.zoho.instrument.req.chain")) {
                    localIpPort = ip + ":" + port;
                    localPort = port;
                    int ipNum = InstrumentUtil.getIpAsInteger(ip);
                    encryptedIpPort = ipNum + ":" + port;

                    // The server metrics dispatcher runs only in request-chaining mode.
                    new ServerMetricsDispatcher().start();
                    instrumentRequestEnabled = true;
                }
            }
            initializeHistogram();
            IOAnalyticsHandler.initialize();
            TSHandler.initialize();
            GCListener.initialize();
            instrumentationInitComplete = true;
        }catch(Exception excp){
            logger.log(Level.SEVERE,"Exception while initializing InstrumentManager ",excp);
        }
    }

    public static boolean isInitComplete(){
        return instrumentationInitComplete;
    }

    public static void initializeHistogram() {

        dispatcher = HistogramDispatcher.getInstance(60000L, 100L,false);
        // Any configured value of zero or above enables the extra dispatchers; only a negative
        // value disables them.
        enableDevDiff = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_DEV_DIFF) >= 0;
        if (enableDevDiff) {
            // These three differ from the main dispatcher in their second argument and pass true
            // as the third; finishInstrumentation sends CPU and response time to the first, byte
            // counts to the second and remote-call counts to the third.
            urlRespAndCpuDispatcher = HistogramDispatcher.getInstance(60000L, 100L, true);
            bandwidthHistogramDispatcher = HistogramDispatcher.getInstance(60000L, 1000L, true);
            remoteCallHistogramDispatcher = HistogramDispatcher.getInstance(60000L, 10L, true);
        }
    }

    public static HistogramDispatcher getHistDispatcher(){
        return dispatcher;
    }

    public static void startInstrumentation(){
        try {
            Request req = new Request();

            // A request left on this thread by a start without a finish is freed and removed from
            // RequestHolder before the new one replaces it.
            Request oldReq = getCurrentRequest();
            if(oldReq != null){
                deleteRequest(oldReq);
            }

            req.start();
            threadLocal.set(req);

            // The thread ID must be set before startCPUProfile, which looks up ThreadInfo by it.
            req.setThreadID(Thread.currentThread().getId());
            startCPUProfile(req);
            RequestHolder.addStartedRequest(req);
        }catch (Exception excp){
            logger.log(Level.INFO,"Exception while starting instrument",excp);
        }
    }

    /**
     * Unlike startInstrumentation, this clears the thread's binding first; deleteRequest tolerates
     * a null request.
     */
    public static void startInstrumentationAfresh(){
        try {
            deleteRequest(getCurrentRequest());
            threadLocal.set(null);
            startInstrumentation();
        } catch (Exception e){
            logger.log(Level.INFO,"Exception while starting instrument afresh",e);
        }
    }

    private static void deleteRequest(Request req){
        if(req != null){
            req.freeMemorySlot();
            RequestHolder.removeRequest(req);
        }
    }

    /**
     * A call made on a thread with no started request is dropped.
     */
    static void addCallToCurrentRequest(Call call){
        Request req = threadLocal.get();
        if(req != null){
            req.addCall(call);
        }
    }

    public static Request getCurrentRequest(){
        return threadLocal.get();
    }

    public static void finishInstrumentation(){
        try {
            Request req = threadLocal.get();
            if(req == null){
                return;
            }
            // Turns the baseline counts into deltas before the request is completed and published.
            completeCpuProfile(req);
            req.complete();

            // The main dispatcher always gets the request duration; the dev-diff histograms below
            // are sent only when initializeHistogram enabled them.
            Request.sendHistogram(dispatcher, "Jvm-Parameters", "URL", "Response", req.getDuration(), req);

            if (enableDevDiff) {
                String moduleName = "DevURLDiff";
                // The entity is the request type rendered as a string.
                String entity = req.getRequestType() + "";
                Request.sendHistogram(urlRespAndCpuDispatcher, moduleName, entity, "CPU Time", req.getCpuTime(), req);
                Request.sendHistogram(urlRespAndCpuDispatcher, moduleName, entity, "Response Time", req.getDuration(), req);
                Request.sendHistogram(bandwidthHistogramDispatcher, moduleName, entity, "Received Bytes", req.getBytesIn(), req);
                Request.sendHistogram(bandwidthHistogramDispatcher, moduleName, entity, "Transmitted Bytes", req.getBytesOut(), req);
                Request.sendHistogram(remoteCallHistogramDispatcher, moduleName, entity, "No. of RemoteCalls", req.getNoOfRemoteCalls(), req);

            }

            // Registered as completed before listeners are notified, so listeners see it in
            // RequestHolder.
            RequestHolder.addCompletedRequest(req);//completed request

            RequestSubscriber.notifyListeners(req);
        }catch (Exception exc){
            logger.log(Level.INFO,"Exception while completing Instrument", exc);
        }finally{
            // Cleared even when a histogram send or a listener throws, so the next request on this
            // thread starts clean.
            threadLocal.set(null);
        }
    }

    /**
     * Affects only the request bound to the calling thread, and does nothing when there is none.
     */
    public static void holdInstrumentedQueries(boolean holdQueries) {
        try {
            Request req = threadLocal.get();
            if(req == null){
                return;
            }
            req.setHoldQueries(holdQueries);
        }catch (Exception exc){
            logger.log(Level.INFO,"Exception while setting hold instrumented queries", exc);
        }
    }

    public static String getLocalIpPort(){
        return localIpPort;
    }

    public static String getEncryptedIpPort(){
        return encryptedIpPort;
    }

    /**
     * Stores the thread's current waited and blocked counts as a baseline; skipped entirely while
     * CPU monitoring is disabled.
     */
    private static void startCPUProfile(Request req) {
        if (!Request.cpu_monitoring_disabled) {
            ThreadInfo info = tBean.getThreadInfo(Long.valueOf(req.getThreadID()));
            req.setWaitedCount(info.getWaitedCount());
            req.setBlockedCount(info.getBlockedCount());
        }
    }

    /**
     * Replaces each baseline with the difference, e.g. a waited count of 5 at start and 12 now
     * stores 7; this relies on startCPUProfile having stored the baseline for the same thread ID.
     */
    private static void completeCpuProfile(Request req) {
        if (!Request.cpu_monitoring_disabled) {
            ThreadInfo info = tBean.getThreadInfo(Long.valueOf(req.getThreadID()));
            req.setWaitedCount(info.getWaitedCount() - Long.valueOf(req.getWaitedCount()));
            req.setBlockedCount(info.getBlockedCount() - Long.valueOf(req.getBlockedCount()));
        }
    }

    public static String getPort(){
        return localPort;
    }

    /**
     * The first consumer set wins and later calls are ignored; passing null leaves the field
     * unset.
     */
    private static void setLogsConsumer(Consumer<Object> consumer){
        if (logsConsumer == null) {
            logsConsumer = consumer;
            logger.info("setting logsConsumer :" + logsConsumer);
        }
    }

    /**
     * Parameters are dropped while no logs consumer is set.
     */
    static void sendLogParams(Object [] arr){
        if (logsConsumer != null) {
            logsConsumer.accept(arr);
        }
    }

    /**
     * A null consumer keeps the previous one but is still logged; a non-null one is also handed to
     * HandShake so both use the same object.
     */
    public static void setConfConsumer(ConfConsumer consumer){
        if(consumer!=null){
            confConsumer = consumer;
            HandShake.setConfConsumer(consumer);
        }
        logger.info("setting confConsumer:obj"+consumer+" confConsumer:"+confConsumer);
    }

    /**
     * Does nothing until setConfConsumer has been given a non-null consumer.
     */
    public static void fillInSASIDForCurrentReq(){
        if (confConsumer != null){
            confConsumer.setSASID();
        }
    }

}
