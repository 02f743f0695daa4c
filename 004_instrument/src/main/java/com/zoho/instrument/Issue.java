package com.zoho.instrument;

/**
 * An issue raised by a call or request: the call type it belongs to and the issue id from the
 * call configuration. Two issues with the same pair are the same issue, so a freshly built Issue
 * finds an existing map entry.
 */
public class Issue {
	private final short callType;
	private final short issueId;

	public Issue(short callType, short issueId) {
		this.callType = callType;
		this.issueId = issueId;
	}

	public short getCallType() {
		return callType;
	}

	public short getIssueId() {
		return issueId;
	}

	@Override
	public int hashCode() {
		return 31 * (31 + callType) + issueId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Issue other = (Issue) obj;
		return callType == other.callType && issueId == other.issueId;
	}
}
