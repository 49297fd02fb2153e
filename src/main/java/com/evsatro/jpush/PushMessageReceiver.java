/*
 * Handles JPush callbacks through the JPushMessageReceiver callback API. Registration, connection
 * changes, and arriving and opened notifications each save a LogEvent built from CommonUtils and
 * MyApplication values. An arriving notification's extras go to MainActivity on the UI thread, and
 * its "event" value picks an order sound. playSendSound plays that sound only when the
 * "notification_sound" preference is true. Opening a notification starts MainActivity and stops
 * the sound. Tag, alias and mobile-number results are forwarded to TagAliasOperatorHelper before
 * the superclass handler runs.
 */
package com.evsatro.jpush;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.MyApplication;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsaro.FoodBeverage.CommonUtils;
import com.selsaro.FoodBeverage.LogEvent;
import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.FoodBeverage.SharedPreferenceUtil;
import com.selsaro.FoodBeverage.ThreadUtils;
import com.selsaro.cloudshop.R;

public class PushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "PushMessageReceiver";
    /**
     * Static so the opened callback can stop a sound started by an earlier arrival callback. It is
     * a separate field from MyReceiver.mRingtone.
     */
    public static Ringtone mRingtone = null;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        // Custom messages are only logged.
        Log.e(TAG, "[onMessage] " + customMessage);

    }


    @Override

    public void onNotifyMessageOpened(Context context,

                                      NotificationMessage message) {

        Log.e(TAG, "[onNotifyMessageOpened] " + message);

        // Saved before MainActivity starts. Unlike MyReceiver, this record also carries the device
        // id.
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(CommonUtils.getDeviceId());
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);

        logEvent.setEvent("PushMessageReceiver.onNotifyMessageOpened");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
        logEvent.save();


        // No notification extras are copied into this intent. FLAG_ACTIVITY_NEW_TASK is set
        // because the callback context is not an activity, and CLEAR_TOP with SINGLE_TOP reuses an
        // existing MainActivity.
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }


    @Override

    public void onNotifyMessageArrived(Context context,

                                       NotificationMessage message) {

        Log.e(TAG, "[onNotifyMessageArrived] " + message);
        // The notification's JSON extras as text, which may be null.
        final String extras = message.notificationExtras;

        // getBackExtra is run through ThreadUtils on the UI thread with the raw string, before any
        // parsing here.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getBackExtra(extras);
            }
        });

        // Wrapped so that a failure while building or saving the record does not stop the sound
        // selection below; the exception is discarded.
        try {
            LogEvent logEvent = new LogEvent();
            logEvent.setDeviceId(CommonUtils.getDeviceId());
            logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
            logEvent.setAppFlag(CommonUtils.getAppFlag());
            logEvent.setAppInfo(CommonUtils.getAppInfo());
            logEvent.setUserTel(MyApplication.userTel);
            logEvent.setTopics(MyApplication.topics);

            logEvent.setEvent("PushMessageReceiver.onNotifyMessageArrived:\t" + extras);
            logEvent.setTime(CommonUtils.getTime());
            logEvent.setDate(CommonUtils.getDate());
            logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
            logEvent.save();
        } catch (Exception e) {

        }
        // fastjson returns null for null or empty text, and in that case no sound plays.
        JSONObject json = JSON.parseObject(extras);
        if (json == null) {
            return;
        }
        // getString returns null when "event" is missing, and with the literal first that simply
        // matches nothing. For example "0xiao_order_cancel" plays R.raw.beldavio_order_cancel; the
        // literals are distinct, so at most one sound plays.
        if ("3cfood_shop_no_deal_order".equals(json.getString("event"))) {
            playSendSound(context, R.raw.tfincomingorder);
        }
        if ("0xiao_no_deal_order".equals(json.getString("event"))) {
            playSendSound(context, R.raw.order_0xiao);
        }
        if ("xyb_no_deal_order".equals(json.getString("event"))) {
            playSendSound(context, R.raw.hbjcxy);
        }
        if ("0xiao_order_cancel".equals(json.getString("event"))) {
            playSendSound(context, R.raw.beldavio_order_cancel);
        }
        if ("zdb_no_deal_order".equals(json.getString("event"))) {
            playSendSound(context, R.raw.zdb_no_deal_order);
        }
    }


    @Override

    public void onNotifyMessageDismiss(Context context,

                                       NotificationMessage message) {

        Log.e(TAG, "[onNotifyMessageDismiss] " + message);

    }


    @Override

    public void onRegister(Context context, String registrationId) {

        // The id passed in is stored directly, instead of being read back from JPushInterface.
        Log.e(TAG, "[onRegister] " + registrationId);
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(CommonUtils.getDeviceId());
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);
        logEvent.setEvent("PushMessageReceiver.onRegister:\t" + registrationId);
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.setRegistrationID(registrationId);
        logEvent.save();

    }


    @Override

    public void onConnected(Context context, boolean isConnected) {
        Log.e(TAG, "[onConnected] " + isConnected);
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(CommonUtils.getDeviceId());
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);
        logEvent.setEvent("PushMessageReceiver.onConnected:\t" + isConnected);
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
        logEvent.save();

    }


    @Override

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);

    }

    @Override

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onTagOperatorResult] " + jPushMessage);
        // The helper sees the result first, and then the superclass handler runs.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onCheckTagOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context, jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {

        Log.e(TAG, "[onAliasOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);

    }


    @Override

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {

        Log.e(TAG, "[onMobileNumberOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onMobileNumberOperatorResult(context, jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage);

    }

    // 设置通用提示音
    public synchronized void playSendSound(Context mContext, int RawId) {
        // When the preference is false this returns at once, so a ringtone that is already playing
        // keeps playing and no new one is made.
        if(!SharedPreferenceUtil.getBoolean("notification_sound"))return;
        // Any earlier ringtone is stopped and dropped before the new one is created, so sounds do
        // not overlap.
        if (mRingtone == null) {
            Uri uri = Uri.parse("android.resource://"
                    + mContext.getPackageName() + "/"
                    + RawId);
            mRingtone = RingtoneManager.getRingtone(
                    mContext.getApplicationContext(), uri);
        } else {
            mRingtone.stop();
            mRingtone = null;
            Uri uri = Uri.parse("android.resource://"
                    + mContext.getPackageName() + "/"
                    + RawId);
            mRingtone = RingtoneManager.getRingtone(
                    mContext.getApplicationContext(), uri);
        }
        // A ringtone just created is not yet playing, so play() runs.
        if (!mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }
}
