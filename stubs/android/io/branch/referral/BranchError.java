package io.branch.referral;

/**
 * Stand-in for the Branch SDK's error: the message of a failed Branch call.
 */
public class BranchError {

    /**
     * The SDK's error also has a code.
     */
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
