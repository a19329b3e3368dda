package com.bridato.syncdrive.android.ui.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.minonia.util.Log;

/**
 * Hosts the in-app feedback of the new phone: the score question, then the comments, then goes on
 * to the end of the session (the stopped-transfer summary when the transfer was stopped, else the
 * exit screen). Extras: "name" (tag of the first fragment), "feedback_type" (0 after a finished
 * transfer, 3 after a stopped one) and "stop_summary_type" (the stop reason).
 */
public class InAppFeedbackActivity extends BaseActivity implements FragmentsReplaceableInterface {

    private static final String LOG_TAG = "InAppFeedbackActivity";

    private int mFeedbackType;
    private int mStopReason;
    private String mCurrentTag;
    private FrameLayout mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new FrameLayout(this);
        mContainer.setId(View.generateViewId());
        setContentView(mContainer);

        Intent intent = getIntent();
        mFeedbackType = intent.getIntExtra("feedback_type", 0);
        mStopReason = intent.getIntExtra("stop_summary_type", 0);
        String name = intent.getStringExtra("name");
        if (savedInstanceState == null) {
            showFragment(InAppFeedbackCommentsFragment.TAG.equals(name) ? InAppFeedbackCommentsFragment.TAG
                    : InAppFeedbackQuestionFragment.TAG);
        } else {
            mCurrentTag = savedInstanceState.getString("current_tag");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_tag", mCurrentTag);
    }

    private void showFragment(String tag) {
        Fragment fragment = InAppFeedbackCommentsFragment.TAG.equals(tag) ? new InAppFeedbackCommentsFragment()
                : new InAppFeedbackQuestionFragment();
        Bundle args = new Bundle();
        args.putInt("feedback_type", mFeedbackType);
        fragment.setArguments(args);
        mCurrentTag = tag;
        mLog.d(LOG_TAG, "showFragment(%s), feedback_type=%d", tag, mFeedbackType);
        getSupportFragmentManager().beginTransaction().replace(mContainer.getId(), fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * Called by a fragment that is done. The score question hands over to the comments when the
     * user gave a score; the comments, or a declined question, end the feedback.
     */
    @Override
    public void replaceFragment(Bundle args) {
        if (InAppFeedbackQuestionFragment.TAG.equals(mCurrentTag) && args != null
                && args.getInt(InAppFeedbackQuestionFragment.EXTRA_SCORE, 0) > 0) {
            showFragment(InAppFeedbackCommentsFragment.TAG);
            return;
        }
        finishFeedback();
    }

    private void finishFeedback() {
        Intent next;
        if (mStopReason != 0) {
            next = new Intent(this, ClientTransferStoppedSummaryActivity.class);
            next.putExtra("stop_summary_type", mStopReason);
        } else {
            next = new Intent(this, ClientExitActivity.class);
        }
        next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();
    }

    @Override
    public Log getLog() {
        return mLog;
    }

    @Override
    public void onBackPressed() {
        // Back skips the rest of the feedback.
        finishFeedback();
    }
}
