package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.bridge;
import static com.selsaro.FoodBeverage.AppRule.lastLoadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.MyApplication;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.evsatro.jpush.PushMessageReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.selrerix.android.a_2;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public AppRule app = new AppRule();

    private static List<String> loggedEvents() {
        List<String> events = new ArrayList<>();
        for (LogEvent event : LitePal.findAll(LogEvent.class)) {
            events.add(event.getEvent());
        }
        return events;
    }

    private void deliver(Intent intent) {
        app.application().sendBroadcast(intent.setPackage(app.application().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String aliases() {
        final String[] list = new String[1];
        PushServiceFactory.getCloudPushService().listAliases(new CommonCallback() {
            public void onSuccess(String response) {
                list[0] = response;
            }

            public void onFailed(String errorCode, String errorMessage) {
            }
        });
        return list[0];
    }

    @Test
    public void subscribeSetsTagsAndAliasesAndTellsThePageAndUnsubscribeUndoesIt() {
        app.openMain();
        bridge().subscribeTopics(new String[]{"shop9"}, "13800138000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:appback.subscribeCallback('0','true','[shop9]','setTags')", lastLoadedUrl());
        assertEquals("[shop9]", SharedPreferenceUtil.getString("topics"));
        assertEquals("13800138000", SharedPreferenceUtil.getString("userTel"));
        assertEquals("[shop9]", MyApplication.topics);
        assertEquals("shop9", aliases());

        bridge().unsubscribeTopics(new String[]{"shop9"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:appback.subscribeCallback('0','true','[]','cleanTags')", lastLoadedUrl());
        assertEquals("", aliases());
        assertEquals("", SharedPreferenceUtil.getString("topics"));
    }

    @Test
    public void registrationAndConnectionAreLoggedAtStart() {
        app.openMain();
        shadowOf(Looper.getMainLooper()).idle();
        String id = JPushInterface.getRegistrationID(app.application());
        assertTrue(loggedEvents().contains("PushMessageReceiver.onRegister:\t" + id));
        assertTrue(loggedEvents().contains("PushMessageReceiver.onConnected:\ttrue"));
    }

    @Test
    public void arrivedNotificationReachesThePageLogsAndRingsUntilOpened() {
        app.openMain();
        String extras = "{\"event\":\"3cfood_shop_no_deal_order\"}";
        deliver(new Intent(JPushInterface.ACTION_RECEIVE_MESSAGE).putExtra("type", "notification_arrived")
                .putExtra("extras", extras));
        assertEquals("javascript:appback.getBackExtra('{\\u0022event\\u0022:\\u00223cfood_shop_no_deal_order\\u0022}')",
                lastLoadedUrl());
        assertTrue(loggedEvents().contains("PushMessageReceiver.onNotifyMessageArrived:\t" + extras));
        assertTrue(PushMessageReceiver.mRingtone.isPlaying());

        deliver(new Intent(JPushInterface.ACTION_RECEIVE_MESSAGE).putExtra("type", "notification_opened"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app.application()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PushMessageReceiver.mRingtone.isPlaying());
        assertTrue(loggedEvents().contains("PushMessageReceiver.onNotifyMessageOpened"));
    }

    @Test
    public void jpushBroadcastsAreLoggedAndHandedOn() {
        app.openMain();
        deliver(new Intent("cn.jpush.android.intent.REGISTRATION").putExtra("cn.jpush.android.REGISTRATION_ID", "R1"));
        deliver(new Intent("cn.jpush.android.intent.CONNECTION").putExtra("cn.jpush.android.CONNECTION_CHANGE", false));
        String extra = "{\"event\":\"zdb_no_deal_order\"}";
        deliver(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.EXTRA", extra));
        assertTrue(lastLoadedUrl().startsWith("javascript:appback.getBackExtra('{\\u0022event"));
        assertTrue(com.evsatro.jpush.MyReceiver.mRingtone.isPlaying());
        deliver(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", extra));
        assertFalse(com.evsatro.jpush.MyReceiver.mRingtone.isPlaying());

        List<String> events = loggedEvents();
        assertTrue(events.contains("JPushInterface.ACTION_REGISTRATION_ID:\tR1"));
        assertTrue(events.contains("JPushInterface.ACTION_CONNECTION_CHANGE:\tfalse"));
        assertTrue(events.contains("JPushInterface.ACTION_NOTIFICATION_RECEIVED:\t" + extra));
        assertTrue(events.contains("JPushInterface.ACTION_NOTIFICATION_OPENED"));
    }

    @Test
    public void selrerixMessageNotifiesTellsThePageLogsAndRingsButAMalformedOneIsOnlyLogged() {
        app.openMain();
        String message = "{\"data\":{\"title\":\"新订单\",\"content\":\"5号桌\"},\"extras\":{\"event\":\"0xiao_no_deal_order\"}}";
        deliver(new Intent("io.selrerix.android.MESSAGE_RECEIVED_ACTION").putExtra("message", message));
        NotificationManager notifications = (NotificationManager) app.application().getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = shadowOf(notifications).size();
        boolean found = false;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            found |= "新订单".equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(found);
        assertEquals("javascript:appback.getBackExtra('{\\u0022event\\u0022:\\u00220xiao_no_deal_order\\u0022}')", lastLoadedUrl());
        assertTrue(com.evsatro.selrerix.MyReceiver.mRingtone.isPlaying());
        assertTrue(loggedEvents().contains("SelreRixManager.MESSAGE_RECEIVED_ACTION\t" + message));

        int rows = loggedEvents().size();
        deliver(new Intent("io.selrerix.android.MESSAGE_RECEIVED_ACTION").putExtra("message", "{\"data\":"));
        assertEquals(rows, loggedEvents().size());
        assertEquals(shown, shadowOf(notifications).size());
    }

    @Test
    public void selrerixSdkStartsOnlyWithA24CharacterAppKey() throws Exception {
        Context context = app.application();
        assertEquals("com.selsaro.cloudshop", a_2.b(context));
        AtomicBoolean started = ReflectionHelpers.getStaticField(a_2.class, "f");
        started.set(false);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("SELRERIX_APPKEY", "TOO_SHORT_KEY");
        assertFalse(a_2.a(context));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("SELRERIX_APPKEY", "ABCDEFGHIJKLMNOPQRSTUVWX");
        assertTrue(a_2.a(context));
    }
}
