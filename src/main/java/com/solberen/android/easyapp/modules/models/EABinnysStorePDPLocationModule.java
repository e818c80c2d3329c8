package com.solberen.android.easyapp.modules.models;

/**
 * Binny's store variant that only changes the type; lookups and children come from the parent.
 */
public class EABinnysStorePDPLocationModule extends EABinnysStoreModule {
}
