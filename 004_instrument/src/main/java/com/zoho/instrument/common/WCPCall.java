/*
 * Records one outbound call, identified by endpoint, destination IP, an rkey string and a request
 * id, plus an int status. newInstance fills these fields and marks the call with a SINGLE
 * method-entry type. asMap and loadValues write and read the same integer keys from
 * WCPMarshallerUtil, so the two must change together. payLoadAsMap adds only the endpoint and
 * destination IP to the parent's payload map. complete(Throwable) sends the no-error case to the
 * no-argument complete().
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;
import java.util.logging.Logger;

public class WCPCall extends Call {

    String wcpEndpoint;
    String destinationIp;
    String rkey;
    Long requestId;
    int status;

    private static Logger logger = Logger.getLogger(WCPCall.class.getName());

    /**
     * The call type is the code ObjectMapper returns for WCPCall, so every instance, including one
     * later filled by loadValues, starts with the same type.
     */
    public WCPCall() {
        setCallType(ObjectMapper.getCodeForClass(WCPCall.class));
    }


    /**
     * Only sets fields and the entry type. Timing is not started here, so the caller must still
     * call start.
     */
    public static WCPCall newInstance(Long reqId, String wcpEndpoint, String rkey, String destinationIp) {
        WCPCall call = new WCPCall();
        call.setDestinationIp(destinationIp);
        call.setWcpEndpoint(wcpEndpoint);
        call.setRequestId(reqId);
        call.setRKey(rkey);
        call.setMethodEntryType(Call.METHOD_ENTRY.SINGLE);
        return call;
    }

    public void setDestinationIp(String ip) {
        this.destinationIp = ip;
    }

    public void setWcpEndpoint(String wcpendpoint) {
        this.wcpEndpoint = wcpendpoint;
    }

    public void setRKey(String rkey) {
        this.rkey = rkey;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Object getDestinationIP() {
        return destinationIp;
    }

    public String getWcpEndpoint() {
        return wcpEndpoint;
    }

    public Object getRKey() {
        return rkey;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "WCPEndpoint : " + getWcpEndpoint() + " IP:" + getDestinationIP() + " status : " + getStatus();
    }

    /**
     * A null exception goes to the no-argument complete() instead of super.complete(null), so a
     * successful call takes the parent's plain completion path.
     */
    @Override
    public void complete(Throwable excp) {
        if (excp != null) {
            super.complete(excp);
        } else {
            complete();
        }
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> callAsMap = super.asMap();
        callAsMap.put(WCPMarshallerUtil.DESTINATION_IP, getDestinationIP());
        callAsMap.put(WCPMarshallerUtil.WCP_ENDPOINT, getWcpEndpoint());
        callAsMap.put(WCPMarshallerUtil.RKEY, getRKey());
        callAsMap.put(WCPMarshallerUtil.STATUS, getStatus());
        callAsMap.put(WCPMarshallerUtil.REQUEST_ID, getRequestId());
        return callAsMap;
    }

    @Override
    public Map<Object, Object> payLoadAsMap() {
        Map<Object, Object> payLoadAsMap = super.payLoadAsMap();
        payLoadAsMap.put(WCPMarshallerUtil.WCP_ENDPOINT, getWcpEndpoint());
        payLoadAsMap.put(WCPMarshallerUtil.DESTINATION_IP, getDestinationIP());
        return payLoadAsMap;
    }

    /**
     * Map keys shared by asMap and loadValues. Changing a value breaks the reading of maps written
     * with the old value.
     */
    static class WCPMarshallerUtil {
        static final Integer DESTINATION_IP = 1;
        static final Integer WCP_ENDPOINT = 2;
        static final Integer RKEY = 3;
        static final Integer STATUS = 4;
        static final Integer REQUEST_ID = 5;
    }


    /**
     * Reverses asMap. A missing status becomes -1 and a missing request id becomes -1L. The three
     * string fields are cast directly, so an absent key gives null and a non-String value throws
     * ClassCastException.
     */
    @Override
    public void loadValues(Map values) {
        super.loadValues(values);

        setDestinationIp((String) values.get(WCPMarshallerUtil.DESTINATION_IP));
        setWcpEndpoint((String) values.get(WCPMarshallerUtil.WCP_ENDPOINT));
        setRKey((String) values.get(WCPMarshallerUtil.RKEY));
        setStatus(getAsInt(values, WCPMarshallerUtil.STATUS, -1));
        setRequestId(getAsLong(values, WCPMarshallerUtil.REQUEST_ID, -1l));
    }

}
