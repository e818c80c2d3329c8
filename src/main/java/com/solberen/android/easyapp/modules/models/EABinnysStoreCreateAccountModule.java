/*
 * Takes EABinnysAccountModule's URL, country and state getters unchanged and builds no children.
 */
package com.solberen.android.easyapp.modules.models;

public class EABinnysStoreCreateAccountModule extends EABinnysAccountModule {
}
