package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shows a message to the user on the warning screen.
 */
@Singleton
public class WarningFactory {

    @Inject
    public WarningFactory() {
    }

    /**
     * Shows the warning above the given screen.
     */
    public void showWarning(Activity activity, String message) {
        activity.startActivity(newWarningIntent(activity, message));
    }

    /**
     * Shows the warning from a context that is not a screen, such as the application.
     */
    public void showWarningNewTask(Context context, String message) {
        Intent intent = newWarningIntent(context, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Intent newWarningIntent(Context context, String message) {
        Intent intent = new Intent(context, WarningActivity.class);
        intent.putExtra(WarningActivity.BODY_FULL, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
