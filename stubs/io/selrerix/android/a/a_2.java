/*
 * Stand-in for the selrerix push SDK's helpers (not served): a(String) tells an empty value,
 * h(Context) starts the SDK. No selrerix server can be had, so starting keeps the application
 * context for the SDK and reaches no server.
 */
package io.selrerix.android.a;

import android.content.Context;
import android.text.TextUtils;

public final class a_2 {
    private static Context started;

    public static boolean a(String value) {
        return TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim());
    }

    public static void h(Context context) {
        started = context.getApplicationContext();
        n.a("SELRERIX", "SelreRix started for " + started.getPackageName());
    }
}
