/*
 * Handles the reply to a feedback-score request: a non-null score is stored on the Mct singleton.
 * Success, notReady and error all set the wrapper's feedbackRetrieved flag, which marks the
 * request as finished whether or not a score arrived; onUnauthorized leaves the flag unchanged.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.callbacks.IFeedbackScoreCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Progress;

class FeedbackScoreCallback implements IFeedbackScoreCallback {

    final ServiceWrapperStub outer;

    FeedbackScoreCallback( final ServiceWrapperStub outer ) {
        this.outer = outer;
    }

    @Override
    public void success(final FeedbackScore feedbackScore) {
        Logging.logInfo("mobileContentTransfer_Service", "client has received feedback score response successfully");
        // This is set before the null check, so a null score still counts as retrieved.
        outer.serviceWrapper.feedbackRetrieved = true;
        if (feedbackScore != null) {
            Mct.getInstance().setFeedbackScore(feedbackScore);
        } else {
            Logging.logDebug("mobileContentTransfer_Service", "getFeedbackScore -- feedback object null");
        }
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void notReady(final int retryAfter, final Progress progress) {
        // A not-ready reply is treated as finished, and this callback makes no retry.
        outer.serviceWrapper.feedbackRetrieved = true;
    }

    @Override
    public void error(final P2PException ex) {
        outer.serviceWrapper.feedbackRetrieved = true;
    }
}
