/*
 * Stand-in for the BugSense crash reporting client (not served): logs what it is handed.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "Session started for " + context.getPackageName());
    }

    public static void sendException(Exception exception) {
        Log.d(TAG, "Exception sent", exception);
    }
}
