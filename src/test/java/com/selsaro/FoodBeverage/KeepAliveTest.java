/*
 * Tests what keeps the app running in the background: the one-time phone-setup prompt and its
 * stored flag, the shortcuts from KeepAliveSettingActivity into system settings, the services and
 * ongoing notification tied to MainActivity's life, the battery level record, and the wake lock,
 * whitelist request and log cleanup done at start. The setup flag lives in the sancanhelper
 * preferences; the dialogs from MainActivity and PushHelper both set it, and once it is set
 * MainActivity no longer asks.
 */
package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.MyApplication;
import com.evsatro.jpush.PushHelper;
import com.selsaro.cloudshop.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The default is false, so only a stored true counts as set up.
     */
    private static boolean phoneSetUp(Context context) {
        return context.getSharedPreferences("sancanhelper", Context.MODE_PRIVATE).getBoolean("havesetphone", false);
    }

    @Test
    public void firstStartAsksForThePhoneSetupOnce() {
        MainActivity main = app.openMain();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("!重要提示", shadowOf(dialog).getTitle().toString());
        // The positive button opens KeepAliveSettingActivity and records the setup.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(main, KeepAliveSettingActivity.class.getName());
        assertTrue(phoneSetUp(main));

        // Forgetting the last dialog makes the null check below mean that the second start showed
        // no dialog.
        ShadowAlertDialog.reset();
        app.openMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pushHelperOffersTheSameDialog() {
        MainActivity main = app.openMain();
        // Clearing the preferences puts the flag back to false, so PushHelper has reason to ask.
        main.getSharedPreferences("sancanhelper", Context.MODE_PRIVATE).edit().clear().commit();
        new PushHelper(main).showDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为帮助您正常接单，请完成手机基本设置", shadowOf(dialog).getMessage().toString());
        // Even the negative button records the setup.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phoneSetUp(main));
    }

    @Test
    public void keepAliveScreenOpensTheSystemPages() {
        KeepAliveSettingActivity screen = Robolectric.buildActivity(KeepAliveSettingActivity.class).setup().get();
        screen.findViewById(R.id.btn_battery_whitelist).performClick();
        Intent whitelist = started(screen, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // Both system pages are aimed at this app's package through a package: URI.
        assertEquals("package:com.selsaro.cloudshop", whitelist.getDataString());
        screen.findViewById(R.id.btn_app_details).performClick();
        assertEquals("package:com.selsaro.cloudshop",
                started(screen, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
        screen.findViewById(R.id.head_back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void servicesRunWhileTheMainScreenLives() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> running = app.services(true);
        assertTrue(running.contains(MonitorService.class.getName()));
        assertTrue(running.contains(Notifiservice.class.getName()));
        // A null intent and start id 1 are enough here: the answer is START_STICKY, so the system
        // restarts the service after killing it.
        assertEquals(Service.START_STICKY, new MonitorService().onStartCommand(null, 0, 1));

        NotificationManager notifications = (NotificationManager) app.application().getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<Notifiservice> notifiservice = Robolectric.buildService(Notifiservice.class).create();
        // Creating Notifiservice posts the ongoing notification; flags holds several bits, so the
        // check masks out the one for an ongoing event.
        Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.destroy();
        // Destroying the main screen stops Notifiservice, and destroying the service then removes
        // its notification.
        assertTrue(app.services(false).contains(Notifiservice.class.getName()));
        notifiservice.destroy();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void batteryLevelIsKeptAsAPercentage() {
        app.openMain();
        // Level 42 on a scale of 200 is 42 × 100 / 200 = 21 percent, which is stored as the string
        // 21.
        app.application().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21", MyApplication.batteryLevel);
    }

    @Test
    public void startHoldsTheLocksAsksForTheWhitelistAndDropsOtherDaysLogs() {
        LogEvent old = new LogEvent();
        old.setEvent("old");
        old.setDate("2000-01-01");
        old.save();
        LogEvent today = new LogEvent();
        today.setEvent("today");
        today.setDate(CommonUtils.getDate());
        // One entry is dated long ago and one is dated today using the app's own date format.
        today.save();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The old entry was saved first, so finding today's entry first shows the old one was
        // dropped at start.
        assertEquals("today", LitePal.findAll(LogEvent.class).get(0).getEvent());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while the main screen lives and is released when it is destroyed.
        assertTrue(wakeLock.isHeld());
        started(controller.get(), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        controller.destroy();
        assertFalse(wakeLock.isHeld());
    }
}
