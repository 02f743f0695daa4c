/*
 * Mutable counters of bytes received and sent, plus a flag that stays true once
 * checkAndSetRUMEnabled sets it to true.
 */
package com.zoho.instrument;

public class IOBytesVO{
	private long rx;
	private long tx;
	private Boolean  isRUMEnabled;
	public IOBytesVO(long rx, long tx) {
		this.rx = rx;
		this.tx = tx;
	}

	public Boolean getisRUMEnabled() {
		return isRUMEnabled;
	}

	public void setisRUMEnabled(Boolean isRUMEnabled) {
		this.isRUMEnabled = isRUMEnabled;
	}

	/**
	 * Only a null or false flag is overwritten, so true followed by false stays true.
	 */
	public void checkAndSetRUMEnabled(boolean rumEnabled) {
		if(isRUMEnabled == null || !isRUMEnabled) {
			isRUMEnabled = rumEnabled;
		}
	}

	public long getRx() {
		return this.rx;
	}
	
	public void setRx(long rx) {
		this.rx = rx;
	}

	public long getTx() {
		return this.tx;
	}
	
	public void setTx(long tx) {
		this.tx = tx;
	}
	
	/**
	 * Adds to the stored count, whereas setRx replaces it.
	 */
	void addRx(long rx) {
		this.rx = this.rx + rx;
	}
	
	void addTx(long tx) {
		this.tx =  this.tx + tx;
	}
}
