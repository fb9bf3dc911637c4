/*
 * Holds a list of strings, kept in names, on success, or an error code and message with a null
 * list on failure. A success always pairs with code 0 and no message.
 */
package com.brirotra.apps.speakeasyproto.events;

import java.util.List;

/**
 * A result resolving to a list of strings, with success or error status.
 */
public class StringListResult {
    public final boolean success;
    public final List<String> names;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful list result.
     *
     * @param names A name list
     */
    public StringListResult(List<String> names) {
        this.success = true;
        // The caller's list is kept as is, not copied.
        this.names = names;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed list result with a given error code and message.
     */
    public StringListResult(int errorCode, String errorMessage) {
        success = false;
        names = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
