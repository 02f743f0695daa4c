/*
 * Records one distributed file system operation: its path, an operation code from READ to LIST,
 * read and write byte counts, cluster and data-node IPs, and two timings. The byte setters also
 * feed the parent's rx/tx counters. setPath charges the path length against the current request's
 * data-size budget and can replace the path with "-". getDestination joins the cluster and
 * data-node IPs into the destination string. asMap and loadValues use the DFSMarshallerUtil keys
 * in matching pairs.
 */
package com.zoho.instrument.dfs;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class DFSCall extends Call {


    private long readBytes;
    private long writeBytes;
    private String path;
    private int operation;
    private String clusterIp;
    private String dnips;
    private long nnTime;
    private long dnTime;

    /**
     * Values for the operation field. loadValues falls back to 0 when the key is missing, which
     * matches none of them.
     */
    public static final Integer READ = 1;
    public static final Integer WRITE = 2;
    public static final Integer UPDATE = 3;
    public static final Integer DELETE = 4;
    public static final Integer APPEND = 5;
    public static final Integer LIST = 6;

    public DFSCall() {
        setCallType(ObjectMapper.getCodeForClass(DFSCall.class));
    }

    public static DFSCall newInstance(String path, Integer operation) {
        DFSCall call = new DFSCall();
        call.setPath(path);
        call.setOperation(operation);
        return call;
    }

    /**
     * The category is looked up by name. If it is null or has no code, the DFSCall type set by the
     * constructor stays.
     */
    public static DFSCall newInstance(String path, Integer operation, String category) {
        DFSCall call = newInstance(path, operation);
        if(category != null) {
            String callCode = ObjectMapper.getCodeForName(category);
            if(callCode != null) {
                call.setCallType(callCode);
            }
        }
        return call;
    }

    @Override
    public void start() {
        super.start();
    }

    public long getReadBytes() {
        return readBytes;
    }

    /**
     * Also passes the count to setRx, so the parent's received-bytes figure matches readBytes.
     */
    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
        setRx(readBytes);
    }

    public long getWriteBytes() {
        return writeBytes;
    }

    /**
     * Mirrors setReadBytes on the sent side through setTx.
     */
    public void setWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
        setTx(writeBytes);
    }

    public String getPath() {
        return path;
    }

    /**
     * With no current request the path is stored as given and nothing is counted.
     */
    public void setPath(String path) {
        this.path = path;
        Request req = InstrumentManager.getCurrentRequest();
        if (req == null) {
            return;
        }
        // Replace the path with a placeholder once the request's collected data exceeds the limit
        int newSize = (req.currentDataSize + path.length());
        // Example with a limit of 1000: currentDataSize 990 and a 20-character path give 1010,
        // which is over the limit, so the path becomes "-" and the size grows by just 1, to 991. A
        // 5-character path gives 995, which is stored as the new size.
        if (newSize > Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue()) {
            this.path = "-";
            req.currentDataSize++;
        } else {
            req.currentDataSize = newSize;
        }
    }

    public String getClusterIP() {
        return clusterIp;
    }

    public void setClusterIP(String clusterIP) {
        this.clusterIp = clusterIP;
    }

    public String getDataNodeIPs() {
        return dnips;
    }

    public void setDataNodeIPs(String datanodeIPs) {
        this.dnips = datanodeIPs;
    }

    public Integer getOperation() {
        return operation;
    }

    /**
     * The argument is unboxed into an int field, so passing null throws NullPointerException.
     */
    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    public long getNNTime() {
        return nnTime;
    }

    public void setNNTime(long nnTime) {
        this.nnTime = nnTime;
    }

    public long getDNTime() {
        return dnTime;
    }

    /**
     * Returns null when no cluster IP is set, even if data-node IPs exist. Otherwise a cluster
     * "c1" with data nodes "d1" gives "c1$d1", and with no data nodes gives "c1".
     */
    @Override
    protected String getDestination() {
        String destination = getClusterIP();
        if (destination == null) {
            return null;
        }
        String datanodeIP = getDataNodeIPs();
        if (datanodeIP != null) {
            destination = destination + "$" + datanodeIP;
        }
        return destination;
    }

    public void setDNTime(long dnTime) {
        this.dnTime = dnTime;
    }

    @Override
    public String toString() {
        return "Path : " + getPath() + " Operation : " + getOperation() + " Read Bytes : " + getReadBytes() + " Write Bytes : " + getWriteBytes() + " Cluster IP : " + getClusterIP() + " NN Time : " + getNNTime() + " DN Time : " + getDNTime();
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> callAsMap = super.asMap();
        callAsMap.put(DFSMarshallerUtil.READBYTES, getReadBytes());
        callAsMap.put(DFSMarshallerUtil.WRITEBYTES, getWriteBytes());
        callAsMap.put(DFSMarshallerUtil.PATH, getPath());
        callAsMap.put(DFSMarshallerUtil.OPERATION, getOperation());
        callAsMap.put(DFSMarshallerUtil.CLUSTERIP, getClusterIP());
        callAsMap.put(DFSMarshallerUtil.DNIPS, getDataNodeIPs());
        callAsMap.put(DFSMarshallerUtil.NNTIME, getNNTime());
        callAsMap.put(DFSMarshallerUtil.DNTIME, getDNTime());
        return callAsMap;
    }

    /**
     * Beyond the parent's payload only the operation and cluster IP are added. Path, byte counts
     * and timings go only into asMap.
     */
    @Override
    public Map<Object, Object> payLoadAsMap() {
        Map<Object, Object> payLoadAsMap = super.payLoadAsMap();
        payLoadAsMap.put(DFSMarshallerUtil.OPERATION, getOperation());
        payLoadAsMap.put(DFSMarshallerUtil.CLUSTERIP, getClusterIP());
        return payLoadAsMap;
    }


    /**
     * Keys shared by asMap and loadValues. They must stay equal on both sides for a round trip to
     * restore the fields.
     */
    static class DFSMarshallerUtil {

        static final Integer READBYTES = 1;
        static final Integer WRITEBYTES = 2;
        static final Integer PATH = 3;
        static final Integer OPERATION = 4;
        static final Integer CLUSTERIP = 5;
        static final Integer DNIPS = 6;
        static final Integer NNTIME = 7;
        static final Integer DNTIME = 8;
    }

    /**
     * The setters run after super.loadValues. setReadBytes and setWriteBytes therefore rewrite
     * rx/tx, and setPath charges the current request's budget again, so a load on a thread with an
     * active request can turn the path into "-".
     */
    @Override
    public void loadValues(Map values) {
        super.loadValues(values);

        // Byte counts are read as long, as asMap writes them. A missing value becomes 0.
        setReadBytes(getAsLong(values, DFSMarshallerUtil.READBYTES, 0l));
        setWriteBytes(getAsLong(values, DFSMarshallerUtil.WRITEBYTES, 0l));
        setPath((String) values.get(DFSMarshallerUtil.PATH));
        setOperation(getAsInt(values, DFSMarshallerUtil.OPERATION, 0));
        setClusterIP((String) values.get(DFSMarshallerUtil.CLUSTERIP));
        setDataNodeIPs((String) values.get(DFSMarshallerUtil.DNIPS));
        setNNTime(getAsLong(values, DFSMarshallerUtil.NNTIME, 0l));
        setDNTime(getAsLong(values, DFSMarshallerUtil.DNTIME, 0l));
    }
}
