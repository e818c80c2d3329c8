package com.solberen.android.easyapp.base.interfaces;

/**
 * Receives the body of a successful EANetworkingManager.submitRequest.
 */
public interface EANetworkingManagerPostCallback {
    /**
     * This is only called for a successful request, with the whole response body.
     */
    void receivedPostResponseAsString(String response);
}
