package com.bridato.syncdrive.android.ui.feedback;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.storage.preferences.PreferencesEndPoint;

import javax.inject.Inject;

/**
 * First step of the in-app feedback: the user scores the transfer (one to five stars) or declines.
 * The score is kept as the session's feedback score, which the peer reads over the P2P link, and
 * in the data collection; "feedback_status" records whether feedback was given.
 */
public class InAppFeedbackQuestionFragment extends AbstractBaseFragment implements View.OnClickListener {

    public static final String TAG = "InAppFeedbackQuestion";
    public static final String EXTRA_SCORE = "feedback_score";
    public static final int MAX_SCORE = 5;

    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    protected MobileContentTransfer mMobileContentTransfer;
    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;

    private RatingBar mRatingBar;
    private Button mContinueButton;
    private Button mNoThanksButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(getActivity());
        title.setText(R.string.application_label);
        root.addView(title);

        mRatingBar = new RatingBar(getActivity());
        mRatingBar.setNumStars(MAX_SCORE);
        mRatingBar.setStepSize(1f);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mContinueButton.setEnabled(rating >= 1f);
            }
        });
        root.addView(mRatingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mContinueButton = new Button(getActivity());
        mContinueButton.setText(R.string.mct_button_contuine);
        mContinueButton.setEnabled(false);
        mContinueButton.setOnClickListener(this);
        root.addView(mContinueButton);

        mNoThanksButton = new Button(getActivity());
        mNoThanksButton.setText(R.string.mct_recommendation_button_nothanks);
        mNoThanksButton.setOnClickListener(this);
        root.addView(mNoThanksButton);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v == mContinueButton) {
            submitScore(Math.round(mRatingBar.getRating()));
        } else if (v == mNoThanksButton) {
            mPreferencesEndPoint.saveIntPreference("feedback_status", 0);
            done(null);
        }
    }

    /**
     * Keeps a score from 1 to MAX_SCORE; anything else is refused.
     */
    void submitScore(int score) {
        if (score < 1 || score > MAX_SCORE) {
            return;
        }
        mLog.d(TAG, "feedback score=%d", score);
        FeedbackScore feedbackScore = mMobileContentTransfer.getFeedbackScore();
        boolean crashed = feedbackScore != null && feedbackScore.isAppCrashed();
        mMobileContentTransfer.setFeedbackScore(new FeedbackScore(score, crashed));
        mPreferencesEndPoint.saveIntPreference("feedback_status", 1);
        if (mDataCollectionWrapper != null && mDataCollectionWrapper.getLocalCollection() != null
                && mDataCollectionWrapper.getLocalCollection().getNpValues() != null) {
            mDataCollectionWrapper.getLocalCollection().getNpValues().setString("feedbackScore",
                    String.valueOf(score));
        }
        Bundle args = new Bundle();
        args.putInt(EXTRA_SCORE, score);
        done(args);
    }

    private void done(Bundle args) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) activity).replaceFragment(args);
        }
    }
}
