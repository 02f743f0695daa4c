/*
 * Keeps process-wide settings in static fields that callers set and later read back singly, as a
 * static-file URL, or as a JSON object. Getters and getURL see null until the matching setter has
 * run.
 */
package com.zoho.instrument.ma;

import org.json.JSONObject;

public class MICSConf
{
    private static String serviceID = null;
    private static String staticdomain = null;
    private static String inproductdomain = null;
    private static String inproductstaticversion = null;

    public static void setServiceID(String serviceID)
    {
        MICSConf.serviceID = serviceID;
    }
    public static void setJSStaticDomain(String staticdomain)
    {
        MICSConf.staticdomain = staticdomain;
    }
    public static void setInproductDomain(String inproductdomain)
    {
        MICSConf.inproductdomain = inproductdomain;
    }
    public static void setInproductStaticVersion(String inproductstaticversion)
    {
        MICSConf.inproductstaticversion = inproductstaticversion;
    }
    public static String getServiceID()
    {
        return serviceID;
    }
    /**
     * Returns the same field as getServiceID, since no separate space ID is stored.
     */
    public static String getSpaceID()
    {
        return serviceID;
    }
    public static String getJSStaticDomain()
    {
        return staticdomain;
    }
    public static String getInproductDomain()
    {
        return inproductdomain;
    }
    public static String getInproductStaticVersion()
    {
        return inproductstaticversion;
    }
    public static String getURL(String filename)
    {
        return "https://"+staticdomain+"/mics_inproduct/"+inproductstaticversion+"/"+filename;
    }

    /**
     * A null field is left out, because org.json's put removes a key whose value is null.
     */
    public static JSONObject getConfigurations()
    {
        JSONObject json = new JSONObject();
        json.put("serviceid",serviceID);
        json.put("inproductdomain",inproductdomain);
        return json;
    }
}
