/*
 * These are thin wrappers over logcat at info level. The Context overloads ignore their context
 * and fall through to the two-argument writeMessage. One variant appends the intent and its
 * extras, and writeStackTrace logs a throwable's full printed trace.
 */
package com.welvito.androidfilter.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the app's log lines to logcat under the given tag.
 */
public class LogFactory {

    public static void writeMessage(Context context, String tag, String message) {
        writeMessage(tag, message);
    }

    public static void writeMessage(Context context, String tag, String message, Intent intent) {
        // Concatenation prints "null" for a null intent. Extras are appended only when the intent
        // has some.
        writeMessage(tag, message + " " + intent + (intent != null && intent.getExtras() != null ? " " + intent.getExtras() : ""));
    }

    public static void writeMessage(String tag, String message) {
        Log.i(tag, message);
    }

    public static void writeStackTrace(Context context, String tag, Throwable throwable) {
        writeMessage(tag, stacktraceToString(throwable));
    }

    public static String stacktraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
