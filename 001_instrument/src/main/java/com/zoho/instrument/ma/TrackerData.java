package com.zoho.instrument.ma;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One feature-usage record, as an Event fills it and TrackerDataStore queues it. Property values
 * are kept as strings (a Date as its epoch milliseconds) with their DataType names beside them.
 */
public class TrackerData
{
	private Long orgID;
	private Long zuid;
	private String featureName;
	private String featureURL;
	private Long time;
	private long actualTime;
	private String paymentPlan;
	/**
	 * A record stands for one use until hit() counts more.
	 */
	private int count = 1;
	private Scope scope;
	private Map<String,String> params = new HashMap<String,String>();
	private Map<String,String> paramType = new HashMap<String,String>();

	public TrackerData()
	{
	}

	public void setOrgID(long orgID)
	{
		this.orgID = orgID;
	}

	public Long getOrgID()
	{
		return orgID;
	}

	public void setZuid(long zuid)
	{
		this.zuid = zuid;
	}

	public Long getZuid()
	{
		return zuid;
	}

	public void setFeatureName(String featureName)
	{
		this.featureName = featureName;
	}

	public String getFeatureName()
	{
		return featureName;
	}

	public void setPath(String path)
	{
		this.featureURL = path;
	}

	public String getFeatureURL()
	{
		return featureURL;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * A time the caller chose; it becomes the reported time, the actual time stays.
	 */
	public void setCustomTime(long time)
	{
		this.time = time;
	}

	public Long getTime()
	{
		return time;
	}

	public void setActualTime(long actualTime)
	{
		this.actualTime = actualTime;
	}

	public long getActualTime()
	{
		return actualTime;
	}

	/**
	 * The day of the reported time, as yyyy-MM-dd in the local time zone; null while no time is set.
	 */
	public String getDate()
	{
		return time == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	public String getPaymentPlan()
	{
		return paymentPlan;
	}

	public void setPaymentPlan(String paymentPlan)
	{
		this.paymentPlan = paymentPlan;
	}

	public synchronized void hit()
	{
		count++;
	}

	public int getCount()
	{
		return count;
	}

	public Scope getScope()
	{
		return scope;
	}

	public void setScope(Scope scope)
	{
		this.scope = scope;
	}

	public void addParam(String key, DataType type, Object value)
	{
		String strValue = null;
		if(value instanceof Date)
		{
			strValue = String.valueOf(((Date)value).getTime());
		}
		else if(value != null)
		{
			strValue = value.toString();
		}
		params.put(key, strValue);
		paramType.put(key, type.name());
	}

	public Map<String,String> getParams()
	{
		return params;
	}

	public Map<String,String> getParamType()
	{
		return paramType;
	}
}
