/*
 * Empty subclass that takes all its data handling from EAShopifyStoreModule.
 */
package com.solberen.android.easyapp.modules.models;

public class EAShopifyStoreNativeShippingAddressModule extends EAShopifyStoreModule {}
