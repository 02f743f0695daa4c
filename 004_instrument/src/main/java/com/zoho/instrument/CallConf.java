package com.zoho.instrument;

import java.util.Collection;
import java.util.Map;

/*
 * Configurator for Call. Contains properties of Call
 */
public final class CallConf
{
	private final short callId;
	private final Class clazz;
	private final String callType;
	private final Map<String,ParamConf> paramNameVsParamConf;
	private final Map<Integer,ParamConf> paramIdVsParamConf;
	private final int idxInCallThresArray;
	private final String displayName;
	private final boolean isConnectionCall;
	
	/*
	 * CallConf 
	 * @param id - Call id
	 * @param clazz - Class of the call
	 * @param callType - call type/call code
	 * @param paramNameVsParamConf - param name vs param conf of the call
	 * @param paramIdVsParamConf - param id vs param conf of the call
	 */
	CallConf(short id,Class clazz,String callType,Map<String,ParamConf> paramNameVsParamConf,Map<Integer,ParamConf> paramIdVsParamConf,int idxInCallThresArray,String displayName,boolean isConnectionCall)
	{
		this.callId = id;
		this.clazz = clazz;
		this.callType =  callType;
		// The maps are stored as given, not copied, so later changes by the caller show through
		// this configuration.
		this.paramNameVsParamConf = paramNameVsParamConf;
		this.paramIdVsParamConf = paramIdVsParamConf;
		this.idxInCallThresArray = idxInCallThresArray;
		this.displayName = displayName;
		this.isConnectionCall = isConnectionCall;
	}
	
	/*
	 * Returns the call id
	 * @return - Call id
	 */
	public short getCallId()
	{
		return this.callId;
	}
	
	/*
	 * Returns the call class
	 * @return - class
	 */
	public Class getCallClass()
	{
		return this.clazz;
	}
	
	/*
	 * Returns the call type of the call
	 * @return - call type
	 */
	public String getCallType()
	{
		return this.callType;
	}
	
	/*
	 * Returns the param conf configured for the call
	 * @param - Name of the param 
	 * @return - Param conf for the given name
	 */
	ParamConf getParamConf(String name)
	{
		return this.paramNameVsParamConf.get(name);
	}
	
	/**
	 * Returns null for an id with no configured param.
	 */
	ParamConf getParamConf(Integer id)
	{
		return this.paramIdVsParamConf.get(id);
	}
	
	/*
	 * Returns the number of params configured for the call
	 * @return int - no of params
	 */
	public int getNoOfParams() 
	{
		// Counts only the name-keyed map. The id-keyed map is not consulted and may hold a
		// different number of entries.
		return this.paramNameVsParamConf.size();
	}
	
	/*
	 * Returns the index of call in call threshold array
	 * @return int
	 */
	public int getIndexInCallThresholdsArray()
	{
		return this.idxInCallThresArray;
	}
	
	/*
	 * Returns ParamConfs 
	 * @return Collection<ParamConf>
	 */
	Collection<ParamConf> getParamConfs()
	{
		// The returned collection is a view of the name-keyed map, not a copy.
		return this.paramNameVsParamConf.values();
	}
	
	/*
	 * Returns displayName of Call 
	 * @return displayName
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}

	public boolean isConnectionCall()
	{
		return isConnectionCall;
	}
}
