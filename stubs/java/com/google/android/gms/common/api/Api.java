// Stand-in for Google Play services, written for this project.
package com.google.android.gms.common.api;

/**
 * Names a Play services API that a client is built for.
 */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
