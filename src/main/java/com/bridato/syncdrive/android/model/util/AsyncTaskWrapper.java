package com.bridato.syncdrive.android.model.util;

import android.app.Activity;

import com.minonia.util.Log;

/**
 * Runs one piece of work in the background and then a second on the UI thread, unless the
 * activity has finished in the meantime.
 */
public class AsyncTaskWrapper {

    private final Log mLog;
    private final Activity mActivity;
    private final Runnable mBackground;
    private final Runnable mOnUiThread;

    public AsyncTaskWrapper(Log log, Activity activity, Runnable background, Runnable onUiThread) {
        mLog = log;
        mActivity = activity;
        mBackground = background;
        mOnUiThread = onUiThread;
    }

    public void start() {
        new AsyncTask<Void, Void, Void>(mLog) {
            @Override
            protected Void doInBackground(Void... params) {
                mBackground.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!mActivity.isFinishing()) {
                    mOnUiThread.run();
                }
            }
        }.execute();
    }
}
