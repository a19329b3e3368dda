package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

/**
 * The warning screen for callers that wait for the user's answer: RESULT_OK when the button was
 * pressed, RESULT_CANCELED when the warning was dismissed otherwise.
 */
public class WarningResultActivity extends WarningActivity {

    @Override
    protected void onConfirmed() {
        setResult(RESULT_OK);
        finish();
    }
}
