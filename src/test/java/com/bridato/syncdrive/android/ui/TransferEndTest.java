package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackQuestionFragment;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.storage.preferences.PreferencesEndPointImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The end of the session on the new phone: the summary's Next leads to the feedback (once) or to
 * the exit; the feedback score is kept for the other phone; the exit opens the store for the apps
 * picked during the transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferEndTest {

    private Application app;
    private PreferencesEndPoint prefs;

    @Before
    public void setUp() {
        app = TransferScreensSupport.startTransferService();
        prefs = new PreferencesEndPointImpl(app, app.getString(R.string.application_label));
    }

    @Test
    public void summaryNextOffersFeedbackAndTheScoreIsKeptForThePeer() {
        Mct.getInstance().setFeedbackScore(null);
        ClientTransferSummaryActivity summary = TransferScreensSupport.open(ClientTransferSummaryActivity.class);
        summary.findViewById(R.id.next_btn).performClick();
        Intent next = TransferScreensSupport.nextScreen(app, 10000);
        assertNotNull("a screen after the summary", next);
        assertEquals(InAppFeedbackActivity.class.getName(), next.getComponent().getClassName());

        InAppFeedbackActivity feedback = TransferScreensSupport.open(InAppFeedbackActivity.class, next);
        View question = feedback.getSupportFragmentManager().findFragmentByTag(InAppFeedbackQuestionFragment.TAG).getView();
        find(question, RatingBar.class, null).setRating(4f);
        find(question, Button.class, app.getString(R.string.mct_button_contuine)).performClick();
        TransferScreensSupport.waitFor(2000, () -> feedback.getSupportFragmentManager()
                .findFragmentByTag(InAppFeedbackCommentsFragment.TAG) != null);

        FeedbackScore score = Mct.getInstance().getFeedbackScore();
        assertNotNull("score kept for the peer", score);
        assertEquals(4, score.getScore());
        assertEquals(1, prefs.getIntPreference("feedback_status", 0));
        assertNotNull("comments follow the score",
                feedback.getSupportFragmentManager().findFragmentByTag(InAppFeedbackCommentsFragment.TAG));
    }

    @Test
    public void feedbackIsNotOfferedAgainOrAfterACrash() {
        prefs.saveBooleanPreference("feedback_completed", true);
        ClientTransferSummaryActivity summary = TransferScreensSupport.open(ClientTransferSummaryActivity.class);
        summary.findViewById(R.id.next_btn).performClick();
        Intent next = TransferScreensSupport.nextScreen(app, 10000);
        assertEquals(ClientExitActivity.class.getName(), next.getComponent().getClassName());

        prefs.saveBooleanPreference("feedback_completed", false);
        Mct.getInstance().setFeedbackScore(new FeedbackScore(0, true));
        summary.findViewById(R.id.next_btn).performClick();
        next = TransferScreensSupport.nextScreen(app, 10000);
        assertEquals(ClientExitActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void exitOpensTheStoreForThePickedAppsOnlyOnce() {
        prefs.saveIntPreference("recommend_status", 1);
        prefs.saveBooleanPreference("download_app_stop", false);
        prefs.saveStringPreference("download_app_bundle", "com.example.one,com.example.two");
        ClientExitActivity exit = TransferScreensSupport.open(ClientExitActivity.class);
        shadowOf(app).clearNextStartedActivities();

        exit.findViewById(R.id.exit_btn).performClick();
        exit.findViewById(R.id.exit_btn).performClick();

        java.util.TreeSet<String> opened = new java.util.TreeSet<>();
        int views = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                opened.add(String.valueOf(started.getData()));
                views++;
            }
        }
        assertEquals("[market://details?id=com.example.one, market://details?id=com.example.two]", opened.toString());
        assertEquals("each store page once", 2, views);
        assertTrue("the choice is used once", android.text.TextUtils.isEmpty(prefs.getStringPreference("download_app_bundle")));
        assertTrue(prefs.getBooleanPreference("recommendation_completed"));
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || (root instanceof Button && text.contentEquals(((Button) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
