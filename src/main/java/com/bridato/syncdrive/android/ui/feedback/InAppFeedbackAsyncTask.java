package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

/**
 * Decides, at the end of the transfer on the new phone, whether the in-app feedback is offered,
 * and opens it or the exit screen. Feedback is offered once: not after it was completed, and not
 * when the feedback score of the session says that the app crashed.
 */
public class InAppFeedbackAsyncTask extends AsyncTask<MobileContentTransfer, Void, Boolean> {

    private static final String TAG = "InAppFeedbackAsyncTask";

    private final Log mLog;
    private final Context mContext;
    private final PreferencesEndPoint mPreferencesEndPoint;
    private final int mFeedbackType;
    private boolean mIsLaunchedFromNotification;

    public InAppFeedbackAsyncTask(Log log, Context context, PreferencesEndPoint preferencesEndPoint,
            int feedbackType) {
        mLog = log;
        mContext = context;
        mPreferencesEndPoint = preferencesEndPoint;
        mFeedbackType = feedbackType;
    }

    public void setIsLaunchedFromNotification(boolean isLaunchedFromNotification) {
        mIsLaunchedFromNotification = isLaunchedFromNotification;
    }

    @Override
    protected Boolean doInBackground(MobileContentTransfer... params) {
        return isFeedbackToBeShown(params.length > 0 ? params[0] : null);
    }

    boolean isFeedbackToBeShown(MobileContentTransfer mobileContentTransfer) {
        if (mPreferencesEndPoint.getBooleanPreference("feedback_completed")) {
            return false;
        }
        FeedbackScore score = mobileContentTransfer != null ? mobileContentTransfer.getFeedbackScore() : null;
        boolean crashed = score != null && score.isAppCrashed();
        mLog.d(TAG, "feedback score=%s, crashed=%b", score == null ? "none" : String.valueOf(score.getScore()),
                crashed);
        return !crashed;
    }

    @Override
    protected void onPostExecute(Boolean show) {
        Intent intent;
        if (Boolean.TRUE.equals(show)) {
            mPreferencesEndPoint.saveIntPreference("FEEDBACK_TYPE", mFeedbackType);
            intent = new Intent(mContext, InAppFeedbackActivity.class);
            intent.putExtra("name", InAppFeedbackQuestionFragment.TAG);
            intent.putExtra("feedback_type", mFeedbackType);
        } else {
            intent = new Intent(mContext, ClientExitActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mIsLaunchedFromNotification) {
            // Back from the notification the old task may be gone: start the next screen afresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        mLog.d(TAG, "open %s", intent.getComponent());
        mContext.startActivity(intent);
    }
}
