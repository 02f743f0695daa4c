/*
 * Creates event managers tied to SERVICE or ENTERPRISE scope; sendEvent stamps that scope on the
 * event and hands its TrackerData to TrackerDataStore. The service ID is one static value shared
 * by all instances.
 */
package com.zoho.instrument.ma;

public class MICSEventManager
{
	private Scope scope; 
	private static long serviceid;
	
	MICSEventManager(Scope scope)
	{
		this.scope = scope;
	}

	static void setServiceID(long micsServiceID)
	{
		serviceid = micsServiceID;
	}
	
	public static long getServiceID()
	{
		return serviceid;
	}

	public static MICSEventManager getZMICSInstance()
	{
		return new MICSEventManager(Scope.SERVICE);
	}
	
	public static MICSEventManager getMICSEInstance()
	{
		return new MICSEventManager(Scope.ENTERPRISE);
	}

	public void sendEvent(Event event) throws Exception
	{
		event.setScope(scope);
		TrackerDataStore.addTrackerData(event.getTrackerData());
	}
	
}
