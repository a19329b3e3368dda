/*
 * Polls the peer's /getfeedbackscore endpoint for a feedback score and reports to an
 * IFeedbackScoreCallback, which can be told the score is not ready along with a progress value.
 * run builds the connection from createUrl, fetches the status through getAuthResponse and hands
 * both to processResponse. processResponse decides between success, notReady and an exception.
 * Exceptions from processResponse flow back to run's catch blocks, which turn them into error or,
 * for a P2PAuthException, onUnauthorized.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IFeedbackScoreCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetFeedbackScore extends CallbackRequestHandler {
	private final IFeedbackScoreCallback callback;

	public GetFeedbackScore(ILogging logging,
                            IConfiguration configuration,
                            IPeer peer,
                            String sessionId,
                            Encryption encryption,
                            int timeout,
                            IFeedbackScoreCallback callback) {
		super(logging, configuration, peer, sessionId, encryption, timeout);

		this.callback = callback;
	}

	/**
	 * Supplies the request path that run passes to getBaseConnection.
	 */
	String createUrl() {
		return new String("/getfeedbackscore");
	}

	@Override
	protected void run() {
		HttpURLConnection connection = null;
		try {
			connection = getBaseConnection(createUrl());
			connection.setRequestMethod("GET");
			int response = getAuthResponse(connection);
			processResponse(connection, response);
		} catch(IOException e) {
			callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			callback.onUnauthorized();
		} catch (P2PJsonException e) {
			callback.error(e);
		} catch (P2PHttpException e) {
			callback.error(e);
		} catch(P2PException e) {
			callback.error(e);
		} finally {
			safeClose(connection);
		}
	}

	/**
	 * OK and SERVICE_READY lead to a parsed score, and NO_CONTENT and PARTIAL_CONTENT lead to
	 * notReady with a progress value. Any other status is thrown as a P2PHttpException for run to
	 * report.
	 */
	void processResponse(HttpURLConnection connection, int responseCode) throws P2PException, IOException {
		logging.logInfo("Client GetFeedbackScore.processResponse, response is " + String.valueOf(responseCode));

		if (responseCode == HttpStatus.OK.getRequestStatus() || responseCode == HttpStatus.SERVICE_READY.getRequestStatus()) {
			logging.logInfo("client GetFeedbackScore.processResponse, creating JSON Object");

			JSONObject jobj = null;

			FeedbackScore fScore = null;

			// Any parse failure is only logged here and leaves fScore null. The check below turns
			// that null into a P2PException, so malformed JSON reaches the callback as an error
			// with the message "Item collection is null".
			try {
				jobj = new JSONObject(MinoniaIOUtils.toString(getInputStream(connection)));
				fScore = new JSONHelper().feedbackScoreFromJson(jobj);
				logging.logInfo("client GetFeedbackScore.processResponse, JSON Object created");
			}
			catch(Exception e) {
				logging.logInfo("client GetFeedbackScore.processResponse - unable to parse json object.");
			}

			if (fScore == null) {
				throw new P2PException("Item collection is null");
			}

			logging.logInfo("client GetFeedbackScore.processResponse, success");

			callback.success(fScore);
		} else if (responseCode == HttpStatus.NO_CONTENT.getRequestStatus() || responseCode == HttpStatus.PARTIAL_CONTENT.getRequestStatus()) {
			logging.logInfo("client GetFeedbackScore.processResponse, partial/no content");
			int percentageVal = 0;

			// The progress-percentage header is optional; when it is absent or not an integer,
			// notReady gets 0. For example, "40" gives 40 and "40%" gives 0.
			String percentage = connection.getHeaderField("progress-percentage");

			if (percentage != null) {
				logging.logInfo("client GetFeedbackScore.processResponse, percentage is " + percentage);

				try {
					percentageVal = Integer.valueOf(percentage);
				}
				catch(Exception e) {
					logging.logInfo("client GetFeedbackScore.processResponse - unable to parse percentage.");
				}
			}

			// The second argument passed to notReady is always null on this path.
			callback.notReady(percentageVal, null);
		} else {
			logging.logError("client GetFeedbackScore.processResponse, throwing exception");
			throw new P2PHttpException(responseCode, connection.getResponseMessage());
		}
	}

}
