package com.zoho.instrument;

/**
 * Default threshold of one param of a call type, already scaled to the param's unit.
 */
public class Threshold {
	private final long threshold;
	private final ParamConf paramConf;

	public Threshold(long threshold, ParamConf paramConf) {
		this.threshold = threshold;
		this.paramConf = paramConf;
	}

	public long getThreshold() {
		return threshold;
	}

	public ParamConf getParamConf() {
		return paramConf;
	}
}
