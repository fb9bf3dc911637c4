/*
 * Holds an untyped list of items on success, or an error code and message with a null list on
 * failure. Callers cast each element to the type they expect.
 */
package com.brirotra.apps.speakeasyproto.events;

import java.util.List;

/**
 * A result resolving to a list of objects, with success or error status.
 */
public class ObjectListResult {
    public final boolean success;
    public final List<Object> items;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful list result.
     *
     * @param items An object list
     */
    public ObjectListResult(List<Object> items) {
        this.success = true;
        // The given list is kept as is, without copying, and may itself be null.
        this.items = items;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed list result with a given error code and message.
     */
    public ObjectListResult(int errorCode, String errorMessage) {
        success = false;
        items = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
