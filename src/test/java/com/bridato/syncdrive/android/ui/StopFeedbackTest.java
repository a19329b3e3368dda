package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The feedback after the user stops a transfer: the "Other" reason takes Submit only with a
 * comment.
 */
@RunWith(RobolectricTestRunner.class)
public class StopFeedbackTest {

    @Test
    public void otherReasonNeedsAComment() {
        Application app = TransferScreensSupport.startTransferService();
        TransferScreensSupport.open(ClientInProgressActivity.class).launchFeedbackCancelActivity();
        InAppFeedbackActivity feedback = TransferScreensSupport.open(InAppFeedbackActivity.class,
                TransferScreensSupport.nextScreen(app, 1000));
        View comments = feedback.getSupportFragmentManager().findFragmentByTag(InAppFeedbackCommentsFragment.TAG)
                .getView();
        ListView reasons = comments.findViewById(R.id.list);
        Button submit = comments.findViewById(R.id.button_submit);
        View other = null;
        for (int i = 0; i < reasons.getAdapter().getCount(); i++) {
            View row = reasons.getAdapter().getView(i, null, reasons);
            if (app.getString(R.string.cancel_feedback_Other_option)
                    .contentEquals(((TextView) row.findViewById(R.id.label)).getText())) {
                other = row;
            }
        }
        assertNotNull("an Other reason", other);
        other.performClick();
        assertFalse(submit.isEnabled());
        ((EditText) comments.findViewById(R.id.comments_text)).setText("The cable was too short");
        assertTrue(submit.isEnabled());
    }
}
