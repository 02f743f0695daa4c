package com.zoho.instrument;

/**
 * One time-series sample: module, param, entity and category name it, time is in ms, count is the
 * number of samples behind the value (the denominator of a percentage). A sample whose scope is
 * never set belongs to the JVM.
 */
public class ParamVO {
	public enum Scope {JVM, SERVICE}

	private final String module;
	private final String param;
	private final String entity;
	private final String category;
	private final long time;
	private final double value;
	private int scope = Scope.JVM.ordinal();
	private int count = 1;

	public ParamVO(String module, String param, String entity, String category, long time, double value) {
		this.module = module;
		this.param = param;
		this.entity = entity;
		this.category = category;
		this.time = time;
		this.value = value;
	}

	public String getModule() {
		return module;
	}

	public String getParam() {
		return param;
	}

	public String getEntity() {
		return entity;
	}

	public String getCategory() {
		return category;
	}

	public long getTime() {
		return time;
	}

	public double getValue() {
		return value;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
