/*
 * Unchecked exception, so callers are not forced to catch it; the error code is kept separate from
 * the readable message.
 */
package com.privebex.sdk;

/** Thrown when init fails; carries the error code reported in OnInitResult. */
public final class SdkInitException extends RuntimeException {
    private final String errorCode;

    public SdkInitException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
