/*
 * Posts work to the main thread's looper; the runnable runs later, even when the call itself comes
 * from the main thread.
 */
package com.selsaro.FoodBeverage;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
