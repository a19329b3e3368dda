/*
 * Hands NAB call outcomes to a NabResultHandler on the thread whose Looper mHandler is bound to.
 * Each sendResult wraps the handler and either the success data or an exception in a NabResult,
 * then posts it as MSG_SEND_RESULT; handleMessage later unwraps it and calls deliver. This lets
 * results be sent from a background thread while the callbacks run on the Looper thread.
 */
package com.minonia.syncdrive.android.nab;

import android.os.Handler;
import android.os.Message;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

import java.util.Map;

public class NabResultLauncher {
    private static final int MSG_SEND_RESULT = 1;

    /**
     * Holds one outcome: the exception constructor leaves action and params null, the success
     * constructor leaves exception null, and deliver uses that to choose the callback.
     */
    private class NabResult {
        private final NabResultHandler handler;
        private final NabActions actions;
        private final Map<String, Object> params;
        private final NabException exception;

        public NabResult(NabResultHandler handler, NabException nabException) {
            super();
            this.handler = handler;
            this.actions = null;
            this.params = null;
            exception = nabException;
        }

        public NabResult(NabResultHandler handler, NabActions actions, Map<String, Object> params) {
            super();
            this.handler = handler;
            this.actions = actions;
            this.params = params;
            exception = null;
        }

        /**
         * A null handler drops the result; a set exception always wins over data.
         */
        public void deliver() {
            if (handler != null) {
                if (exception != null) {
                    handler.onNabCallFail(exception);
                } else {
                    handler.onNabCallSuccess(actions, params);
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this launcher, so
     * that thread must have a Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_RESULT:
                    // Messages of any other type or payload are ignored.
                    if (msg.obj != null && msg.obj instanceof NabResult) {
                        NabResult result = (NabResult) msg.obj;
                        result.deliver();
                    }
                    break;
            }
        }
    };

    /**
     * The map is kept by reference and read only when the message is handled.
     */
    public void sendResult(NabResultHandler handler, NabActions actions, Map<String, Object> map) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_RESULT, new NabResult(handler, actions, map)));
    }

    public void sendResult(NabResultHandler handler, NabException exception) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_RESULT, new NabResult(handler, exception)));
    }
}
