/*
 * Wraps either a list of allowances or an error as one immutable value. The list constructor marks
 * success with code 0 and no message, and the error constructor marks failure with a null list.
 */
package com.brirotra.apps.speakeasyproto.events;

import com.brirotra.apps.speakeasyproto.model.Allowance;

import java.util.List;

/**
 * A result resolving to a list of Allowance models, with success or error status.
 */
public class AllowanceListResult {
    public final boolean success;
    public final List<Allowance> allowances;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful list result.
     *
     * @param allowances An item list
     */
    public AllowanceListResult(List<Allowance> allowances) {
        this.success = true;
        // The caller's list is stored as passed, not copied, so later changes made through the
        // caller's reference show through here.
        this.allowances = allowances;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed list result with a given error code and message.
     */
    public AllowanceListResult(int errorCode, String errorMessage) {
        success = false;
        allowances = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
