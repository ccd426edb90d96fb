/*
 * Checked exception carrying an optional detail message, with serialVersionUID fixed at 1.
 */
package com.zenranor.jatools.exception;

public class FileIOException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileIOException() {
        super();
    }

    public FileIOException(String detailMessage) {
        super(detailMessage);
    }

}
