/*
 * Drives the push settings screen, opened through the page bridge with one topic "shop9". The
 * tests check the connection label, the reconnect button, navigation and log upload. Uploads go to
 * the rule's local HTTP server: an unregistered path makes the upload fail, a registered one makes
 * it succeed. Stored log rows are removed only after a success. Private fields (the progress
 * dialog, the handler) are read by reflection, and async work is waited for by idling the main
 * looper or with idleUntil.
 */
package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.bridge;
import static com.selsaro.FoodBeverage.AppRule.idleUntil;
import static com.selsaro.FoodBeverage.AppRule.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.utils.IPService;
import com.selsaro.cloudshop.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushSettingActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /** Opens the screen as the page's presentPushSettingVC does. */
    private PushSettingActivity openSettings() {
        MainActivity main = app.openMain();
        bridge().presentPushSettingVC(new String[]{"shop9"});
        Intent intent = started(main, PushSettingActivity.class.getName());
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String state(PushSettingActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_connection_state)).getText().toString();
    }

    @Test
    public void connectedStateShowsAndReconnectReappliesTheTopics() {
        PushSettingActivity screen = openSettings();
        assertEquals("推送设置", ((TextView) screen.findViewById(R.id.head_titleView)).getText().toString());
        assertEquals("连接成功", state(screen));
        assertEquals(screen.getResources().getColor(R.color.text_green),
                ((TextView) screen.findViewById(R.id.tv_connection_state)).getCurrentTextColor());
        // The reconnect button is hidden while connected.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_reconnect).getVisibility());

        screen.findViewById(R.id.btn_reconnect).performClick();
        // The dialog is only reachable through the private field; it shows while the reconnect
        // runs and is dismissed once the main looper has run the posted work.
        ProgressDialog dialog = ReflectionHelpers.getField(screen, "progressDialog");
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("连接成功", state(screen));
    }

    @Test
    public void withoutAPushConnectionItShowsFailureAndRefusesToReconnect() {
        // Setting the push library's static flag before the activity is built makes the screen
        // show the failed state.
        ReflectionHelpers.setStaticField(JPushInterface.class, "connected", false);
        // Built directly with a "topics" extra instead of through the bridge.
        Intent intent = new Intent(app.application(), PushSettingActivity.class).putExtra("topics", new String[]{"shop9"});
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("连接失败", state(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_reconnect).getVisibility());
        screen.findViewById(R.id.btn_reconnect).performClick();
        // When not connected, clicking shows a toast and does not reconnect.
        assertEquals("当前连接状态异常", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_into_setting).performClick();
        // started() checks that the keep-alive settings screen was the next activity launched.
        started(screen, KeepAliveSettingActivity.class.getName());
        screen.findViewById(R.id.head_back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void uploadSendsTheLogsAndDeletesThemOnlyOnSuccess() {
        PushSettingActivity screen = openSettings();
        // Path the log client posts to; it stays unregistered on the server for the first upload.
        String store = "/logstores/app_push_log/shards/lb";
        // Points the screen's public log client at the local server, so uploads become requests
        // the rule records.
        screen.logClient = new LOGClient(screen, app.url(""), new PlainTextAKSKCredentialProvider("id", "secret"),
                new ClientConfiguration());
        View upload = screen.findViewById(R.id.btn_upload_logs);

        upload.performClick();
        idleUntil(() -> "上传失败,请重新上传".equals(ShadowToast.getTextOfLatestToast()));
        // A failed upload keeps the stored rows.
        assertTrue(LitePal.count(LogEvent.class) > 0);

        // Registering an empty response at the store path makes the next upload succeed.
        app.page(store, "");
        upload.performClick();
        idleUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String sent = app.requests.get(app.requests.size() - 1);
        assertTrue(sent.startsWith("POST " + store));
        // The body includes the registration event logged when the app started.
        assertTrue(sent.contains("PushMessageReceiver.onRegister"));
        assertEquals(0, LitePal.count(LogEvent.class));

        upload.performClick();
        // With no rows left, only a toast is shown and the progress dialog never appears.
        assertEquals("没有日志记录", ShadowToast.getTextOfLatestToast());
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(screen, "progressDialog")).isShowing());
    }

    @Test
    public void ipLookupIsKeptAsTheSourceIp() {
        PushSettingActivity screen = openSettings();
        app.page("/ip", "203.0.113.7\n");
        // The result is delivered to the screen's own handler, which stores it in source_ip
        // without the body's trailing newline.
        IPService.getInstance().asyncGetIp(app.url("/ip"), (Handler) ReflectionHelpers.getField(screen, "handler"));
        idleUntil(() -> "203.0.113.7".equals(screen.source_ip));
    }
}
