package com;

import android.app.Application;

import com.selsaro.FoodBeverage.SharedPreferenceUtil;

import org.litepal.LitePal;

/**
 * The application: keeps its instance for getAppInstance(), sets up the preferences and the
 * database, restores the subscribed user and topics, and starts the selrerix push SDK.
 */
public class MyApplication extends Application {
    private static MyApplication appInstance;
    /** Battery percentage, kept by BatteryReceiver and recorded with every LogEvent. */
    public static String batteryLevel = "";
    public static String userTel = "";
    public static String topics = "";

    public static MyApplication getAppInstance() {
        return appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        SharedPreferenceUtil.init(this);
        LitePal.initialize(this);
        // subscribeTopics saves both under these keys.
        userTel = SharedPreferenceUtil.getString("userTel");
        topics = SharedPreferenceUtil.getString("topics");
        io.selrerix.android.a_2.a(this);
    }
}
