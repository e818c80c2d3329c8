package com.solberen.android.easyapp.base.exceptions;

/**
 * The API proxy's base URL is not configured.
 */
public class FailedToResolveSolberenUrlException extends Exception {
    /**
     * Not an EAException, so handleEaException does not accept it.
     */
    public FailedToResolveSolberenUrlException(String message) {
        super(message);
    }
}
