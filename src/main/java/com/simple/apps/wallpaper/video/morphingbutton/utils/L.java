package com.simple.apps.wallpaper.video.morphingbutton.utils;

import android.util.Log;

/**
 * Simple log helper
 *
 */
public final class L {

    /**
     * Public and non-final, so the tag can be changed at runtime. Every method in this class logs
     * under it.
     */
    public static String LOG_TAG = "com.dd.lpb";

    /**
     * Log error with custom tag.
     *
     * @param error     The message to be logged.
     * @param throwable Exception to be logged.
     */
    public static void e(final String error, final Throwable throwable) {
        // The message is wrapped in brackets, for example "[load failed]", and Log adds the
        // throwable's stack trace after it.
        Log.e(LOG_TAG, "[" + error + "]", throwable);
    }

    /**
     * Log error with caller file name as prefix.
     *
     * @param error The message to be logged.
     */
    public static void e(final String error) {
        // Frame 0 is this method and frame 1 is its direct caller, so the prefix names the
        // caller's source file, as in "[Foo.java] msg". Calling through a wrapper would name the
        // wrapper's file instead.
        final String caller = new Throwable().getStackTrace()[1].getFileName();
        Log.e(LOG_TAG, "[" + caller + "] " + error);
    }

    /**
     * Log warning with custom tag.
     *
     * @param warning The message to be logged.
     * @param tr      Exception to be logged.
     */
    public static void w(final String warning, final Throwable tr) {
        Log.w(LOG_TAG, "[" + warning + "]", tr);
    }

    /**
     * Log warning with caller file name as prefix.
     *
     * @param warning The message to be logged.
     */
    public static void w(final String warning) {
        // Uses the same caller-frame lookup as e(String).
        final String caller = new Throwable().getStackTrace()[1].getFileName();
        Log.w(LOG_TAG, "[" + caller + "] " + warning);
    }

    /**
     * Log info with custom tag.
     *
     * @param message The message to be logged.
     * @param tr      Exception to be logged.
     */
    public static void i(final String message, final Throwable tr) {
        Log.i(LOG_TAG, "[" + message + "]", tr);
    }

    /**
     * Log info with caller file name as prefix.
     *
     * @param info The message to be logged.
     */
    public static void i(final String info) {
        // Uses the same caller-frame lookup as e(String).
        final String caller = new Throwable().getStackTrace()[1].getFileName();
        Log.i(LOG_TAG, "[" + caller + "] " + info);
    }

    /**
     * Debug logging is disabled; does nothing.
     *
     * @param debug The message to be logged.
     */
    public static void d(final String debug) {
    }

    /**
     * Debug logging is disabled; does nothing.
     *
     * @param message The message to be logged.
     * @param tr      Exception to be logged.
     */
    public static void d(final String message, final Throwable tr) {
    }

    /**
     * Verbose logging is disabled; does nothing.
     *
     * @param verbose The message to be logged.
     */
    public static void v(final String verbose) {
    }

    /**
     * Verbose logging is disabled; does nothing.
     *
     * @param message The message to be logged.
     * @param tr      Exception to be logged.
     */
    public static void v(final String message, final Throwable tr) {
    }
}
