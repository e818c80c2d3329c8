// Stand-in for Google Play services, written for this project.
package com.google.android.gms.common;

/**
 * Why a client could not connect.
 */
public final class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
