/*
 * An unchecked exception that carries a message and its cause.
 */
package com.adobe.fmdita.exception;

public class GuidesException extends RuntimeException {

    public GuidesException(String message, Throwable cause) {
        super(message, cause);
    }
}
