package com.bridato.syncdrive.android.model.util;

import android.os.Handler;
import android.os.Looper;

import com.minonia.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The app's own form of an asynchronous task: onPreExecute runs on the calling thread,
 * doInBackground on a pool thread, onPostExecute (or onCancelled) on the main thread. A failure in
 * doInBackground is logged and ends the task as cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final String LOG_TAG = "AsyncTask";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, LOG_TAG);
            // Pool threads do not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Made when the class is first loaded; SyncDrive loads it on the main thread at startup.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final Log mLog;
    private volatile boolean mCancelled;
    private boolean mExecuted;
    private Future<?> mFuture;

    public AsyncTask(Log log) {
        mLog = log;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
    }

    public final synchronized AsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (mExecuted) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        mExecuted = true;
        onPreExecute();
        mFuture = sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                if (!mCancelled) {
                    try {
                        result = doInBackground(params);
                    } catch (Throwable t) {
                        mLog.e(LOG_TAG, "doInBackground failed", t);
                        mCancelled = true;
                    }
                }
                finish(result);
            }
        });
        return this;
    }

    private void finish(final Result result) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        });
    }
}
