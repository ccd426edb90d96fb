package com.zenranor.jatools.commu;

/**
 * Byte counts of a transfer, handed to ConnectionListener.onSendingData and onRecvingData.
 */
public class Progress {
	private int total;
	private int current;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}
}
