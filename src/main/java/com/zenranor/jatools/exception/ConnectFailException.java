/*
 * Checked exception with an optional message; connect2 throws it when the overall connect timeout
 * passes.
 */
package com.zenranor.jatools.exception;

public class ConnectFailException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectFailException() {
        super();
    }

    public ConnectFailException(String detailMessage) {
        super(detailMessage);
    }

}
