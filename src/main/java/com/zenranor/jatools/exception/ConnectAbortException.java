/*
 * Checked exception with an optional message, caught by SocketConnection connect and send to
 * record a failure.
 */
package com.zenranor.jatools.exception;

public class ConnectAbortException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectAbortException() {
        super();
    }

    public ConnectAbortException(String detailMessage) {
        super(detailMessage);
    }

}
