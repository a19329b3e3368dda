/*
 * Callback for navigation button clicks: back, skip or transfer.
 */
package com.minonia.mct.android.ui.launcher;

public interface IContentListFragmentInterface {
    enum NavButton {
        BACK,
        SKIP,
        TRANSFER
    };


    void onNavButtonClicked(NavButton b);
}
