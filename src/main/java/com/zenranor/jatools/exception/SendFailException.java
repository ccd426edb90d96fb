/*
 * Checked exception with an optional message; send2 throws it for certificate failures, StatusCode
 * for most 400s.
 */
package com.zenranor.jatools.exception;

public class SendFailException extends Exception {
    private static final long serialVersionUID = 1L;

    public SendFailException() {
        super();
    }

    public SendFailException(String detailMessage) {
        super(detailMessage);
    }

}
