/*
 * Subscribes to the JVM's garbage-collection notifications and turns each collection into metrics,
 * plus an event when collection time gets too long. initialize creates one GarbageCollector record
 * per collector bean, then attaches one listener per bean. Each notification updates that
 * collector's running total and adds this collection's share to a per-minute GCRunTimeInfo bucket
 * held in a static field. It also records the memory freed in each pool as a time-series average,
 * and raises a LONG_RUNNING_GC event when the bucket's total for that collector passes the
 * threshold. The record map is filled before the listeners are attached, so lookups inside the
 * callback can find their record.
 */
package com.zoho.instrument;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
* This class is used to add GC listener to collect the gc metrics.  
*/
public class GCListener {
    private static Logger logger                = Logger.getLogger(GCListener.class.getName());

    /**
     * Threshold in milliseconds for a collector's per-minute total. A configured 0 counts as unset
     * and falls back to 30000, which is 30 seconds.
     */
    private static long   gcDurationThreshold   = Configuration.getFromConstantMap(Configuration.Constants.GC_DURATION_THRESHOLD)==0 ? 30000l : Configuration.getFromConstantMap(Configuration.Constants.GC_DURATION_THRESHOLD);

    /**
     * The current one-minute bucket. It is shared by every listener and is replaced, not cleared,
     * when it ages out.
     */
    private static GCRunTimeInfo gcInfo;

    /**
     * Keyed by bean name, so the callback can find the record that holds the previous cumulative
     * collection time.
     */
    private static Map<String, JVMetrics.GarbageCollector> gcNameVsCollector = new HashMap<>();
    
    public static void initialize() {
        // A value of 1 turns the listener off completely: no beans are read and nothing is
        // registered.
        if (Configuration.getFromConstantMap(Configuration.Constants.DISABLE_GCLISTENER) == 1) {
            return;
        }
        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
        for(GarbageCollectorMXBean bean: gcbeans) {
            gcNameVsCollector.put(bean.getName(),new JVMetrics.GarbageCollector(bean));
        }
        addNotificationForGC(gcbeans);
        logger.info("MIGCListener is initialized");
    }

    private static void addNotificationForGC(List<GarbageCollectorMXBean> gcbeans) {
        for (GarbageCollectorMXBean gcbean : gcbeans) {
            // The bean is cast so a listener can be attached to it. The bean itself is passed as
            // the handback, which the callback reads back.
            NotificationEmitter emitter = (NotificationEmitter) gcbean;
            NotificationListener listener = new NotificationListener() {
                @Override
                public void handleNotification(Notification notification, Object handback) {
                    if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                        try {
                            GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
                            String gcName = info.getGcName();
                            GarbageCollectorMXBean gcBean = (GarbageCollectorMXBean) handback;
                            JVMetrics.GarbageCollector gCollector = gcNameVsCollector.get(gcBean.getName());
                            // getCollectionTime is cumulative since the JVM started, so this
                            // collection's time is the new total minus the total stored last time.
                            // For example, totals of 1200 and then 1350 ms give 150 ms.
                            Long totalGCDuration = gcBean.getCollectionTime();
                            Long currentGCDuration = totalGCDuration - gCollector.lastGCCollectionTime;
                            gCollector.lastGCCollectionTime = totalGCDuration;
                            Long currentTime = System.currentTimeMillis();
                            // A new bucket starts on the first notification, or when the current
                            // bucket's time is more than 60 seconds in the past. On the very first
                            // notification the computed difference is replaced by 0.
                            if(gcInfo == null || gcInfo.getTime() < (currentTime - (60 * 1000))){
                                if(gcInfo == null){
                                    currentGCDuration = 0l;
                                }
                                gcInfo = new GCRunTimeInfo(DateUtil.getRoundOffMinute(currentTime));
                            }
                            gcInfo.addGCTime(gcName, currentGCDuration);
                            // GcInfo end times count milliseconds from JVM start, so adding the
                            // runtime start time gives a wall-clock timestamp for the metric.
                            Long endTime = ManagementFactory.getRuntimeMXBean().getStartTime()+info.getGcInfo().getEndTime();
                            Map<String,MemoryUsage> membefore = info.getGcInfo().getMemoryUsageBeforeGc();
                            Map<String, MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();
                            Map<String, Long> memDiff = new HashMap<String, Long>();
                            // Computes, for each pool, memory used after the collection minus
                            // memory used before it; a negative result means the collection freed
                            // memory in that pool.
                            for (Map.Entry<String, MemoryUsage> entry : mem.entrySet()) {
                                String name = entry.getKey();
                                MemoryUsage memdetail = entry.getValue();
                                long memUsed = memdetail.getUsed();
                                MemoryUsage before = membefore.get(name);
                                memDiff.put(name, memUsed - before.getUsed());
                            }
                            for (String memPool : memDiff.keySet()) {
                                Long diff = memDiff.get(memPool);
                                // Only pools that shrank are recorded, with the freed amount made
                                // positive. For example, 800 MB before and 300 MB after records
                                // 500 MB. Pools that grew or stayed the same are skipped.
                                if(diff < 0){
                                    TimeSeries.avg(new ParamVO("Jvm-Parameters",memPool,"jvm","jvmgc",endTime,Math.abs(diff)),MetricHolder.MetricHolderType.PACKETLOSS);
                                }
                            }
                            // Compares the collector's accumulated total for the current bucket,
                            // not this single collection. Several collections within one minute
                            // can therefore pass the threshold together, for example 12 s + 10 s +
                            // 9 s = 31 s, which exceeds 30 s.
                            Long gcDuration = gcInfo.getDuration(gcName);
                            if(gcDuration > gcDurationThreshold){
                                Event event =  Event.getEvent("LONG_RUNNING_GC",gcName + " Garbage Collection time is "+gcDuration/1000+" sec."+"Threshold time :"+ gcDurationThreshold/1000 +" sec", gcName, "JVM_GC");
                                event.setMemMapNeeded(true);
                                EventHandler.add(event);
                            }
                        }catch(Exception e){
                            logger.log(Level.SEVERE,"Exception while writing memmap for event",e);
                        }
                        
                    }
                }
            };
            emitter.addNotificationListener(listener, null, gcbean);
        }
    }

    /**
     * One minute's bucket: its start time plus the summed collection durations for each collector
     * name.
     */
    public static class GCRunTimeInfo{
        long time;
        Map<String,Long> gcNameVsTime = new HashMap<String, Long>();
        
        GCRunTimeInfo(long time){
            this.time = time;
        }
        
        /**
         * Adds to the running sum, starting from 0 for a collector not yet seen in this bucket.
         */
        public void addGCTime(String gcName,long duration){
            long gcTime = gcNameVsTime.getOrDefault(gcName, 0l)+duration;
            gcNameVsTime.put(gcName, gcTime);
        }
        
        public long getTime(){
            return time;
        }
        
        /**
         * The listener calls this right after addGCTime for the same name.
         */
        public long getDuration(String gcName){
            return gcNameVsTime.get(gcName);
        }
    }
}
