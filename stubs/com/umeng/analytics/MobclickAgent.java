// Stand-in for Umeng analytics (not served by any registry here): logs each call, sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.v(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.v(TAG, "onPause " + context);
    }

    public static void onEvent(Context context, String eventId) {
        Log.v(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.v(TAG, "onEvent " + eventId + " " + label);
    }
}
