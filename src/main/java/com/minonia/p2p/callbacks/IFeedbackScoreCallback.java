/*
 * Receives a FeedbackScore on success, or notReady with a retryAfter integer and a Progress value.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Progress;

public interface IFeedbackScoreCallback extends IClientRequestCallback {
	void success(FeedbackScore score);
	void notReady(int retryAfter, Progress progress);
}
