/*
 * Turns one module element of the performance configuration into a settings object with a
 * lowercased name, a threshold in milliseconds, a lowercased action and an optional list of metric
 * names. The constructor reads the element's attributes and passes the threshold text to the
 * private parser, which accepts a count with an optional ms or ns suffix.
 */
package com.zoho.security.performance.monitor;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class Module {
	
private String name;
private long threshold_time;
private String action;
private String[] metricNames=null;

/**
 * Constant names equal the suffixes the pattern captures, so valueOf can take the captured text
 * directly.
 */
private enum TIME_UNIT {
	ms,ns;
}

/**
 * Used with matches(), so the whole string must be digits plus at most one suffix: "250ms", "250"
 * and "2000000ns" pass, but "2.5ms" does not.
 */
private static final Pattern SINGLE_TIME_PATTERN = 
        Pattern.compile("([0-9]+)(ms|ns)?");

public Module(Element moduleEle) {
	this.name = moduleEle.getAttribute("name").toLowerCase();
	this.threshold_time = getTimeInMilliSeconds(moduleEle.getAttribute("threshold-time").toLowerCase());
	this.action = moduleEle.getAttribute("action").toLowerCase();
	List<Element> metrics = ConfigUtil.getChildNodesByTagName(moduleEle, "metrics", true);
	if(metrics.size()>0) {
		Element metricEle = metrics.get(0);
		String metricStr = metricEle.getAttribute("values");
		// Names are split on commas without trimming, and metricNames stays null when there is no
		// metrics child.
		metricNames = metricStr.split(",");
	}
}

public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public long getThreshold_time() {
	return threshold_time;
}
public void setThreshold_time(long threshold_time) {
	this.threshold_time = threshold_time;
}
public String getAction() {
	return action;
}
public void setAction(String action) {
	this.action = action;
}
public String[] getMetricNames() {
	return metricNames;
}
private static long getTimeInMilliSeconds(String timeStr) {
	final TIME_UNIT[] timeUnit = {TIME_UNIT.ms};
	int val = 0;
	Matcher matcher = null;
    try {
        matcher = SINGLE_TIME_PATTERN.matcher(timeStr);
        if(!matcher.matches()) {
        	return -1;
        }
        val = Integer.parseInt(matcher.group(1));
        String timeUnitStr = matcher.group(2);
        if(timeUnitStr!=null) {
        	timeUnit[0] = TIME_UNIT.valueOf(timeUnitStr);
        }
        // For example, "2000000ns" gives 2 and "1500000ns" truncates to 1. A number too large for
        // int makes parseInt throw, and the catch turns that into -1.
        switch(timeUnit[0]) {
        	case ms: return val;
        	case ns:  return TimeUnit.MILLISECONDS.convert(val, TimeUnit.NANOSECONDS);
        }
    }catch (IllegalArgumentException e) {
		return -1;
	}
    return -1;
}
	
	public enum Modules{
		
		URLVALIDATION("url_validation"),
		APPFIREWALL_RULEINFO("appfirewall_ruleinfo"),
		REGEXMATCHES("regex_matches"),
		XSSVALIDATION("xss_validation"),
		AVSCAN("av_scan"),
		MIME_DETECTION("mime_detection"),
		APPFIREWALL_SCANINFO("appfirewall_scaninfo"),
		REQUESTHEADERVALIDATION("requestheader_validation");
		
		private String value;
		Modules(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
}
