/*
 * Activity base whose offering hooks are all no-ops: doMdoOffering reports false, the register,
 * unregister, start and feedback hooks and the static setOfferingCtn do nothing, and onCreate only
 * delegates to RootActivity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;

public class MobileDeviceOffersBaseActivity extends RootActivity {

    protected static final String TAG = "MobileDeviceOffersBaseActivity";

    public static void setOfferingCtn(String ctn) {
        // Does nothing in base version
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    protected boolean doMdoOffering() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void doMdoRegister(DataCollectionWrapper wrapper) {

    }

    protected void doMdoUnregister() {

    }

    protected void doMdoStart(PreferencesEndPoint prefEndPoint) {

    }
    
    protected void launchAppFeedbackActivity(){}
}
