package com.solberen.android.easyapp.base.interfaces;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * Receives the module data once EANetworkingManager has parsed it; the widget is null when the
 * response could not be read.
 */
public interface EAWdgetDataJsonResponseCallback {
    /**
     * Check widget for null before reading its traits or children.
     */
    void dataReceived(EAWidget widget);
}
