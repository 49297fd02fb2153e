/*
 * Receives JPush broadcasts and handles each one by its action string. Registration, notification
 * arrival, notification opening and connection changes each fill a LogEvent with phone, battery,
 * app and user details from CommonUtils and MyApplication, add an event text, and save it. When a
 * notification arrives, its raw extra goes to MainActivity and its JSON "event" value picks a
 * sound resource, which playSendSound plays through the one Ringtone held in the static mRingtone.
 * Opening a notification brings MainActivity forward with the broadcast extras and stops that
 * ringtone if it is still playing. printBundle formats the extras for the debug line logged at the
 * start of each broadcast.
 */
package com.evsatro.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.MyApplication;
import com.selsaro.FoodBeverage.CommonUtils;
import com.selsaro.FoodBeverage.LogEvent;
import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.cloudshop.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    /**
     * Tag for every Logger call in this class.
     */
    private static final String TAG = "JIGUANG-Example";
    private ArrayList<String> tempTopics;
    /**
     * Static so that a ringtone started by one broadcast can be stopped by a later one, such as
     * the notification-opened branch, even when a different receiver instance handles it. It is a
     * separate field from PushMessageReceiver.mRingtone, and each class stops only its own.
     */
    public static Ringtone mRingtone = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches on the JPush broadcast action. Any exception in a branch, such as a malformed
        // notification extra, ends handling of that broadcast in the catch below, which logs it, so
        // the rest of that branch is skipped.
        try {
            // Null for a broadcast without extras; printBundle then returns an empty string.
            Bundle bundle = intent.getExtras();
            Logger.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));


            // The literal comes first in each equals call, so a null action matches no branch and
            // reaches the final else.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {

                // Used only in the log text; the saved record's registration ID at
                // setRegistrationID is fetched separately from JPushInterface.
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

                // Each logging branch fills the same device and user fields, changes only the
                // event text, and calls save() last, after every field is set.
                LogEvent logEvent = new LogEvent();
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);

                // The event text is the action label, a tab, then the registration id.
                logEvent.setEvent("JPushInterface.ACTION_REGISTRATION_ID:\t" + regId);
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
                logEvent.save();
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                // JSON text attached to the notification.
                String extra = bundle.getString("cn.jpush.android.EXTRA");
                // Handed over as the raw string before parsing, so MainActivity receives it even
                // when the parse on the next line throws.
                MainActivity.getBackExtra(extra);
                // Text that is not a JSON object throws here, and the catch in onReceive then
                // skips both the sound and the log record below.
                JSONObject json = new JSONObject(extra);
                // getString throws when "event" is missing, which also skips the rest of this
                // branch. The literals are all distinct, so at most one sound plays; for example
                // "xyb_no_deal_order" plays R.raw.hbjcxy. Any other value plays nothing but is
                // still logged.
                if (json.getString("event").equals("3cfood_shop_no_deal_order")) {
                    playSendSound(context, R.raw.tfincomingorder);
                }
                if (json.getString("event").equals("0xiao_no_deal_order")) {
                    playSendSound(context, R.raw.order_0xiao);
                }
                if (json.getString("event").equals("xyb_no_deal_order")) {
                    playSendSound(context, R.raw.hbjcxy);
                }
                if (json.getString("event").equals("0xiao_order_cancel")) {
                    playSendSound(context, R.raw.beldavio_order_cancel);
                }
                if (json.getString("event").equals("zdb_no_deal_order")) {
                    playSendSound(context, R.raw.zdb_no_deal_order);
                }

                // Reached only when parsing and the event lookup succeeded.
                LogEvent logEvent = new LogEvent();
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);

                logEvent.setEvent("JPushInterface.ACTION_NOTIFICATION_RECEIVED:\t" + extra);
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
                logEvent.save();

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {

                // The record is saved before MainActivity is started.
                LogEvent logEvent = new LogEvent();
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);
                logEvent.setEvent("JPushInterface.ACTION_NOTIFICATION_OPENED");
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
                logEvent.save();

                Logger.d(TAG, "[MyReceiver] 用户点击打开了通知");
                // The intent is started from a receiver context, not an activity, which is why
                // FLAG_ACTIVITY_NEW_TASK is set. CLEAR_TOP together with SINGLE_TOP reuses a
                // MainActivity already in the task and removes the activities above it, so a
                // second instance is not stacked.
                Intent i = new Intent(context, MainActivity.class);
                // Passes every push extra on, so MainActivity can read the notification data.
                i.putExtras(bundle);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(i);
                // Stops the order sound once the user has opened the notification. The null check
                // covers the case where no sound has played yet in this process.
                if (mRingtone != null && mRingtone.isPlaying()) {
                    mRingtone.stop();
                }
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                // Rich push callbacks are only logged.
                Logger.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
                LogEvent logEvent = new LogEvent();
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);

                logEvent.setEvent("JPushInterface.ACTION_CONNECTION_CHANGE:\t" + connected);
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
                logEvent.save();
            } else {
                Logger.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            Logger.e(TAG, "[MyReceiver] " + intent.getAction() + " failed: " + e);
        }

    }

    // 设置通用提示音
    public synchronized void playSendSound(Context mContext, int RawId) {
        // Any earlier ringtone is stopped and replaced, so a new sound cuts off the previous one
        // rather than playing over it.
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
        // A freshly created ringtone is not yet playing, so play() runs on every call that gets
        // this far.
        if (!mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }

    private void processCustomMessage(final Context context, final Bundle bundle) {
    }


    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // A broadcast without extras has none to print.
        if (bundle == null) {
            return sb.toString();
        }
        // Each value is read by the type its key is known to carry. NOTIFICATION_ID is read as an
        // int and CONNECTION_CHANGE as a boolean. EXTRA is expanded into one line per JSON key,
        // and every other key is read as a string.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // A missing or empty extra adds nothing and only logs an info line.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Logger.i(TAG, "This message has no Extra data");
                    continue;
                }

                // If parsing fails, an error is logged, this key adds nothing, and the loop goes
                // on to the next key. For example {"event":"x","id":"7"} adds
                // "key:cn.jpush.android.EXTRA, value: [event - x]" and a second line for id, in
                // the order json.keys() returns them.
                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "Get message extra JSON error!");
                }

            } else {
                // Bundle.getString gives null for a value that is not a String, so such keys print
                // as "null".
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

}
