/*
 * Stand-in for the JPush client's receiver base class (not served): it turns the broadcasts
 * that the JPushInterface stand-in sends (and a push server's notifications, in the same form)
 * into the callbacks that the app overrides.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.Arrays;
import java.util.HashSet;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /**
     * This stub dispatches only register, connected, tag and notification-arrived or -opened
     * broadcasts, by their type extra; it never calls onMessage, onNotifyMessageDismiss,
     * onCommandResult or the alias, check-tag and mobile-number result callbacks, which the JPush
     * client calls for those events.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if ("register".equals(type)) {
            onRegister(context, intent.getStringExtra("registration_id"));
        } else if ("connected".equals(type)) {
            onConnected(context, intent.getBooleanExtra("connected", false));
        } else if ("tag".equals(type)) {
            String[] tags = intent.getStringArrayExtra("tags");
            onTagOperatorResult(context, new JPushMessage(intent.getIntExtra("sequence", 0),
                    intent.getIntExtra("error_code", 0),
                    new HashSet<>(Arrays.asList(tags == null ? new String[0] : tags))));
        } else if ("notification_arrived".equals(type) || "notification_opened".equals(type)) {
            NotificationMessage message = new NotificationMessage();
            message.notificationExtras = intent.getStringExtra("extras");
            if ("notification_arrived".equals(type)) {
                onNotifyMessageArrived(context, message);
            } else {
                onNotifyMessageOpened(context, message);
            }
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
