/*
 * Checked exception with an optional message; send2 throws it for non-certificate write failures,
 * StatusCode for 408.
 */
package com.zenranor.jatools.exception;

public class SendTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    public SendTimeoutException() {
        super();
    }

    public SendTimeoutException(String detailMessage) {
        super(detailMessage);
    }

}
