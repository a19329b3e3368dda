/*
 * Returns the feedback score as JSON without encryption. executeCall only fetches the score, and
 * processResult maps it to a response. A null score gives 204 with a not-ready message, and a
 * score gives 200 with one-space-indented JSON passed through streamFromStream. Any exception
 * inside processResult, including one from convertJson, gives 500. The request headers and
 * parameters are not passed to getFeedbackScore.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedbackScore extends ResponseHandler {

    public GetFeedbackScore(ILogging logging,
                            IConfiguration configuration,
                            IServerCallback callbackHandler,
                            String token,
                            Encryption encryption,
                            Map<String, String> headers,
                            Map<String, String> parameters)
    {
        super(logging, configuration, callbackHandler, token, encryption, headers, parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
        // The callback is called before processResult's try, so exceptions it throws are not
        // converted into a 500 response.
        return processResult(callback.getFeedbackScore());
    }

    /**
     * Kept as a separate method that processResult calls for the conversion.
     */
    JSONObject convertJson(FeedbackScore score) throws JSONException{
        return new JSONHelper().asJson(score);
    }

    HttpEngine.Response processResult(FeedbackScore score){
        try{
            HttpEngine.Response res;
            if(score == null){
                logging.logInfo("server GetFeedbackScore processResult -- no ready");
                // 204 signals that the score is not computed yet, not that the request failed.
                res = createResponse(HttpStatus.NO_CONTENT, "", "The feedback score is not ready");
            } else {

                logging.logInfo("server GetFeedbackScore processResult -- calling convertJson");
                JSONObject obj = convertJson(score);
                // getBytes uses the platform default charset.
                InputStream stream = new ByteArrayInputStream(obj.toString(1).getBytes());
                res = createResponse(HttpStatus.OK, "application/json", streamFromStream(stream));
            }
            return res;
        }catch (Exception e) {
            // The exception is logged before the generic 500 response replaces it.
            logging.logError("GetFeedbackScore", e);
            return createInternalServerErrorResponse();
        }
    }
}
