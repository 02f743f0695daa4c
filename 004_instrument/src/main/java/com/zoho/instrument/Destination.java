package com.zoho.instrument;

/**
 * The remote end of a call: its address (cluster IP, host:port, host plus path prefix) qualified
 * by the call type. Equal address and call type mean the same destination, so summaries and
 * per-minute metrics add up per endpoint.
 */
public class Destination {
	private final String ip;
	private final short callType;

	public Destination(String ip, short callType) {
		this.ip = ip;
		this.callType = callType;
	}

	public String getIp() {
		return ip;
	}

	public short getCallType() {
		return callType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + callType;
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Destination other = (Destination) obj;
		if (callType != other.callType)
			return false;
		return ip == null ? other.ip == null : ip.equals(other.ip);
	}
}
