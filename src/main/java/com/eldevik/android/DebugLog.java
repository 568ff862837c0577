package com.eldevik.android;

import android.util.Log;

/**
 * The SDK's log: writes to android.util.Log while it is open.
 */
public class DebugLog {

    /**
     * Off until open(true); while off, e and d drop every message.
     */
    private static boolean open = false;

    public static void open(boolean isOpen) {
        open = isOpen;
    }

    public static void e(String tag, String msg) {
        if (open)
            Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (open)
            Log.d(tag, msg);
    }
}
