/*
 * Static entry point for field managers: it stores the service ID, keeps the domain inside
 * MICSHTTPInvoker, and builds proxies for ENTERPRISE scope with a caller's group ID or SERVICE
 * scope with group ID -1.
 */
package com.zoho.instrument.ma;

public class MICSFieldManager extends FieldManagerProxy {
	
	private static long serviceid;

	static void setServiceID(long micsServiceID) {
		serviceid  = micsServiceID;
	}
	
	static void setMicsDomain(String micsDomain) {
		MICSHTTPInvoker.setMicsDomain(micsDomain);
	}

	public static long getServiceID()
	{
		return serviceid;
	}
	
	public static String getMicsDomain()
	{
		return MICSHTTPInvoker.getMicsDomain();
	}
	
	public static IFieldManager getMICSEInstance(long groupID) throws Exception
	{
		return FieldManagerProxy.getInstance(Scope.ENTERPRISE, groupID,serviceid);
	}
	
	public static IFieldManager getZMICSInstance() throws Exception
	{
		return FieldManagerProxy.getInstance(Scope.SERVICE, -1,serviceid);
	}

}
