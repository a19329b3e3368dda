package com.bridato.syncdrive.android.ui.p2p.activities.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents utility operations commonly used with Activities.
 *
 */
public class ActivityHelper {

    /**
     * Only static helpers are offered, so no instances are made.
     */
    private ActivityHelper() {
    }

    /**
     * Helper to launch the specified activity with
     * <tt>FLAG_ACTIVITY_REORDER_TO_FRONT</tt>. If the activity is currently in
     * the back stack, it is brought to the foreground instead of adding a new entry.
     */
    public static void launchReorderToFront(@NonNull final Activity activity,
                                            @NonNull final Class<?> cls) {
        final Intent intent = new Intent(activity, cls);
        // An instance already in the task is moved to the front, not recreated, so its onCreate
        // does not run again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Same as {@link #launchReorderToFront(Activity, Class)}, additionally
     * passing the given extras to the launched activity.
     */
    public static void launchReorderToFront(@NonNull final Activity activity,
                                            @NonNull final Class<?> cls,
                                            @NonNull final Bundle bundle) {
        final Intent intent = new Intent(activity, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // With a reordered instance these extras reach onNewIntent, not getIntent.
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Helper to launch the specified activity with <tt>FLAG_ACTIVITY_CLEAR_TOP</tt>.
     */
    public static void launchClearTop(@NonNull final Activity activity,
                                      @NonNull final Class<?> cls) {
        final Intent intent = new Intent(activity, cls);
        // Activities above an existing instance in the task are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Represents a group of activities, holding at most one entry per activity
     * class. Activities are added with {@link #addActivity(Activity)} and all of
     * them are finished with {@link #finishAll(String)}.<br/>
     * In order to avoid memory leaking and errors, the list is cleared on finishAll method call.
     */
    public static class ActivityGroup {
        // WeakReference must be used in case we hold a reference of an Activity
        @NonNull
        public List<Pair<WeakReference<Activity>, String>> mSingleInstanceActivityPairs = new ArrayList<>();

        /**
         * Adds activity to the group.
         * @param activity an activity instance
         */
        public void addActivity(@NonNull Activity activity) {

            // Entries are keyed by simple class name, so classes with the same simple name in
            // different packages count as one.
            final String activityClassSimpleName = activity.getClass().getSimpleName();

            // Check if there is already an element (instance of element) available in the group.
            // If yes, we will not add it to the group.
            for (Pair<WeakReference<Activity>, String> pair : mSingleInstanceActivityPairs) {
                // An entry whose activity has been collected still blocks its class until
                // finishAll clears the list.
                if (pair.second.equals(activityClassSimpleName)) {
                    // Pair instance is already available into the group, we will not add it.
                    // It's the responsibility of the caller to call finishAll method
                    // if needed, on the elements group.
                    return;
                }
            }

            mSingleInstanceActivityPairs.add(new Pair<>(new WeakReference<>(activity), activityClassSimpleName));
        }

        /**
         * Finishes all activities in the group that are still alive and then
         * clears the list.
         * @param simpleClassName not used
         */
        public void finishAll(String simpleClassName) {
            // Finish every activity of the group that is not already finishing.
            for (Pair<WeakReference<Activity>, String> pair : mSingleInstanceActivityPairs) {
                // Entries whose activity has been collected are skipped.
                if (pair.first != null && pair.first.get() != null) {
                    if (!pair.first.get().isFinishing()) {
                        pair.first.get().finish();
                    }
                }
            }

            // The list is cleared after the loop, not inside it, which would throw
            // ConcurrentModificationException.
            mSingleInstanceActivityPairs.clear();
        }
    }
}
