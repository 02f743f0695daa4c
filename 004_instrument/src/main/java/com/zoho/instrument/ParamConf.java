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

    /**
     * Only code in this package can create instances, and it stores values without null or range
     * checks.
     */
    ParamConf(int indexInSummary, String paramName, short issueId, int paramId) {
        this.indexInSummary = indexInSummary;
        this.paramName = paramName;
        this.issueId = issueId;
        this.paramId = paramId;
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
}
