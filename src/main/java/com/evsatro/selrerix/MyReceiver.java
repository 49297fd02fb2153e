/*
 * Handles pushed-message broadcasts. The "message" extra is parsed as JSON whose "data" object
 * gives the notification title and content, and whose "extras" object is forwarded to MainActivity
 * and picks an alert sound by its "event" value. Each handled message is then stored as a LogEvent
 * with device and app details. Everything runs inside one try, so an exception at any step skips
 * the steps after it and is logged under the "SELRERIX" tag. Sound playback goes through one
 * static Ringtone that every receiver instance shares.
 */
package com.evsatro.selrerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import cn.jpush.android.api.JPushInterface;

import com.MyApplication;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsaro.FoodBeverage.CommonUtils;
import com.selsaro.FoodBeverage.LogEvent;
import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.FoodBeverage.SharedPreferenceUtil;
import com.selsaro.cloudshop.R;

/**
 * Implementation of the broadcast receiver, you need to configure it in the AndroidManifest.
 */
public class MyReceiver extends BroadcastReceiver {
    /**
     * Kept static so that a sound requested by a later broadcast, even on a new receiver instance,
     * can stop the one still playing.
     */
    public static Ringtone mRingtone;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if ("io.selrerix.android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
            try {
                intent.getStringExtra("topic");
                String msg = intent.getStringExtra("message");
                // The message must be a JSON object holding "data" and "extras" objects; if either
                // is absent, the following get calls hit null and control jumps to the catch.
                JSONObject jobj = JSON.parseObject(msg);
                JSONObject jobjData = jobj.getJSONObject("data");
                JSONObject jobjEx = jobj.getJSONObject("extras");
                String title = jobjData.getString("title");
                String content = jobjData.getString("content");
                String event = jobjEx.getString("event");
                // The notification is posted before the sound and the log record, so it still
                // appears if a later step throws.
                SelreRixUtil.showNotifation(MyApplication.getAppInstance(), title, content);
                //通知前台
                MainActivity.getBackExtra(jobjEx.toJSONString());
                // Each known event string maps to its own raw sound resource; unknown events play
                // nothing but are still logged. A missing "event" field throws here, so neither a
                // sound nor the log record follows.
                if (event.equals("3cfood_shop_no_deal_order")) {
                    playSendSound(context, R.raw.tfincomingorder);
                }
                if (event.equals("0xiao_no_deal_order")) {
                    playSendSound(context, R.raw.order_0xiao);
                }
                if (event.equals("xyb_no_deal_order")) {
                    playSendSound(context, R.raw.hbjcxy);
                }
                if (event.equals("0xiao_order_cancel")) {
                    playSendSound(context, R.raw.beldavio_order_cancel);
                }
                if (event.equals("zdb_no_deal_order")) {
                    playSendSound(context, R.raw.zdb_no_deal_order);
                }
                //记录数据库
                LogEvent logEvent = new LogEvent();
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);
                // Stores the action label, a tab, and then the raw JSON message text.
                logEvent.setEvent("SelreRixManager.MESSAGE_RECEIVED_ACTION\t" + msg);
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));
                logEvent.save();
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                CommonUtils.tag("SELRERIX", e.getMessage());
            }

        }
    }

    public synchronized void playSendSound(Context context, int resoureid) {
        if (!SharedPreferenceUtil.getBoolean("notification_sound")) return;
        if (mRingtone == null) {
            Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/" + resoureid);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
        } else {
            mRingtone.stop();
            mRingtone = null;
            Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/" + resoureid);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
        }
        // A ringtone just created is normally not yet playing, so this starts it.
        if (!mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }

}
