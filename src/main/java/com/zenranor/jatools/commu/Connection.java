/*
 * Abstract base for a client connection that holds timeouts, TLS and keystore settings and a
 * listener, and tracks which phase a transfer is in. Subclasses call connectingServer, sendingData
 * and recvingData as a transfer advances. Each of these records the phase in sendStep and notifies
 * the listener. Aborting is cooperative: a caller sets the aborted flag, which sendingData and
 * checkAbortedOnConnecting consult, while abortConnection is left to subclasses.
 */
package com.zenranor.jatools.commu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.zenranor.jatools.exception.ConnectAbortException;

import java.io.InputStream;

public abstract class Connection {
	private static final String TAG = "com.zenranor.jatools";
	private Context context;
	private ConnectionListener listener;
	private int connectTimeout = 60000;
	private int receiveTimeout = 60000;
	
	private String clientAgreement = "TLS";
	private String clientKeyManager = "X509";
	private String clientTrustManager = "X509";
	private String keyStoreType = "BKS";
	private InputStream keystoreStream;
	private String password;

	public String getClientAgreement() {
		return clientAgreement;
	}

	public void setClientAgreement(String clientAgreement) {
		this.clientAgreement = clientAgreement;
	}

	public String getClientKeyManager() {
		return clientKeyManager;
	}

	public void setClientKeyManager(String clientKeyManager) {
		this.clientKeyManager = clientKeyManager;
	}

	public String getClientTrustManager() {
		return clientTrustManager;
	}

	public void setClientTrustManager(String clientTrustManager) {
		this.clientTrustManager = clientTrustManager;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setKeyStoreStream(InputStream inputStream, String password) {
		this.keystoreStream = inputStream;
		this.password = password;
	}

	public InputStream getKeyStoreStream() {
		return keystoreStream;
	}
	
	/**
	 * Builds a new char array on each call. Returns null when no password was set or it is empty,
	 * so callers must handle null.
	 */
	public char[] getPassword() {
		if(password != null && password.length() > 0) {
			return password.toCharArray();
		} else {
			return null;
		}
	}

	// 0 = connecting, 1 = sending, 2 = receiving
	private int sendStep = 0;
	private boolean isConnectionAborted = false;
	
	public Connection() {
	}
	
	public Connection(Context context) {
		this.context = context;
	}
	/**
	 * sendStep changes only when a listener is set. Without one, the phase stays as it was, and
	 * isConnectionAbortable answers from that stale value.
	 */
	protected boolean connectingServer() {
		if(listener != null) {
			sendStep = 0;
			listener.onConnectServer();
		}
		return true;
	}
	
	/**
	 * Unlike the other phase hooks, this one refuses once the connection is aborted. It returns
	 * false before touching sendStep or the listener, so a false result tells the subclass to stop
	 * sending.
	 */
	protected boolean sendingData(Progress progress) {
		if(isConnectionAborted) {
			return false;
		}
		if(listener != null) {
			sendStep = 1;
			listener.onSendingData(progress);
		}
		return true;
	}
	
	protected boolean recvingData(Progress progress) {
		if(listener != null) {
			sendStep = 2;
			listener.onRecvingData(progress);
		}
		return true;
	}
	
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public ConnectionListener getListener() {
		return listener;
	}
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
	public int getConnectTimeout() {
		return connectTimeout;
	}
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	public int getReceiveTimeout() {
		return receiveTimeout;
	}
	public void setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}
	public int getSendStep() {
		return sendStep;
	}
	public void setSendStep(int sendStep) {
		this.sendStep = sendStep;
	}
	
	/**
	 * True only in the connecting phase, step 0, before any data has been sent.
	 */
	protected boolean isConnectionAbortable() {
		return getSendStep() == 0;
	}
	public boolean isConnectionAborted() {
		return isConnectionAborted;
	}
	public void setConnectionAborted(boolean isConnectionAborted) {
		this.isConnectionAborted = isConnectionAborted;
	}
	
	public abstract boolean abortConnection() throws ConnectAbortException;
	
	protected void checkAbortedOnConnecting() throws ConnectAbortException {
        if (isConnectionAborted()) { 
        	// getErrorCode maps this message text to code 1.
        	throw new ConnectAbortException("用户取消");
		}
	}
	
	protected void postDelayed(Runnable runnable, long delayMillis) {
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one, such as the main thread.
		new Handler().postDelayed(runnable, delayMillis);
	}
	
	protected boolean isTimeout(long beginTime, int timeout) {
		// The comparison is strictly greater. With beginTime 1000 and timeout 60000, a clock of
		// 61000 is not yet a timeout, but 61001 is.
		return System.currentTimeMillis() - beginTime > timeout;
	}
	
	protected boolean isInternetConnect() {
		// Needs a non-null context. After the no-argument constructor, setContext must be called
		// first.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable();
	}
}
