package com.bridato.syncdrive.android.ui.p2p.activities;

import android.widget.TabHost;

/**
 * Tab listener of the pairing screen's Wi-Fi and cable tabs: passes on the new tab with its
 * position, which is the transfer type the tab stands for (0 the first tab, 1 the second).
 */
public abstract class MctTabChangeListener implements TabHost.OnTabChangeListener {

    private final TabHost mTabHost;

    public MctTabChangeListener(TabHost tabHost) {
        mTabHost = tabHost;
    }

    public abstract void onTabChanged(String tabId, int transferType);

    @Override
    public void onTabChanged(String tabId) {
        onTabChanged(tabId, mTabHost.getCurrentTab());
    }
}
