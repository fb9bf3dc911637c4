/*
 * Holds either one Allowance on success or an error code and message on failure, fixed at
 * construction. Readers test success first, since a failure leaves allowance null.
 */
package com.brirotra.apps.speakeasyproto.events;

import com.brirotra.apps.speakeasyproto.model.Allowance;

/**
 * A result resolving to an Allowance model, with success or error status.
 */
public class AllowanceResult {
    public final boolean success;
    public final Allowance allowance;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful allowance result.
     * @param allowance Allowance result
     */
    public AllowanceResult(Allowance allowance) {
        this.success = true;
        this.allowance = allowance;
        // Code 0 means no error here, but a failure may also be built with code 0.
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed allowance result with a given error code and message.
     */
    public AllowanceResult(int errorCode, String errorMessage) {
        this.success = false;
        this.allowance = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
