/*
 * Posts a system notification with the given title and content, using the default sound, vibration
 * and lights. Tapping it opens MainActivity, and the notification then dismisses itself. Any
 * exception while building or posting it is swallowed, so the caller never sees a failure.
 */
package com.evsatro.selrerix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.cloudshop.R;

import java.util.Random;

public class SelreRixUtil {
    /**
     * Package-private and static; it is called from MyReceiver with the application context.
     */
    static void showNotifation(Context mContext, String title, String content) {
        try {
            long[] pattern = {500, 500, 500};
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);
            Intent resultIntent = new Intent(mContext, MainActivity.class);
            // NEW_TASK lets the activity start from a non-activity context such as the application
            // context. CLEAR_TASK ends that task's existing activities, so MainActivity opens
            // fresh.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Every notification uses request code 1 and the same intent, so they all share one
            // PendingIntent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            mContext,
                            1,
                            resultIntent,
                            0
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // A random id makes each call add a new notification instead of replacing the last
            // one; a rare repeated id would overwrite an earlier one.
            mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
        } catch (Exception e) {
        }
    }
}
