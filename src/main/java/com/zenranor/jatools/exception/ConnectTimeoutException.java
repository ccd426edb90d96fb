/*
 * Checked exception carrying an optional detail message, with serialVersionUID fixed at 1.
 */
package com.zenranor.jatools.exception;

public class ConnectTimeoutException extends Exception{
	private static final long serialVersionUID = 1L;
	public ConnectTimeoutException() {
		super();
	}
	
	public ConnectTimeoutException(String detailMessage){
		super(detailMessage);
	}
}
