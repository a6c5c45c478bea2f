/*
 * Sends debug and error messages to Android's Log, all under the tag TrovanConnector.
 */
package com.example.trovanconnector.logs;

import android.util.Log;

/**
 * Logging under one tag.
 */
public class Ln {
    private static final String TAG = "TrovanConnector";

    public static void d(String message){
        Log.d(TAG, message);
    }

    public static void e(String message){
        Log.e(TAG, message);
    }
}
