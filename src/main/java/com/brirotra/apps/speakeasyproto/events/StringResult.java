/*
 * Holds one string value on success, or an error code and message on failure, in which case value
 * is null.
 */
package com.brirotra.apps.speakeasyproto.events;

/**
 * A result resolving to a string, with success or error status.
 */
public class StringResult {
    public final boolean success;
    public final String value;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful value result.
     *
     * @param value Value to return
     */
    public StringResult(String value) {
        this.success = true;
        // A success may itself carry a null value, so a null value alone does not mean failure;
        // check success.
        this.value = value;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed value result with a given error code and message.
     */
    public StringResult(int errorCode, String errorMessage) {
        success = false;
        value = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
