package com.zoho.instrument;

/**
 * One long running TE job, the element type of TEHandler.TELongRunningRequests.
 */
public class TERequest {
}
