/*
 * Watches the phone's call state and, on each ringing event, hands the caller's number to the UDP
 * send thread in UdpHelper. onCreate starts that thread before it registers the listener, and
 * onDestroy quits the thread before it stops listening. On a ring it also wakes the screen and,
 * for one manufacturer, brings MainActivity to the front. Failures are posted as messages to
 * MainActivity's handler and are dropped when that handler is null.
 */
package com.beldavio.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selsaro.FoodBeverage.MainActivity;

/**
 * 来电监听
 */
public class ListenIncomingService extends Service {

    /**
     * Kept so that unregisterPhoneStateListener can pass the same listener back with LISTEN_NONE;
     * both stay null if registration throws before they are set.
     */
    private TelephonyManager manager = null;
    private MyPhoneStateListener listenPhoneState = null;

    @Override
    public void onCreate() {
        super.onCreate();
        UdpHelper.startSendThread();
        registerPhoneStateListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is not recreated on its own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        UdpHelper.quitSendThread();
        unregisterPhoneStateListener();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerPhoneStateListener() {
        try {
            manager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
            listenPhoneState = new MyPhoneStateListener();
            // LISTEN_CALL_STATE limits callbacks to onCallStateChanged; any exception thrown here,
            // such as a permission error, falls through to the failure report below.
            manager.listen(listenPhoneState, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = 200336;
            msg.obj = "注册监听电话状态失败,请重启应用";
            Handler handler = MainActivity.getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    private void unregisterPhoneStateListener() {
        if (manager != null && listenPhoneState != null) {
            manager.listen(listenPhoneState, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void startMainActivity() {
        Intent callIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the start comes from a Service context, which has no activity
        // task of its own.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    @SuppressWarnings("deprecation")
    private void wakeupScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isWake = pm.isScreenOn();
        if (!isWake) {
            PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "threefoodhelper");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, so releasing at once
            // still leaves it lit.
            mWakelock.acquire();
            mWakelock.release();
        }
    }

    private boolean isRunningForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is examined, and true means its top activity belongs to this app's own
        // package.
        ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        return !TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName());
    }

    /**
     * 电话状态监听器类
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only CALL_STATE_RINGING is acted on; all other states go straight to the superclass.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    String manufacturer = Build.MANUFACTURER;
                    Handler handler = UdpHelper.getSendThreadHandler();
                    Message msg = Message.obtain();
                    msg.what = 200331;
                    msg.obj = incomingNumber;
                    // A null handler means the send thread has not set up its handler yet or has
                    // been quit, and then the ring is ignored completely, with no wake-up and no
                    // broadcast.
                    if (handler != null) {
                        wakeupScreen();
                        //小米设备上,应用不在前台时先将主界面拉到前台
                        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                            if (!isRunningForeground()) {
                                startMainActivity();
                            }
                        }
                        // The flag is set before posting so that a broadcast loop still running
                        // for an earlier call sees it in sleepThread and stops, which lets this
                        // number be sent next.
                        UdpHelper.isIncoming = true;
                        handler.sendMessage(msg);
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
