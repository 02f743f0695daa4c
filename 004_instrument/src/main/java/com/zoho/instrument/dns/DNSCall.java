package com.zoho.instrument.dns;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;

/**
 * One name-service lookup made by the JDK: a host name resolved to addresses, or an address
 * resolved back to a name (reverse lookup). Started and completed by CallManagerImpl from the code
 * injected into InetAddress.
 */
public class DNSCall extends Call {

    private String domain;
    private boolean reverseLookup;

    public DNSCall() {
        setCallType(ObjectMapper.getCodeForClass(DNSCall.class));
    }

    public static DNSCall newInstance() {
        return new DNSCall();
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setReverseLookup(boolean reverseLookup) {
        this.reverseLookup = reverseLookup;
    }

    public boolean isReverseLookup() {
        return reverseLookup;
    }

    @Override
    protected String getDestination() {
        return getDomain();
    }

    static class DNSCallMarshallerUtil {
        public static final Integer DOMAIN = 1;
        public static final Integer IS_REVERSE_LOOKUP = 2;
    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        setDomain((String) map.get(DNSCallMarshallerUtil.DOMAIN));
        setReverseLookup(getAsBoolean(map, DNSCallMarshallerUtil.IS_REVERSE_LOOKUP, false));
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> requestMap = super.asMap();
        requestMap.put(DNSCallMarshallerUtil.DOMAIN, getDomain());
        requestMap.put(DNSCallMarshallerUtil.IS_REVERSE_LOOKUP, isReverseLookup());
        return requestMap;
    }
}
