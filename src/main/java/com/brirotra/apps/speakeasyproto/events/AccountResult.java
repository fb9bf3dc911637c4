/*
 * Carries the outcome of an account operation: either a success holding an Account, or a failure
 * holding an error code and message with no account. The base class is abstract, and its six
 * nested subclasses add no state and only forward both constructors, so the concrete class alone
 * tells which kind of outcome is being reported. All fields are final and public, set once by
 * whichever constructor runs.
 */
package com.brirotra.apps.speakeasyproto.events;

import com.brirotra.apps.speakeasyproto.model.Account;

/**
 * A result resolving to an account, with success or error status.
 */
public abstract class AccountResult {
    /**
     * Check this before reading account, because the failure constructor always leaves account
     * null.
     */
    public final boolean success;
    public final Account account;
    public final int errorCode;
    public final String errorMessage;

    /**
     * Construct a successful account result.
     *
     * @param account An account
     */
    public AccountResult(Account account) {
        this.success = true;
        this.account = account;
        // Successes always carry code 0 and a null message, but the failure constructor accepts
        // any code, including 0, so test success rather than the code.
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * Construct a failed account result with a given error code and message.
     */
    public AccountResult(int errorCode, String errorMessage) {
        success = false;
        account = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static class ActiveResult extends AccountResult {
        public ActiveResult(Account account) { super(account); }
        public ActiveResult(int errorCode, String errorMessage) { super(errorCode, errorMessage); }
    }

    public static class PendingResult extends AccountResult {
        public PendingResult(Account account) { super(account); }
        public PendingResult(int errorCode, String errorMessage) { super(errorCode, errorMessage); }
    }

    public static class CancelledResult extends AccountResult {
        public CancelledResult(Account account) { super(account); }
        public CancelledResult(int errorCode, String errorMessage) { super(errorCode, errorMessage); }
    }

    public static class FailedResult extends AccountResult {
        public FailedResult(Account account) { super(account); }
        public FailedResult(int errorCode, String errorMessage) { super(errorCode, errorMessage); }
    }

    public static class ExpiredResult extends AccountResult {
        public ExpiredResult(Account account) { super(account); }
        public ExpiredResult(int errorCode, String errorMessage) { super(errorCode, errorMessage); }
    }

    public static class DeclinedResult extends AccountResult {
        public DeclinedResult(Account account) { super(account); }
        public DeclinedResult(int errorCode, String errorMessage) { super(errorCode, errorMessage); }
    }
}
