/*
 * A caller-facing event that keeps all of its state in a TrackerData and passes each getter and
 * setter through to it. The no-arg constructor creates a fresh TrackerData and stamps actual and
 * reported time with the same clock reading, while the other constructor wraps an existing one.
 * Typed setProperty overloads record each value together with a DataType tag. The scope is set by
 * package code before the TrackerData is handed on.
 */
package com.zoho.instrument.ma;

import java.util.Date;
import java.util.Map;

public class Event {

	/**
	 * getTrackerData returns this same reference, so changes made through this Event are visible
	 * to its holder.
	 */
	TrackerData td;

	public Event(TrackerData td)
	{
		this.td = td;
	}
	
	public Event() {
		td = new TrackerData();
		// One reading feeds both times, so they match until setTime changes the reported one.
		Long currentTime = System.currentTimeMillis();
		setActualTime(currentTime);
		setTime(currentTime);
	}

	public void setGroupID(long groupid) {
		td.setOrgID(groupid);
	}
	
	public Long getGroupID()
	{
		return td.getOrgID();
	}

	public void setUserID(long userid) {
		td.setZuid(userid);
	}
	
	public Long getUserID()
	{
		return td.getZuid();
	}
	
	public void setName(String name) {
		td.setFeatureName(name);
	}
	
	public String getName()
	{
		return td.getFeatureName();
	}
	
	public void setPath(String path) {
		td.setPath(path);
	}
	
	/**
	 * Reads the feature URL from TrackerData, the same value toString prints as path.
	 */
	public String getPath()
	{
		return td.getFeatureURL();
	}

	public void setTime(long time) {
		td.setTime(time);
	}

	public void setCustomTime(long time) {
		td.setCustomTime(time);
	}

	public Long getTime() {
		return td.getTime();
	}
	
	public void setActualTime(long time) {
		td.setActualTime(time);
	}

	public long getActualTime() {
		return td.getActualTime();
	}
	
	public String getDate()
	{
		return td.getDate();
	}

	public String getPaymentPlan() {
		return td.getPaymentPlan();
	}

	public void setPaymentPlan(String payplan) {
		td.setPaymentPlan(payplan);
	}

	public void hit() {
		td.hit();
	}
	
	public int getCount() {
		return td.getCount();
	}

	/**
	 * Package-private: the scope is assigned by MICSEventManager.sendEvent, not by outside
	 * callers.
	 */
	Scope getScope() {
		return td.getScope();
	}

	void setScope(Scope scope) {
		td.setScope(scope);
	}

	public void setProperty(String key, String value) {
		td.addParam(key, DataType.STRING, value);
	}

	/**
	 * Long and Integer both map to DataType.NUMBER, so the stored type does not tell them apart.
	 */
	public void setProperty(String key, Long value) {
		td.addParam(key, DataType.NUMBER, value);
	}

	public void setProperty(String key, Integer value) {
		td.addParam(key, DataType.NUMBER, value);
	}

	public void setProperty(String key, Double value) {
		td.addParam(key, DataType.DECIMAL, value);
	}

	public void setProperty(String key, Boolean value) {
		td.addParam(key, DataType.BOOLEAN, value);
	}

	public void setProperty(String key, Date value) {
		td.addParam(key, DataType.DATETIME, value);
	}
	
	public Map<String,String> getProperties()
	{
		return td.getParams();
	}

	public Map<String,String> getPropertiesType()
	{
		return td.getParamType();
	}

	public String getProperty(String key)
	{
		return td.getParams().get(key);
	}
	
	TrackerData getTrackerData()
	{
		return td;
	}
		
	@Override
	public String toString()
	{
		return "Event [name="+td.getFeatureName()+",path="+td.getFeatureURL()+",payplan="+td.getPaymentPlan()+",scope="+
		td.getScope()+",groupid="+td.getOrgID()+",userid="+td.getZuid()+",time="+td.getTime()+",actualTime=" + td.getActualTime() + ",count="+td.getCount()+",props="+td.getParams()+"]";
	}
}
