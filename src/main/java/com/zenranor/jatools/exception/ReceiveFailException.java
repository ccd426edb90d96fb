/*
 * Checked exception with an optional message; StatusCode throws it for most receive-side and
 * unknown codes.
 */
package com.zenranor.jatools.exception;

public class ReceiveFailException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReceiveFailException() {
        super();
    }

    public ReceiveFailException(String detailMessage) {
        super(detailMessage);
    }

}
