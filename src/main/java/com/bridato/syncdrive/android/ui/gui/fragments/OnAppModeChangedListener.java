package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.Constants;

/**
 * Told when the screens are set up for a new authentication stage.
 */
public interface OnAppModeChangedListener {

    void onAppModeChanged(Constants.AuthResponseStage stage, boolean configLoaded);
}
