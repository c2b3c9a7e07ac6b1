/*
 * Builds prefixed log tags and writes messages made by joining their parts, optionally followed by
 * a stack trace.
 */
package com.zenrano.radiogandharvagana.autov2.utils;

import android.util.Log;

public class LogHelper {

    private static final String LOG_PREFIX = "radio_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Example: "radio_" plus "ZenranoInformationsActivity" is 33 characters and is cut to 23,
     * while "radio_MusicService" keeps its 18.
     */
    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void d(String tag, Object... messages) {
        log(tag, Log.DEBUG, null, messages);
    }

    public static void e(String tag, Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    public static void e(String tag, Throwable t, Object... messages) {
        log(tag, Log.ERROR, t, messages);
    }

    /**
     * Parts are joined with no separator, so callers add their own spacing, as in "metadata
     * request failed: " followed by the action.
     */
    private static void log(String tag, int level, Throwable t, Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            sb.append(m);
        }
        if (t != null) {
            sb.append('\n').append(Log.getStackTraceString(t));
        }
        Log.println(level, tag, sb.toString());
    }
}
