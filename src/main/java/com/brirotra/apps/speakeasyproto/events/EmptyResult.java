/*
 * Signals only whether an operation succeeded, with an error code and message on failure. The
 * no-argument constructor means success with code 0 and a null message, and the final fields fix
 * each instance at construction.
 */
package com.brirotra.apps.speakeasyproto.events;

/**
 * A result resolving to nothing, with success or error status.
 */
public class EmptyResult {
    public final boolean success;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful empty result.
     */
    public EmptyResult() {
        this.success = true;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed empty result with a given error code and message.
     */
    public EmptyResult(int errorCode, String errorMessage) {
        success = false;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
