/*
 * Stand-in for Google Analytics v2's EasyTracker (not served): logs the activities it is handed.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker s_instance = new EasyTracker();

    public static EasyTracker getInstance() {
        return s_instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "Start of " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "Stop of " + activity.getClass().getName());
    }
}
