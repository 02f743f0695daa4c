package com.zoho.instrument;

/**
 * One long running TE job, with the columns of TEHandler's event rows.
 */
public class TERequest {
	private String jobId;
	private String className;
	private String sasId;
	private long scheduledTime;
	private long startTime;
	private long executingFor;
	private long cpuTime;
	private String stackTrace;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getSasId() {
		return sasId;
	}

	public void setSasId(String sasId) {
		this.sasId = sasId;
	}

	public long getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getExecutingFor() {
		return executingFor;
	}

	public void setExecutingFor(long executingFor) {
		this.executingFor = executingFor;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	public void setCpuTime(long cpuTime) {
		this.cpuTime = cpuTime;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	@Override
	public int hashCode() {
		return 31 * (jobId == null ? 0 : jobId.hashCode()) + Long.hashCode(startTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TERequest other = (TERequest) obj;
		return startTime == other.startTime && (jobId == null ? other.jobId == null : jobId.equals(other.jobId));
	}
}
