/*
 * Checked exception with an optional message; receive2 throws it for any read I/O failure, and
 * StatusCode throws it for 502.
 */
package com.zenranor.jatools.exception;

public class ReceiveTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReceiveTimeoutException() {
        super();
    }

    public ReceiveTimeoutException(String detailMessage) {
        super(detailMessage);
    }

}
