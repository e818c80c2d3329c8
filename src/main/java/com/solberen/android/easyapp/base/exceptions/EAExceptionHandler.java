package com.solberen.android.easyapp.base.exceptions;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.solberen.android.easyapp.EAConstants;

/**
 * Reports an EAException to the user; a fatal one also closes the activity that met it.
 */
public class EAExceptionHandler {

    public static void handleEaException(Activity activity, EAException exception) {
        Log.e(EAConstants.EA_LOG_TAG, exception.getMessage(), exception);
        // Toast.show needs a thread with a Looper, normally the main thread.
        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
        // Other EAExceptions leave the user on the same screen.
        if (exception instanceof EAFatalErrorException) {
            activity.finish();
        }
    }
}
