/*
 * Callbacks that Connection invokes as a transfer enters each phase.
 */
package com.zenranor.jatools.commu;

public interface ConnectionListener {
	public void onConnectServer();
	public void onSendingData(Progress progress);
	public void onRecvingData(Progress progress);
}
