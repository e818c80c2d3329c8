package com.solberen.android.easyapp.base.menuitems;

/**
 * The common type of the items a screen adds to the toolbar's options menu; each subclass adds
 * its item to the menu in its constructor.
 */
public abstract class EAOptionsMenuBaseItem {
}
