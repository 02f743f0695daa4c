/*
 * APPCall is a Call whose type code comes from ObjectMapper for this class and which carries a
 * short application call name. That name is stored in the marshalled map under key 1, alongside
 * the base call keys.
 */
package com.zoho.instrument;

import java.util.Map;

public class APPCall extends Call{

	private String appCall;
	public APPCall()
	{
		this.setCallType(ObjectMapper.getCodeForClass(APPCall.class));
	}
	
	public String getAppCall() {
		return appCall;
	}
	public void setAppCall(String appCall) {
		// Names longer than 50 characters are cut to their first 50, so a 70-character name keeps
		// characters 0 to 49.
		if(appCall.length() > 50)
		{
			appCall = appCall.substring(0,50);
		}
		this.appCall = appCall;
	}
	public void start()
	{
		super.start();
	}
	
	 static class AppMarshallerUtil{

		 static final Integer NAME = 1;

	 }
	 
	 public void loadValues(Map map)
	 {
		 super.loadValues(map);
		 this.setAppCall(map.get(AppMarshallerUtil.NAME)==null?"APP":map.get(AppMarshallerUtil.NAME).toString());
	 }
	 
	 public Map<Object,Object> asMap()
	 {
		 Map<Object,Object> map = super.asMap();
		 map.put(AppMarshallerUtil.NAME, this.getAppCall());
		 return map;
	 }
}
