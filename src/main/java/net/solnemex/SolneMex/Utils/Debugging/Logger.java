/*
 * Writes debug messages to the Android log under one fixed tag, and only when the app runs in its
 * development environment.
 */
package net.solnemex.SolneMex.Utils.Debugging;

import android.util.Log;

import net.solnemex.SolneMex.Utils.Application.Support;

public class Logger {

    private final static String TAG = "solnemex_debug";

    public static void debug(String message) {
        if (Support.isDevelopmentEnvironment()) {
            Log.d(TAG, message);
        }
    }

}
