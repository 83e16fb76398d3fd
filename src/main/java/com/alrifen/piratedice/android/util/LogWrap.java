package com.alrifen.piratedice.android.util;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log used throughout the app.
 */
public final class LogWrap {

    private LogWrap() {
    }

    /**
     * Debug message under the given tag.
     * @param tag log tag
     * @param msg message
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Debug message under a tag naming the calling class.
     * @param msg message
     */
    public static void l(String msg) {
        // Frame 0 is l itself; frame 1 is its caller.
        String caller = new Throwable().getStackTrace()[1].getClassName();
        // com.x.Foo gives tag Foo; a nested class keeps Outer$Inner.
        Log.d(caller.substring(caller.lastIndexOf('.') + 1), msg);
    }
}
