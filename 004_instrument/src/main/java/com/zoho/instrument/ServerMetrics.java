/*
 * Collects URL metrics for one time window and serializes them. It implements Delayed, so its
 * delay, set from the window, decides when it expires. Writing emits the window, a table of
 * distinct destinations with short ids, and then each URL's metrics, which refer to destinations
 * by those ids.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

class ServerMetrics implements java.util.concurrent.Delayed,MetricsSerializer{
    /**
     * Shared by the threads recording metrics for this window; addInUrlMap creates entries in it.
     */
    private ConcurrentHashMap<UrlKey,URLMetrics> urlMap = new ConcurrentHashMap<UrlKey, URLMetrics>();
    private long timeWindow;
    private long delay;
    private static Logger logger = Logger.getLogger( ServerMetrics.class.getName() );
    public void setDelayTime(long timeWindow) {
        this.timeWindow = timeWindow;
        long currentTime = DateUtil.getRoundOffMinute(System.currentTimeMillis());
        // Example: for a window of 12:00:00 and a rounded current minute of 12:01:00, the window
        // is older, so expiry is 12:01:05. A window not earlier than the current minute expires 65
        // s after the current minute instead.
        delay = currentTime > this.timeWindow ? this.timeWindow+ 65*1000 : currentTime+65*1000;
    }
    @Override
    public long getDelay(TimeUnit unit) {
        // Turns negative once the expiry time has passed, which is how Delayed signals expiry.
        long diff = delay - System.currentTimeMillis();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }
    @Override
    public int compareTo(Delayed obj) {
        ServerMetrics other = (ServerMetrics) obj;
        // Orders by expiry time, earliest first.
        return (int)(this.delay - other.delay);
    }
    public URLMetrics addInUrlMap(String url,String urlGroupName,String sourceIp,int reqType){
        // A null group name is stored as "", so a null and an empty name share one entry.
        urlGroupName = urlGroupName == null ? "": urlGroupName;
        UrlKey urlKey = new UrlKey(url,urlGroupName,reqType);
        URLMetrics oldUrlMetrics =  urlMap.get(urlKey);
        if(oldUrlMetrics == null)
        {
            URLMetrics newUrlMetrics = new URLMetrics(url,sourceIp);
            // putIfAbsent settles races: when two threads miss the get together, both end up using
            // whichever URLMetrics was stored first.
            oldUrlMetrics = urlMap.putIfAbsent(urlKey, newUrlMetrics);
            oldUrlMetrics = oldUrlMetrics == null ? newUrlMetrics : oldUrlMetrics;
        }
        return oldUrlMetrics;
    }

    public ConcurrentHashMap<UrlKey, URLMetrics> getUrlMap() {
        return urlMap;
    }

    public Long getTimeWindow(){
        return timeWindow;
    }

    @Override
    public void writeObjTypeAndVersion(DataOutputStream dout) throws IOException {
        dout.writeShort(MarshallerV1.SERVERMETRICS);
        dout.writeShort(9);
    }

    @Override
    public void write(DataOutputStream dout) throws IOException {
        // Destinations are deduplicated across all URLs through a HashSet, which relies on
        // Destination's equals and hashCode.
        HashSet<Destination> destSet = new HashSet<Destination>();
        HashMap<Destination,Short> destVsId = new  HashMap<Destination,Short>();
        ConcurrentHashMap<UrlKey, URLMetrics> urlMap = getUrlMap();
        for(UrlKey urlKey : urlMap.keySet())
        {
            destSet.addAll(urlMap.get(urlKey).getDestinations());
        }
        Iterator<Destination> itr = destSet.iterator();
        // Ids run from 0 upward in set iteration order, and destVsId passes the same numbering to
        // each URL record.
        short destId=0;
        dout.writeLong(getTimeWindow());
        // Both the destination count and the URL count are written as shorts.
        dout.writeShort((short)destSet.size());
        while(itr.hasNext()){
            Destination destination = itr.next();
            destVsId.put(destination,destId);
            dout.writeShort(destId);
            destId++;
            dout.writeUTF(destination.getIp());
            dout.writeShort(destination.getCallType());
        }
        short urlCount = (short)urlMap.mappingCount();
        dout.writeShort(urlCount);
        for(ServerMetrics.UrlKey urlKey : urlMap.keySet())
        {
            urlMap.get(urlKey).writeToStream(dout,destVsId,urlKey);
        }              
    }
    /**
     * Map key combining URL, group name and request type; equals compares all three, so one URL
     * under two request types gets two entries.
     */
    static class UrlKey{
        String url;
        String urlGroupName;
        int reqType;
        public UrlKey(String url, String urlGroupName, int reqType) {
            this.url = url;
            this.urlGroupName = urlGroupName;
            this.reqType = reqType;
        }
        public String getUrl() {
            return url;
        }
        public String getUrlGroupName() {
            return urlGroupName;
        }
        public int getReqType() {
            return reqType;
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            result = prime * result
                    + ((urlGroupName == null) ? 0 : urlGroupName.hashCode());
            result = prime + result + reqType;
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            UrlKey other = (UrlKey) obj;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            if (urlGroupName == null) {
                if (other.urlGroupName != null)
                    return false;
            } else if (!urlGroupName.equals(other.urlGroupName))
                return false;
            if(reqType != other.reqType)
                return false;
            return true;
        }

    }
}
