package com.minonia.android.ui.adapters;

import android.widget.ListAdapter;

/**
 * {@link ListAdapter} used by the slides UI elements.
 */
public interface SlidesAdapter extends ListAdapter {
    /**
     * Gets the adapter type. It is a user-defined string.
     */
    public String getAdapterType();    
}
