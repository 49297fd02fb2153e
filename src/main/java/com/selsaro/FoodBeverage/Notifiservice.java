/*
 * Posts one ongoing notification when the service is created and cancels it by the same ID when
 * the service is destroyed, so the notification shows only while the service lives.
 */
package com.selsaro.FoodBeverage;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.selsaro.cloudshop.R;

/**
 * 主界面存在期间保持一条常驻通知，点击回到主界面
 */
public class Notifiservice extends Service {
    /**
     * Used by both notify and cancel; it must differ from any other notification ID the app posts,
     * or one notification replaces the other.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses a
        // MainActivity already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setOngoing keeps the user from swiping the notification away; tapping it opens
        // MainActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在运行，保持接单")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
