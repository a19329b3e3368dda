package com.minonia.mct.sdk.messaging.android.mms.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that observers can attach to, and that tells them of its changes.
 */
public abstract class Observable {

    private final List<Observer> mObservers = new ArrayList<Observer>();

    public void attach(Observer observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void detach(Observer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Tells every attached observer; an observer may detach itself while being told.
     */
    public void notifyObservers() {
        List<Observer> copy;
        synchronized (mObservers) {
            copy = new ArrayList<Observer>(mObservers);
        }
        for (Observer observer : copy) {
            observer.update(this);
        }
    }
}
