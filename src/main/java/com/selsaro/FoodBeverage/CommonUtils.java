/*
 * Static helpers that read device, app and time facts, show toasts and check for running services.
 * Every helper that needs a Context takes the application instance, so they work only after
 * MyApplication.onCreate has run.
 */
package com.selsaro.FoodBeverage;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.MyApplication;
import com.selsaro.cloudshop.BuildConfig;
import com.selsaro.cloudshop.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    public static void tag(String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void toast(String msg) {
        Toast.makeText(MyApplication.getAppInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /** 当天日期，如 2020-05-01，LogEvent 按它删除旧记录 */
    public static String getDate() {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; the default locale decides the digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static String getTime() {
        // Same pattern as getDate plus a 24-hour clock, e.g. 2020-05-01 14:03:09.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public static String getPhoneVersion() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getAppFlag() {
        return BuildConfig.APPLICATION_ID;
    }

    public static String getAppInfo() {
        return MyApplication.getAppInstance().getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(MyApplication.getAppInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) MyApplication.getAppInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the full class name, so className must be fully qualified; on newer Android
        // versions getRunningServices lists only the app's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
