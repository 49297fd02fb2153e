/*
 * Stand-in for the selrerix push SDK's process check (not served): h(Context) is true when this
 * is not the app's main process, where the SDK must not start.
 */
package io.selrerix.android.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public final class b {
    public static boolean h(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return !context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
