/*
 * Immutable holder linking a parameter's name and id to an issue id and a summary position; only
 * the issue id is readable outside this package.
 */
package com.zoho.instrument;

public final class ParamConf {
    private final int indexInSummary;
    private final String paramName;
    private final short issueId;
    private final int paramId;
    private final boolean isCallIssue;

    /**
     * Only code in this package can create instances, and it stores values without null or range
     * checks.
     */
    ParamConf(int indexInSummary, String paramName, short issueId, int paramId, boolean isCallIssue) {
        this.indexInSummary = indexInSummary;
        this.paramName = paramName;
        this.issueId = issueId;
        this.paramId = paramId;
        this.isCallIssue = isCallIssue;
    }

    public short getIssueId() {
        return issueId;
    }

    int getIndexInSummary() {
        return indexInSummary;
    }

    String getParamName() {
        return paramName;
    }

    int getParamId() {
        return paramId;
    }

    /**
     * True when every call over this param's threshold raises the issue.
     */
    boolean isCallIssue() {
        return isCallIssue;
    }
}
