/*
 * Every message goes under the fixed tag cloudshop; d1 logs first and then saves the message.
 */
package com.selsaro.FoodBeverage;

/**
 * d 只写系统日志；d1 同时经 FileUtils.saveLog 存入存储卡上的日志文件
 */
public class Log {
    private static final String TAG = "cloudshop";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d1(String msg) {
        d(msg);
        FileUtils.saveLog(msg);
    }
}
