package com.bridato.syncdrive.android.model.util;

/**
 * A linked list that holds each value at most once. Items stay valid while the list changes, so a
 * walk with first()/next() may run while values are removed.
 */
public class ExclusiveList<T> {

    public static class Item<T> {
        private final T mValue;
        private Item<T> mNext;
        private Item<T> mPrev;
        private boolean mRemoved;

        Item(T value) {
            mValue = value;
        }

        public T value() {
            return mValue;
        }

        /**
         * @return the next item still in the list, or null at the end
         */
        public Item<T> next() {
            Item<T> next = mNext;
            while (next != null && next.mRemoved) {
                next = next.mNext;
            }
            return next;
        }
    }

    private Item<T> mFirst;
    private Item<T> mLast;

    /**
     * Appends the value unless it is already held.
     * @return the new item, or null when the value was already in the list
     */
    public synchronized Item<T> add(T value) {
        if (find(value) != null) {
            return null;
        }
        Item<T> item = new Item<T>(value);
        if (mLast == null) {
            mFirst = item;
        } else {
            mLast.mNext = item;
            item.mPrev = mLast;
        }
        mLast = item;
        return item;
    }

    /**
     * @return true if the value was held and is now removed
     */
    public synchronized boolean remove(T value) {
        Item<T> item = find(value);
        if (item == null) {
            return false;
        }
        if (item.mPrev == null) {
            mFirst = item.mNext;
        } else {
            item.mPrev.mNext = item.mNext;
        }
        if (item.mNext == null) {
            mLast = item.mPrev;
        } else {
            item.mNext.mPrev = item.mPrev;
        }
        // The removed item keeps its next link, so a walk standing on it can go on.
        item.mRemoved = true;
        return true;
    }

    public synchronized Item<T> first() {
        return mFirst;
    }

    private Item<T> find(T value) {
        for (Item<T> i = mFirst; i != null; i = i.mNext) {
            if (i.mValue == null ? value == null : i.mValue.equals(value)) {
                return i;
            }
        }
        return null;
    }
}
