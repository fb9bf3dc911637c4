/*
 * Reports a list of charges with an accompanying message on success, or an error code and message
 * on failure, with the unused fields set to null or 0.
 */
package com.brirotra.apps.speakeasyproto.events;

import com.brirotra.apps.speakeasyproto.model.Charge;

import java.util.List;

/**
 * A result resolving to a list of Charge models, with success or error status.
 */
public class ChargesResult {
    public final boolean success;
    public final List<Charge> charges;
    public final String message;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful list result.
     *
     * @param charges A charge list
     */
    public ChargesResult(List<Charge> charges, String message) {
        this.success = true;
        this.charges = charges;
        // This is separate from errorMessage: only the success path sets message and the failure
        // path nulls it, so the two never both hold text.
        this.message = message;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed list result with a given error code and message.
     */
    public ChargesResult(int errorCode, String errorMessage) {
        success = false;
        charges = null;
        message = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
