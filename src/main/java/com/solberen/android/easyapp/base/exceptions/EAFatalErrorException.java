package com.solberen.android.easyapp.base.exceptions;

/**
 * An error after which the screen that met it cannot go on.
 */
public class EAFatalErrorException extends EAException {
    /**
     * EAExceptionHandler finishes the activity after showing this message.
     */
    public EAFatalErrorException(String message) {
        super(message);
    }
}
