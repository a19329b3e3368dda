/*
 * Base for broadcast receivers that track one piece of device state and pass changes on to
 * registered listeners. Subclasses start and stop receiving through listen and forget. They turn
 * each broadcast into a command and payload for callListeners, then decode that pair back into
 * listener calls in callListener. Adding, removing and dispatching are all posted to a Handler on
 * the main looper, so the listener list is only touched on the main thread and these steps run in
 * the order they were posted. A newly added listener that reports it is listening gets the current
 * state at once through callNewListenerWithInitialValue.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.ExclusiveList;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

public abstract class AbstractStateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "AbstractStateReceiver";
    public interface StateListener {
        /**
         * Checked before every delivery, both for the initial value and for each dispatched
         * change; a listener returning false stays registered but receives nothing.
         */
        boolean isListening();
    }

    protected final Log mLog;
    private ExclusiveList<StateListener> mDispatchList = new ExclusiveList<StateListener>();
    private final Handler mHandler;
    
    public AbstractStateReceiver() {
        this(new LogImpl());
    }
    
    public AbstractStateReceiver(Log log) {
        super();
        mLog = log;
        // Bound to the main looper whatever thread constructs the receiver, so every posted list
        // operation and listener callback runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void listen();
    public abstract void forget();

    protected abstract void callListener(StateListener listener, Object command, Object o);
    protected abstract void callNewListenerWithInitialValue(StateListener listener);

    public void removeListener(final StateListener listener) {
        if (listener == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLog.d(LOG_TAG, "%s.removeListener(%s)", AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                mDispatchList.remove(listener);
            }
        });
    }

    public void addListener(final StateListener listener) {
        if (listener == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLog.d(LOG_TAG, "%s.addListener(%s)", AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                // The initial value is delivered only when add returns an item; a null result
                // skips it.
                ExclusiveList.Item<StateListener> item = mDispatchList.add(listener);
                if (item != null) {
                    if (!listener.isListening()) {
                        mLog.d(LOG_TAG, "%s.addListener(%s): Listener is not listening",  AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                    } else {
                        callNewListenerWithInitialValue(listener);
                    }
                }
            }
        });
    }

    /**
     * Returns at once; listeners are called later on the main thread with this same command and
     * payload, which each subclass's callListener interprets.
     */
    protected void callListeners(final Object command, final Object o) {
        mHandler.post(createListenerUpdateRunnable(command, o));
    }

    protected Runnable createListenerUpdateRunnable(final Object command, final Object o) {
        return new Runnable() {
            @Override
            public void run() {
                mLog.d(LOG_TAG, "%s.callListeners(%s, %s)", AbstractStateReceiver.this.getClass().getSimpleName(), command, o);
                for(ExclusiveList.Item<StateListener> i = mDispatchList.first(); i != null; i = i.next()) {
                    if (!i.value().isListening()) {
                        mLog.d(LOG_TAG, "%s.callListener(%s, %s, %s): Listener is not listening",  AbstractStateReceiver.this.getClass().getSimpleName(), i.value().getClass().getSimpleName(), command, o);
                    } else {
                        mLog.d(LOG_TAG, "%s.callListener(%s, %s, %s)",  AbstractStateReceiver.this.getClass().getSimpleName(), i.value().getClass().getSimpleName(), command, o);
                        callListener(i.value(), command, o);
                    }
                }
            }
        };
    }
}
