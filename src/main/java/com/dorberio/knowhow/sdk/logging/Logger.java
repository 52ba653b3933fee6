package com.dorberio.knowhow.sdk.logging;

import android.util.Log;

import com.dorberio.knowhow.sdk.api.Dorberio;

/**
 * Debug log of the SDK: a line is written only while Dorberio.isDebugMode() is true.
 */
public class Logger {

    private Logger() {
    }

    public static void log(String message) {
        if (Dorberio.isDebugMode()) {
            Log.d("DORBERIO_SDK_LOG", message);
        }
    }
}
