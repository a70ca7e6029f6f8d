// Stand-in for the Places SDK 2.x widgets (the served 6.x lacks this API). Sign-in and Google's place search are
// outside services: initialize only records the key.
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {

    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
