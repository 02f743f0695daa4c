/*
 * Buffers metric objects per MetricHolderType in a bounded queue and forwards them to a
 * StatsClient from a dedicated daemon timer thread. Each constructor registers its instance in a
 * static map by type, so getHolder returns the holder built most recently for that type. Producers
 * call addMetrics, which never blocks and counts any drops. sendMetricQueueFullStats publishes
 * that count and resets it.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricHolder {

    public static enum MetricHolderType {
        REQUEST,LINE, HISTOGRAM, FEATURE_TRACKER, QUERY, PACKETLOSS, SERVERMETRICS, PAYLOAD, MICSE_EVENT;
    }


    /**
     * Configured capacity; the constructor turns 0 (unset) into 1000.
     */
    private int queue_size = Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE);

    private BlockingQueue<Object> completedRequest;

    private static long start_delay = 5000;
    private static long interval = 100;

    private static Map<MetricHolderType,MetricHolder> holderMap = new HashMap<MetricHolderType, MetricHolder>();

    private static Logger logger = Logger.getLogger(MetricHolder.class.getName());

    /**
     * Drops since the last sendMetricQueueFullStats call; it is atomic because many producer
     * threads can hit it.
     */
    private AtomicLong currentQueueFull = new AtomicLong();
    private StatsClient client;
    private MetricHolderType holderType;
    /**
     * Time of the last queue-full log line.
     */
    private long lastIntimidatedTime = 0;

    public MetricHolder(MetricHolderType type){
        completedRequest = new LinkedBlockingQueue<Object>(queue_size==0 ? 1000 :queue_size);
        this.holderType = type;
        // A second holder of the same type replaces the first in the map, and both keep their own
        // sender threads.
        holderMap.put(type, this);
        startMetricSenderThread(type);
    }

    public MetricHolder(MetricHolderType type, int size){
        completedRequest = new LinkedBlockingQueue<Object>(size==0 ? 1000 :size);
        this.holderType = type;
        holderMap.put(type, this);
        startMetricSenderThread(type);
    }

    public static MetricHolder getHolder(MetricHolderType type){
        return holderMap.get(type);
    }

    private void startMetricSenderThread(MetricHolderType type){
        Timer timer = new Timer("metric-sender-"+type.name(), true);

        // The first run never returns because sendCompletedReqToServer loops forever, so the timer
        // thread becomes the queue's single consumer and the 100 ms period has no further effect.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                sendCompletedReqToServer();
            }
        }, start_delay,interval);
    }

    /**
     * Adds request metrics to the queue
     */
    public void addMetrics(Object metrics){

        // offer returns false at once when the queue is full, so producers are never held up and
        // the metric is discarded.
        boolean isadded = completedRequest.offer(metrics);
        if(!isadded){//request dropped
            currentQueueFull.incrementAndGet();
            // Drops in the PACKETLOSS holder are only counted, not reported as packet loss.
            if(holderType!= MetricHolder.MetricHolderType.PACKETLOSS) {
                PacketLossIdentifier.sendPacketLoss(holderType);
            }
            // Logs at most one queue-full message per 60 s per holder.
            if((System.currentTimeMillis()-lastIntimidatedTime)>60000)
            {
                logger.log(Level.INFO, "Instrumentation Queue is full. size :"+Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE)+". So discarding monitoring of the request");
                lastIntimidatedTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Thread job to take the metrics from queue and trigger marshalling and sending to server
     */
    private void sendCompletedReqToServer(){
        while(true){
            try{
                // take blocks until an item arrives; any exception is logged and the loop
                // continues.
                Object metricObject = completedRequest.take();
                marshallAndSend(metricObject);
            }catch(Throwable exc){
                logger.log(Level.INFO, "Exception while taking metrics from queue", exc);
            }
        }
    }

    private void marshallAndSend(Object metrics){
        try{
            StatsClient client =  getClient();
            // With no client yet, the item is discarded, and getClient tries again on the next
            // item.
            if(client == null){
                return;
            }
            client.sendDataToServer(metrics);
        }catch(Throwable exc){
            logger.log(Level.INFO, "Exception while sending request metrics to server", exc);
        }

    }

    private StatsClient getClient(){
        if(client==null){
           client = MonitoringClient.getClient(this.holderType);
        }
        return client;
    }


    void sendMetricQueueFullStats() throws Exception{
        // getAndSet(0) reads and clears the count in one step, so drops during this call are
        // counted next time; for example, 42 drops in the REQUEST holder publish 42 under
        // "MI_Queue_Full_REQUEST".
        long currentQueueFullCount = currentQueueFull.getAndSet(0);
        TimeSeriesDispatcher.add("MI_Queue_Full_"+holderType.name(), System.currentTimeMillis(), currentQueueFullCount, StatsVO.AggregationPolicy.SUM, Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
    }
}
