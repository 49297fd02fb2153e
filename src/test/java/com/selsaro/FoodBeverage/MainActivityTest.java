/*
 * Drives MainActivity's web view and the bridge object the page calls. It covers page loading and
 * its dialog, toasts, the clipboard, the browser, version and background checks, image saving,
 * code scanning, WeChat login and share, sounds and notifications, load errors, network loss,
 * special links, JavaScript dialogs, the file chooser and the back key. Each test opens the main
 * screen through AppRule, calls the bridge or the web view clients directly, and checks the effect
 * through Robolectric shadows. Results sent back to the page show up as javascript: URLs read with
 * lastLoadedUrl.
 */
package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.bridge;
import static com.selsaro.FoodBeverage.AppRule.idleUntil;
import static com.selsaro.FoodBeverage.AppRule.lastLoadedUrl;
import static com.selsaro.FoodBeverage.AppRule.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import com.selsaro.cloudshop.R;
import com.selsaro.cloudshop.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;
import com.zbar.lib.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Runs everything that is due on the paused main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheShopPageWithTheLoadingDialogUntilItFinishes() {
        MainActivity main = app.openMain();
        assertEquals("https://shop.example/", lastLoadedUrl());
        // Pages may not pull http content into https pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, MainActivity.webView.getSettings().getMixedContentMode());
        // Reads the private field mdialog by name, so renaming that field breaks this test.
        android.app.Dialog loading = ReflectionHelpers.getField(main, "mdialog");
        assertTrue(loading.isShowing());
        // Calling the client's callback directly stands in for the page finishing.
        MainActivity.webView.getWebViewClient().onPageFinished(MainActivity.webView, "https://shop.example/");
        assertFalse(loading.isShowing());
    }

    @Test
    public void bridgeToastsCopiesOpensTheBrowserAndReportsVersionAndBackground() {
        MainActivity main = app.openMain();
        bridge().showToast("已接单");
        assertEquals("已接单", ShadowToast.getTextOfLatestToast());
        bridge().cutText("ORDER-1");
        // The copied text is the first item of the primary clip.
        assertEquals("ORDER-1", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        bridge().tuneUpBrowser("https://shop.example/help");
        assertEquals("https://shop.example/help", started(main, Intent.ACTION_VIEW).getDataString());
        bridge().goBrowser("https://shop.example/about");
        assertEquals("https://shop.example/about", started(main, Intent.ACTION_VIEW).getDataString());
        assertEquals("2.2.3", bridge().getVersionName());

        // isBGRun answers from the process list: FOREGROUND importance gives false and CACHED
        // gives true.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = main.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager activityManager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        assertFalse(bridge().isBGRun());
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertTrue(bridge().isBGRun());
    }

    @Test
    public void imageDownloadSavesToPicturesAndTellsTheGallery() {
        app.openMain();
        // Serving three bytes at this path gives an exact size to check after saving.
        app.pages.put("/dish.jpg", new byte[]{1, 2, 3});
        bridge().imageDownload(app.url("/dish.jpg"));
        // The download finishes off the main thread, so the test polls for the toast.
        idleUntil(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(3, saved[0].length());
        // The first media-scanner broadcast must carry the saved file's URI so the gallery picks
        // the file up.
        Intent scan = shadowOf(app.application()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // A path with nothing served makes the download fail with the failure toast.
        bridge().imageDownload(app.url("/gone.jpg"));
        idleUntil(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void codeScanHandsTheResultToThePageOrSaysNothingWasFound() {
        MainActivity main = app.openMain();
        // The argument is echoed back: scanning A1 for table gives
        // appback.setCodeScanValue('A1','table').
        bridge().TwodimensionalCodeScan("table");
        Intent scan = started(main, CaptureActivity.class.getName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_result", "A1"));
        assertEquals("javascript:appback.setCodeScanValue('A1','table')", lastLoadedUrl());

        bridge().TwodimensionalCodeScan("table");
        // A cancelled scan with no data intent shows a toast instead of calling the page.
        shadowOf(main).receiveResult(started(main, CaptureActivity.class.getName()), Activity.RESULT_CANCELED, null);
        assertEquals("没有扫描出结果", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginCodeReachesThePageAndShareFetchesItsThumbnail() {
        app.openMain();
        // There is no WeChat app in Robolectric, yet login and share still run; the share is
        // confirmed by its thumbnail request reaching the served pages.
        assertFalse(bridge().isWeiXinAppInstalled());
        bridge().weiXinLogin();
        app.pages.put("/thumb.png", new byte[]{1});
        bridge().wxShare("https://shop.example/dish", "招牌菜", "好吃", app.url("/thumb.png"), 0);
        idleUntil(() -> app.requests.contains("GET /thumb.png\n"));

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp login = new SendAuth.Resp();
        // The transaction wxLogin sends the code to the page as appback.wxback, together with
        // cloudShop.
        login.transaction = "wxLogin";
        login.code = "CODE7";
        entry.onResp(login);
        assertEquals("javascript:appback.wxback('CODE7','cloudShop')", lastLoadedUrl());
        assertTrue(entry.isFinishing());

        // A share response only finishes the entry screen.
        WXEntryActivity shareEntry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.transaction = "wxShare";
        shareEntry.onResp(share);
        assertTrue(shareEntry.isFinishing());
    }

    @Test
    public void soundAndNotificationMessagesPlayStopShowAndCancel() {
        MainActivity main = app.openMain();
        bridge().playSound("order", 3);
        idle();
        ShadowSoundPool.Playback playback = shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool"))
                .getResourcePlaybacks(R.raw.tfincomingorder).get(0);
        // Asked for 3 plays, SoundPool gets loop 2, since loop counts the repeats after the first
        // play; the priority is 5.
        assertEquals(2, playback.loop);
        assertEquals(5, playback.priority);
        bridge().stopSound();
        idle();

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        bridge().sendNotify("新订单", "3号桌下单", "order", 1, true);
        idle();
        // The notification is found under its fixed id, and cancelNotify must remove that same id.
        Notification shown = shadowOf(notifications).getNotification(2004);
        assertEquals("新订单", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3号桌下单", shown.extras.getString(Notification.EXTRA_TEXT));
        bridge().cancelNotify();
        idle();
        assertNull(shadowOf(notifications).getNotification(2004));
    }

    @Test
    public void loadErrorsReloadOverHttpThenReturnToTheStartScreen() {
        MainActivity main = app.openMain();
        WebViewClient client = MainActivity.webView.getWebViewClient();
        // The first failure on https reloads the same address over http. A failure over http gives
        // up: it reopens StartActivity with ismainreset and finishes MainActivity.
        client.onReceivedError(MainActivity.webView, -2, "offline", "https://shop.example/");
        idle();
        assertEquals("http://shop.example/", lastLoadedUrl());

        client.onReceivedError(MainActivity.webView, -2, "offline", "http://shop.example/");
        idle();
        assertTrue(started(main, StartActivity.class.getName()).getBooleanExtra("ismainreset", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void lostNetworkShowsTheHint() {
        MainActivity main = app.openMain();
        // The loss is simulated by a null active network followed by a connectivity broadcast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals(Global.netDisconnectHint, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLinksDialogsAndTheFileChooser() {
        MainActivity main = app.openMain();
        WebViewClient client = MainActivity.webView.getWebViewClient();
        // Returning true keeps tel: and other app schemes out of the web view and hands them to a
        // dial or view intent.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "tel:4008001234"));
        assertEquals("tel:4008001234", started(main, Intent.ACTION_DIAL).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "alipays://pay?id=1"));
        assertEquals("alipays://pay?id=1", started(main, Intent.ACTION_VIEW).getDataString());

        WebChromeClient chrome = MainActivity.webView.getWebChromeClient();
        final boolean[] confirmed = new boolean[1];
        // A stub result that records confirm, so the test can see the dialog's positive button
        // reach the page.
        JsResult result = new JsResult() {
            public void confirm() {
                confirmed[0] = true;
            }

            public void cancel() {
            }
        };
        assertTrue(chrome.onJsConfirm(MainActivity.webView, "https://shop.example/", "确定删除？", result));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);

        // One-element arrays let the anonymous callbacks write results the test can read.
        final Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(MainActivity.webView, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        Intent chooser = started(main, Intent.ACTION_CHOOSER);
        // The chooser's result data becomes a one-element Uri array handed to the page's callback.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, picked[0]);
    }

    @Test
    public void backPressedTwiceWithinTwoSecondsClosesTheApp() {
        MainActivity main = app.openMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only shows a toast; a second press within two seconds
        // finishes the screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
