/*
 * Records issue ids of one call type into a caller-supplied fixed array, counting filled slots.
 */
package com.zoho.instrument;

public class IssueArray {
    
    private final short[] issues;
    private int totalIssues = 0;
    private final short callTypeOfIssues;

    IssueArray(short[] issues, short callType) {
        this.issues = issues;
        this.callTypeOfIssues = callType;
    }

    void addIssue(short issueId) {
        // Writes at the current count, then increments; the array never grows, so adding past its
        // length throws ArrayIndexOutOfBoundsException.
        issues[totalIssues++] = issueId;
    }

    public int getTotalIssues() {
        return totalIssues;
    }

    public short[] getIssues() {
        // Only the first getTotalIssues() entries are filled.
        return issues;
    }

    public short getCallTypeOfIssues() {
        return callTypeOfIssues;
    }

}
