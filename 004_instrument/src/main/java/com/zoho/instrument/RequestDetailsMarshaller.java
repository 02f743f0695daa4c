/*
 * Converts a Request into a map of seven fields under Integer keys 1 to 7, and reads each field
 * back from such a map. Number getters parse the value's toString form, so any value whose text is
 * a number is accepted.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts request details to and from a map keyed by integer codes.
 */
public class RequestDetailsMarshaller {
    

    /**
     * HashMap accepts null values, so a getter that returns null is stored as a null entry under
     * its key.
     */
    public static Map<Object, Object> asMap(Request req) {
        Map<Object, Object> map = new HashMap<Object, Object>();

        map.put(RequestDetailsMarshallerUtil.REQ_STARTTIME, req.getStartTime());
        map.put(RequestDetailsMarshallerUtil.URL, req.getURL());
        map.put(RequestDetailsMarshallerUtil.USER_ID, req.getUserid());
        map.put(RequestDetailsMarshallerUtil.THREAD_ID, req.getThreadID());
        map.put(RequestDetailsMarshallerUtil.ORG_ID, req.getOrgId());
        map.put(RequestDetailsMarshallerUtil.URLGROUPNAME, req.getUrlGroupName());
        map.put(RequestDetailsMarshallerUtil.REQ_TYPE, req.getRequestType());

        return map;

    }


    static class RequestDetailsMarshallerUtil {
       
        /**
         * These keys are shared by asMap and the getters below, so changing one value breaks
         * reading maps written with the old key.
         */
        static final Integer REQ_STARTTIME = 1;
        static final Integer URL = 2;
        static final Integer USER_ID = 3;
        static final Integer THREAD_ID = 4;
        static final Integer ORG_ID = 5;
        static final Integer URLGROUPNAME = 6;
        static final Integer REQ_TYPE = 7;
    }


    /**
     * This getter and the user, thread and org ones throw a NullPointerException when the key is
     * missing, and a NumberFormatException when the text is not a number.
     */
    public static Long getRequestStartTime(Map map) {
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.REQ_STARTTIME).toString());
    }

    /**
     * Unlike the number getters, this and getUrlGroupName return null when the entry is absent.
     */
    public static String getURL(Map map) {
        return map.get(RequestDetailsMarshallerUtil.URL) == null ? null : map.get(RequestDetailsMarshallerUtil.URL).toString();
    }

    public static Long getUserID(Map map) {
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.USER_ID).toString());
    }

    public static Long getThreadID(Map map) {
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.THREAD_ID).toString());
    }

    public static Long getOrgID(Map map) {
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.ORG_ID).toString());
    }

    public static String getUrlGroupName(Map map) {
        return  map.get(RequestDetailsMarshallerUtil.URLGROUPNAME) != null ? map.get(RequestDetailsMarshallerUtil.URLGROUPNAME).toString() : null;
    }

    /**
     * Returns null when absent; for example, a stored Long 7 or the string "7" both give Integer
     * 7.
     */
    public static Integer getReqType(Map map) {
        return map.get(RequestDetailsMarshallerUtil.REQ_TYPE) != null
                ? Integer.valueOf(Integer.parseInt(map.get(RequestDetailsMarshallerUtil.REQ_TYPE).toString()))
                : null;
    }
}
