/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves: keeps the hits that it
 * would have sent, in order, for a run to read; nothing leaves the device.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    /**
     * Ignores context, unlike the real EasyTracker, which configures itself from it.
     */
    public static EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        send(Collections.singletonMap("activityStart", activity.getClass().getSimpleName()));
    }

    public void activityStop(Activity activity) {
        send(Collections.singletonMap("activityStop", activity.getClass().getSimpleName()));
    }

    public void send(Map<String, String> hit) {
        mHits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
