package com.solberen.android.easyapp.base.exceptions;

/**
 * An error the app reports to the user and recovers from.
 */
public class EAException extends Exception {
    /**
     * EAExceptionHandler shows this message to the user as it stands.
     */
    public EAException(String message) {
        super(message);
    }
}
