package com.solberen.android.easyapp.base.fragments;

import android.widget.ListAdapter;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The adapter a list screen fills with its rows.
 */
public interface EABaseAdapter extends ListAdapter {

    /**
     * EASingleListViewAdapter's clear also resets its display settings, not only its items.
     */
    void clear();

    void add(EAObject object);

    EAObject getItem(int position);
}
