/*
 * Reports success or failure of an operation that returns nothing. Failure adds an error code and
 * message, while success leaves the code at 0 and the message null, the same shape as EmptyResult.
 */
package com.brirotra.apps.speakeasyproto.events;

/**
 * A result resolving to nothing, with success or error status.
 */
public class VoidResult {
    public final boolean success;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful void result.
     */
    public VoidResult() {
        this.success = true;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed void result with a given error code and message.
     */
    public VoidResult(int errorCode, String errorMessage) {
        success = false;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
