/*
 * Mutable holder for one step's outcome: a success flag, a numeric reason, a text description and
 * any received bytes, read and written through plain accessors that do no checks.
 */
package com.zenranor.jatools.commu;

/**
 * Outcome of the last connect, send or receive of a SocketConnection.
 */
public class CommuResult {
	private boolean result;
	private int reason;
	private String description;
	private byte[] receiveData;

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getReceiveData() {
		return receiveData;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show through
	 * getReceiveData.
	 */
	public void setReceiveData(byte[] receiveData) {
		this.receiveData = receiveData;
	}
}
