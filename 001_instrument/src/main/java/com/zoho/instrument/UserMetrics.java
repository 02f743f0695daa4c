/*
 * Accumulates one user's request figures and decides which requests carry sampled issue payloads.
 * addRequest is static and adds counts, bytes, times and memory into any StatsArray it is given;
 * writeToStream serializes the user ID, org ID and those stats. markSampledIssues keeps, per issue
 * ID, an occurrence counter and the highest value bucket seen so far. A request is marked sampled
 * for an issue's first few occurrences, or when its value reaches a new bucket.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class UserMetrics {
	private Long userID;
	private Long orgID;
	/**
	 * Issue ID to its sampling state; the putIfAbsent below keeps one SampleVO per ID under
	 * concurrent calls.
	 */
	private ConcurrentHashMap<Short,SampleVO> issueIdVsSampleVO = new ConcurrentHashMap<Short,SampleVO>(); 
    private static Logger logger = Logger.getLogger(UserMetrics.class.getName());

	private StatsArray userData;
	 
	public UserMetrics(Long userID,Long orgID)
	{
		userData = new StatsArray(0, 3, 5);
		this.userID = userID;
		this.orgID = orgID;
	}
	
	void modifyUserData(Request request)
	{
		addRequest(userData, request);
	}

	/**
	 * Counts one request into a user's or a URL's StatsArray.
	 */
	static void addRequest(StatsArray data, Request request)
	{
		data.add(URLMetrics.UrlConst.TOTAL_REQUESTS, 1L);
		boolean isSecurityFailure = request.isSecurityFailure();
		// A security failure is counted only as a security failure, never also as a failed
		// request.
		if(request.getISFailed() == 1 && !isSecurityFailure)
		{
			data.add(URLMetrics.UrlConst.FAILED_REQUESTS, 1L);
		}
		if(isSecurityFailure)
		{
			data.add(URLMetrics.UrlConst.SECURITY_FAILED_REQUEST,1L);
		}
		data.add(URLMetrics.UrlConst.RX, request.getRx());
		data.add(URLMetrics.UrlConst.TX, request.getTx());
		data.add(URLMetrics.UrlConst.RESPONSE_TIME, request.getDuration());
		data.add(URLMetrics.UrlConst.CPU_TIME, request.getCpuTime());
		data.add(URLMetrics.UrlConst.MEMORY_ALLOCATED, request.getMemoryAllocated());
	}

	void markSampledIssues(Request request)
	{
		Map<Issue, PayLoadValue> issueVsValue = request.getIssueVsValue();
		for (Issue issue: issueVsValue.keySet()) {
			SampleVO oldSampleVO = issueIdVsSampleVO.get(issue.getIssueId());
			if (oldSampleVO == null) {
				SampleVO newSampleVO = new SampleVO();
				oldSampleVO = issueIdVsSampleVO.putIfAbsent(issue.getIssueId(), newSampleVO);
				if (oldSampleVO == null) {
					oldSampleVO = newSampleVO;
				}
			}
			Integer occ = oldSampleVO.addAndGet(1);
			PayLoadValue payLoadValue = issueVsValue.get(issue);
			Long bucketVal = getBucketEndVal(payLoadValue.getRequestValue());

			// The first REQUEST_SAMPLE_SIZE occurrences (3 if unset) are always sampled and still
			// raise the recorded bucket; later ones are sampled only when their bucket beats the
			// highest so far.
			if (occ <= Configuration.getFromConstantMap(Configuration.Constants.REQUEST_SAMPLE_SIZE, 3)) {
				payLoadValue.setSampled(true);
				request.setIsSampled(true);
				oldSampleVO.checkIfEligibleToSend(bucketVal);
			} else {
				if (oldSampleVO.checkIfEligibleToSend(bucketVal)) {
					payLoadValue.setSampled(true);
					request.setIsSampled(true);
				}
			}
		}
	}
	
	
	 /**
	  * Rounds up to the next step of the leading digit: 347 gives log 2, leading digit 3, result
	  * 400; 7 gives 8; 1000 gives 2000.
	  */
	 private static Long getBucketEndVal(Long payLoadVal) {
		int newLogVal = (int) Math.log10(payLoadVal);
		int newMultiFac = (int)(payLoadVal / Math.pow(10, newLogVal));
		return (long) ((newMultiFac + 1) * Math.pow(10, newLogVal));
	}
	 
	
	
	
	public void writeToStream(DataOutputStream dout) throws IOException
	{
		// The order here, userID, orgID, then stats, is the order a reader of this stream sees.
		dout.writeLong(userID);
		dout.writeLong(orgID);
		userData.writeToStream(dout);
	}

	class SampleVO
	{
		private AtomicInteger occurances = new AtomicInteger();
		private Long bucketVal = new Long(0L);

		public int addAndGet(int delta)
		{
			return occurances.addAndGet(delta);
		}

		/**
		 * Synchronized so the compare and the update of bucketVal happen as one step; an equal
		 * bucket returns false and leaves the value unchanged.
		 */
		public synchronized boolean checkIfEligibleToSend(Long newBucketVal)
		{
			if(newBucketVal > bucketVal)
			{
				bucketVal = newBucketVal;
				return true;
			}
			return false;
		}
	}
}
