/*
 * Samples JVM health and feeds each reading into the time-series store as a summed
 * "Jvm-Parameters" value. init must run first. It picks up the Unix OS bean where one exists,
 * fills the pool-name table used for low-space alerts, starts the JMX collector and schedules
 * dumpMetrics on a daemon timer. Counter-style readings (GC count and time, compilation time)
 * become per-interval deltas by keeping the previous total in static state, so dumpMetrics expects
 * a single calling thread. Tracked memory pools that run short of free space also raise an event.
 */
package com.zoho.instrument;

import com.sun.management.UnixOperatingSystemMXBean;
import com.zoho.instrument.event.Event;
import com.zoho.instrument.jmx.JMXCollector;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * class to collect all the metrics from JVM (GC, heap...)periodically
 */
public class JVMetrics {

    /**
     * Prefix that constructFrameworkParameter joins with an underscore, giving names such as
     * "com.zoho.sas_Open_FD".
     */
    private static String framework_identifier = "com.zoho.sas";

    private static Logger logger = Logger.getLogger(JVMetrics.class.getName());
    /**
     * Keyed by collector name, this holds each collector's previous totals so every run reports
     * only what happened since the last run.
     */
    private static Map<String,GarbageCollector> nameVsColl = new HashMap<String,GarbageCollector>();
    private static CompilationMXBean compBean = ManagementFactory.getCompilationMXBean();

    /**
     * Read once at class load from the system property
     * "com.zoho.instrument.JVMetrics.disableHeapMon"; when it is true, dumpHeapSpaceMetrics
     * returns at once and no pool metrics or low-space events are produced.
     */
    private static boolean heap_mem_monitoring_disabled =  Boolean.getBoolean(JVMetrics.class.getName() + ".disableHeapMon");

    /**
     * Stays null when the platform OS bean is not the Unix variant, and then dumpFDMetrics reports
     * nothing.
     */
    private static UnixOperatingSystemMXBean uosBean = null;

    private static long gcDurationThreshold = Configuration.getFromConstantMap(Configuration.Constants.GC_DURATION_THRESHOLD)==0
            ? 30000
            : Configuration.getFromConstantMap(Configuration.Constants.GC_DURATION_THRESHOLD);

    /**
     * Free-space percentage below which a tracked pool raises an event; a configured 0 is treated
     * as unset and falls back to 5.
     */
    private static long memoryPoolThreshold = Configuration.getFromConstantMap(Configuration.Constants.MEM_POOL_FREE_PERCENTAGE_THRESHOLD)==0
            ? 5
            : Configuration.getFromConstantMap(Configuration.Constants.MEM_POOL_FREE_PERCENTAGE_THRESHOLD);

    private static Map<String,String> memoryPool = new HashMap<String,String>();
    /**
     * Previous total JIT time. Because it starts at 0, the first reported value is the whole
     * compilation time since JVM start.
     */
    private static long oldCompilationTime = 0;
    /**
     * Daemon timer, so it does not keep the JVM alive at shutdown.
     */
    private static Timer jvmMetrics = new Timer("JVMMetrics", true);

    static void init() throws Exception {

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

        if(osBean instanceof UnixOperatingSystemMXBean){
            uosBean = (UnixOperatingSystemMXBean)osBean;
        }

        // Only pools listed here can raise low-space events, and the value becomes part of the
        // event name, so all the code-cache pool names share one event,
        // JVM_FREE_CODE_CACHE_TOO_LOW.
        memoryPool.put("Metaspace","METASPACE");
        memoryPool.put("Compressed Class Space","COMPRESSED_CLASS_SPACE");
        memoryPool.put("Code Cache","CODE_CACHE");
        memoryPool.put("CodeHeap 'profiled nmethods'","CODE_CACHE");
        memoryPool.put("CodeHeap 'non-nmethods'","CODE_CACHE");
        memoryPool.put("CodeHeap 'non-profiled nmethods'","CODE_CACHE");

        // initializing jmx collector scheduler
        JMXCollector.initialize();

        // scheduling for every 1 minute
        jvmMetrics.schedule(new TimerTask() {
            // First run comes 15 s after init, then every 60 s.
            @Override
            public void run() {
                // Throwable is caught so one failing run cannot kill the java.util.Timer thread,
                // which would otherwise stop all later runs.
                try {
                    dumpMetrics();
                } catch (Throwable exc) {
                    logger.log(Level.INFO, "Exception while jvm metrics", exc);
                }
            }
        }, 15000, 60000);
    }

    /**
     * To dump all the jvm metrics
     */
    public static void dumpMetrics() throws Exception {
        // A throw in any step skips the remaining steps for this run, including JMX collection,
        // until the next tick.
        dumpGCMetrics();
        dumpHeapSpaceMetrics();
        dumpCompilationTimeMetrics();
        dumpFreeMemoryPercentage();
        dumpFDMetrics();
        dumpDirectAndMappedMemoryAlloc();
        addReqConfStats();

        // Collect the jmx metrics as well
        JMXCollector.collectData();
    }

    /**
     * To add the request configuration stats
     */
    private static void addReqConfStats() {
        Configuration.addReqStats();
    }

    /**
     * Dumping the memory used by the JVM's buffer pools (such as direct and mapped ByteBuffers)
     */
    private static void dumpDirectAndMappedMemoryAlloc() {
        // Pools holding no buffers are skipped, so a series only appears once a buffer of that
        // kind exists.
        List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        for (BufferPoolMXBean pool : pools) {
            if (pool.getCount() > 0) {
                // Produces names like "Memory Used By direct ByteBuffers"; the value is in bytes,
                // unlike the MB values of heap pools.
                populateTSMetric("Memory Used By " + pool.getName() + " ByteBuffers", pool.getMemoryUsed(), "nonheap", "jvm");
            }
        }
    }

    /**
     * To dump file descriptor metrics
     */
    private static void dumpFDMetrics() {
        if(uosBean!=null){
            // Published as "com.zoho.sas_Open_FD".
            long count = uosBean.getOpenFileDescriptorCount();
            populateTSMetric(constructFrameworkParameter("Open_FD"), count, "instance", "jvm");
        }
    }

    /**
     * To dump number of gc collection count and time details
     */
    private static void dumpGCMetrics() {
        long currentGCTime = 0;
        long totalGCCollectionTime = 0;

        long totalGCCount = 0;
        long currentGCCount = 0;
        List<GarbageCollectorMXBean> garbageCollectorBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean bean : garbageCollectorBeans) {
            GarbageCollector collector = nameVsColl.get(bean.getName());
            // A collector seen for the first time starts from zero totals, so its first report
            // covers its full history.
            if(collector==null){
                collector = new GarbageCollector(bean);
                nameVsColl.put(bean.getName(),collector);
            }
            totalGCCollectionTime=bean.getCollectionTime();
            totalGCCount = bean.getCollectionCount();
            // getCollectionCount returns -1 when the count is undefined; storing 0 instead keeps
            // the saved total at 0.
            totalGCCount = totalGCCount ==-1? 0: totalGCCount;
            // Example: a previous total of 10 and a current total of 14 report 4 collections for
            // this interval.
            currentGCCount = totalGCCount -collector.lastGCCount;
            currentGCTime = totalGCCollectionTime-collector.lastGCCollectionTime;
            populateTSMetric(bean.getName()+"_GC_Count", currentGCCount, "GC_Count", "GC");
            populateTSMetric(bean.getName()+"_GC_Time", currentGCTime, "GC_Time", "GC");
            // Totals are saved after publishing, so the next delta covers only the following
            // interval.
            collector.lastGCCollectionTime=totalGCCollectionTime;
            collector.lastGCCount = totalGCCount;
        }
    }

    /**
     * Class to keep track of garbage GC counters
     */
    static class GarbageCollector {
        String collectorName;
        long lastGCCollectionTime;
        long lastGCCount;
        GarbageCollectorMXBean bean;

        GarbageCollector(GarbageCollectorMXBean bean){
            this.collectorName = bean.getName();
            this.bean = bean;
        }
        public long lastCollectionTime(){
            return this.lastGCCollectionTime;
        }
        public long lastGcCount(){
            return  this.lastGCCount;
        }
        public int hashCode(){
            return collectorName.hashCode();
        }
        public boolean equals(Object collector){
            return this.collectorName.equals(((GarbageCollectorMXBean)collector).getName());
        }
    }

    /**
     * To dump compilation time metrics
     */
    private static void dumpCompilationTimeMetrics() {
        long totalCompilationTime = compBean.getTotalCompilationTime();
        // Delta since the previous run; for example, totals of 5000 and then 5200 ms report 200.
        long actualCompilationTime = totalCompilationTime - oldCompilationTime;
        oldCompilationTime = totalCompilationTime;
        populateTSMetric(constructFrameworkParameter("Compilation_Time"), actualCompilationTime, "instance", "jvm");
    }

    /**
     * To dump free memory percentage metrics
     */
    private static void dumpFreeMemoryPercentage() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();

        // Counts heap not yet committed as free: max 1024 MB, total 512 MB and free 128 MB give
        // (1024-512)+128 = 640 MB.
        long actualFreeMemory = (maxMemory-totalMemory)+freeMemory;
        // Continuing the example, 640/1024 = 62.5%, which Math.round turns into 63.
        long freeMemPercentage = Math.round(((double)actualFreeMemory/maxMemory) * 100);
        populateTSMetric(constructFrameworkParameter("Free_Memory_Percentage"), freeMemPercentage, "instance", "jvm");
    }

    /**
     * To dump across various memory pools in the JVM
     */
    private static void dumpHeapSpaceMetrics() {
        System.getProperty("com.zoho.instrument.HeapMon");
        if(heap_mem_monitoring_disabled){
            return;
        }
        List<MemoryPoolMXBean> memoryBeans = ManagementFactory.getMemoryPoolMXBeans();
        for(MemoryPoolMXBean mxBean : memoryBeans){
            String memoryName = mxBean.getName();
            // Strips apostrophes, so "CodeHeap 'profiled nmethods'" becomes "CodeHeap profiled
            // nmethods" in metric names and events, while the memoryPool lookup still uses the raw
            // name.
            String memParamName = memoryName.replaceAll("'","");
            MemoryUsage memObj = mxBean.getUsage();
            long used = memObj.getUsed();
            long max = memObj.getMax();
            long commited = memObj.getCommitted();
            if(memoryPool.containsKey(memoryName)){

                // Pools whose max is undefined (-1) or 0 are never checked, which also keeps the
                // division below from dividing by zero.
                if (max > 0) {
                    // Uses integer arithmetic. With max 256 MB and used 246 MB, 10*100/256 = 3,
                    // which is under the default 5, so an event is raised.
                    if (((max - used) * 100 / max) < memoryPoolThreshold) {
                        String eventDisplayName = memoryPool.get(memoryName);
                        String eventName = "JVM_FREE_" + eventDisplayName + "_TOO_LOW";
                        // Registers this event name's configuration the first time it is seen,
                        // before the event is created.
                        Configuration.addEventConfigIfAbsent(eventName, 120000, 300000, true);
                        // All sizes in the message are truncated to whole MB; in the example
                        // above, the threshold part is 5% of 256 MB = 12 MB.
                        Event.createEvent(eventName, "Total " + memParamName + ": " + (max / 1024 / 1024) + "MB. Critical free space i.e. " + memoryPoolThreshold + "% (threshold) of total space: " + ((memoryPoolThreshold * max) / 100 / 1024 / 1024) + "MB. Current free space :" + ((max - used) / 1024 / 1024) + "MB.", memParamName, "JVM_GC");
                    }
                }
            }
            // Every pool is published, whether or not it is tracked for events.
            instrumentHeapSpaceMetrics( memParamName,  used,max,commited);
        }
    }

    /**
     * Bytes become whole MB by truncating division, so values under 1 MB, including a max of -1,
     * report 0.
     */
    private static void instrumentHeapSpaceMetrics(String memoryName,long used,long max,long committed){
        populateTSMetric(memoryName, (used/1024/1024), "Used", "jvmheap");
        populateTSMetric(memoryName, (max/1024/1024), "Max", "jvmheap");
        populateTSMetric(memoryName, (committed/1024/1024), "Commited", "jvmheap");
    }

    /**
     * Every JVM reading goes through here under the group "Jvm-Parameters", stamped with the
     * current time, summed via TimeSeries.sum and tagged with the PACKETLOSS holder type.
     */
    private static void populateTSMetric(String param, long value, String category, String entity) {
        ParamVO vo = new ParamVO("Jvm-Parameters", param, entity, category, System.currentTimeMillis(), value);
        TimeSeries.sum(vo, MetricHolder.MetricHolderType.PACKETLOSS);

    }

    /**
     * To construct the parameter with identifier as 'com.zoho.sas_'
     */
    private static String constructFrameworkParameter(String param) {
        return framework_identifier+"_"+param;
    }

    /**
     * To populate the metrics in Framework's sds
     */
    private static void populateMetrics(String paramName, long value) {
        String newParamName = constructFrameworkParameter(paramName);

        TimeSeriesDispatcher.getStatsHolder().add (newParamName,System.currentTimeMillis() , value, StatsVO.AggregationPolicy.NONE.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
    }
}
