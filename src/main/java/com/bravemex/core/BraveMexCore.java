package com.bravemex.core;

import android.util.Log;

/**
 * Shared services of the library; for now, its log.
 */
public final class BraveMexCore {
    private static final String TAG = "BraveMex";

    private BraveMexCore() {
    }

    /**
     * Writes message to the Android log under the library's one tag.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }
}
