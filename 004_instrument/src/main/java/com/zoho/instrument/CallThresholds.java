/*
 * Holds one CallConf together with its Threshold array; both are fixed at construction, and
 * getThresholds returns the held array itself.
 */
package com.zoho.instrument;

/**
 * Thresholds class is for managing Issue thresholds 
 *
 */
public class CallThresholds
{
	private final CallConf callConf;
	
	private final Threshold thresholds[];
	
	CallThresholds(CallConf callConf, Threshold[] thresholds)
	{
		this.callConf = callConf;
		
		this.thresholds = thresholds;
	}
	
	public Threshold[] getThresholds()
	{
		return thresholds;
	}
	
	CallConf getCallConf()
	{
		return callConf;
	}
}
