/*
 * Stand-in for comScore's Android SDK (com.comscore.Analytics), whose classes bind to a native
 * library built for Android devices only. Each call logs what it got under the tag "comScore".
 */
package com.comscore;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Analytics {
    public static void notifyViewEvent(Map<String, String> labels) {
        Log.i("comScore", "notifyViewEvent " + new TreeMap<>(labels));
    }
}
