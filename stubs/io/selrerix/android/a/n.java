/* Stand-in for the selrerix push SDK's logger (not served): the calls a_2 makes. */
package io.selrerix.android.a;

import android.util.Log;

public final class n {
    public static void a(String tag, String message) {
        Log.i(tag, message);
    }

    public static void a(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void b(String tag, String message) {
        Log.e(tag, message);
    }

    public static void b(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /** The warning for a missing SELRERIX_PKG meta-data. */
    public static void b() {
        Log.w("SELRERIX", "meta-data: SELRERIX_PKG - not defined in AndroidManifest.xml");
    }
}
