/*
 * Exercises the launch screen's paths: the consent dialog, the version check against the rule's
 * local server, the no-network retry, the reset shortcut, and the update dialog with its download
 * and browser fallback. Consent is stored as "agree" in shared preferences. Once it is set, the
 * consent dialog is skipped and the version check runs. Each test drives the activity, idles the
 * main looper or waits with idleUntil for background work, then asserts which activity or intent
 * came next.
 */
package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.idleUntil;
import static com.selsaro.FoodBeverage.AppRule.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.selsaro.cloudshop.R;
import com.selsaro.views.AgreementDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Rule
    public AppRule app = new AppRule();

    private StartActivity start() {
        // Idling after setup lets work posted during creation, such as showing the consent dialog,
        // run before assertions.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View consentView(StartActivity activity, int id) {
        // The consent dialog is taken as the first fragment; this only holds while consent has not
        // been stored.
        AgreementDialog dialog = (AgreementDialog) activity.getSupportFragmentManager().getFragments().get(0);
        return dialog.getDialog().findViewById(id);
    }

    /**
     * Serves version 2.2.4, which the update tests treat as newer, and pre-stores consent so the
     * check runs at start.
     */
    private void newVersion(String downUrl) {
        app.page(AppRule.UPDATE_PATH, "{\"data\":{\"versionName\":\"2.2.4\",\"downUrl\":\"" + downUrl
                + "\",\"description\":\"修复打印问题\"}}");
        SharedPreferenceUtil.putBoolean("agree", true);
    }

    private AlertDialog updateDialog() {
        // The version check is asynchronous, so wait until a dialog exists.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void consentLinksOpenTheWebPageWithTitleAndUrl() {
        StartActivity activity = start();
        TextView agreement = (TextView) consentView(activity, R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        // The second clickable span, index 1, is the one that opens the privacy page.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(agreement);

        Intent intent = started(activity, WebPageActivity.class.getName());
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.head_titleView)).getText().toString());
        assertEquals("https://shop.example/index/index/user_agreement",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The page's web view is set never to allow mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) page.findViewById(R.id.web_view)).getSettings().getMixedContentMode());
        page.findViewById(R.id.head_back_button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void agreeingStoresConsentAndChecksForUpdateAndLaterStartsSkipTheDialog() {
        // Serving 2.2.3 leads straight to MainActivity with no update dialog.
        app.page(AppRule.UPDATE_PATH, "{\"data\":{\"versionName\":\"2.2.3\"}}");
        StartActivity activity = start();
        consentView(activity, R.id.tv_btn_1).performClick();

        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        started(activity, MainActivity.class.getName());
        assertTrue(activity.isFinishing());
        assertTrue(SharedPreferenceUtil.getBoolean("agree", false));
        // The first recorded request is the version check, made only after agreeing.
        assertTrue(app.requests.get(0).startsWith("GET " + AppRule.UPDATE_PATH));
        // A fresh start after consent shows no consent fragment.
        assertTrue(start().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void disagreeingClosesTheApp() {
        StartActivity activity = start();
        // The second button declines: the activity finishes and no consent is stored.
        consentView(activity, R.id.tv_btn_2).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(SharedPreferenceUtil.getBoolean("agree", false));
    }

    @Test
    public void withoutNetworkTheRetryButtonShowsAndChecksAgain() {
        SharedPreferenceUtil.putBoolean("agree", true);
        app.page(AppRule.UPDATE_PATH, "{\"data\":{\"versionName\":\"2.2.3\"}}");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before retrying.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity activity = start();
        View retry = activity.findViewById(R.id.flush_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_textview).getVisibility());
        // Without a network no version request is sent.
        assertTrue(app.requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        // The retry button hides itself at once, before the check finishes.
        assertEquals(View.GONE, retry.getVisibility());
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        started(activity, MainActivity.class.getName());
    }

    @Test
    public void mainResetGoesStraightToMain() {
        SharedPreferenceUtil.putBoolean("agree", true);
        // With the reset extra the screen goes straight to MainActivity and sends no request at
        // all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("ismainreset", true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        started(activity, MainActivity.class.getName());
        assertTrue(app.requests.isEmpty());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndCancelOpensMain() {
        newVersion("http://shop.example/cloudshop.apk");
        StartActivity activity = start();
        AlertDialog dialog = updateDialog();
        // The message is a fixed heading, a newline, then the served description.
        assertEquals("更新内容如下：\n修复打印问题", shadowOf(dialog).getMessage().toString());

        // Cancelling skips the update and opens MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(activity, MainActivity.class.getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeDownloadsAndFallsBackToTheBrowserForAnUnsignedFileOrAFailedDownload() {
        // External storage is reported mounted for this download test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The served body is 31 bytes of plain text, not a signed package, so the check after
        // download rejects it.
        app.page("/cloudshop.apk", "not an apk signed like this app");
        newVersion("http://shop.example/cloudshop.apk");
        StartActivity activity = start();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Downloads are written to the app's files directory under this name.
        File apk = new File(activity.getFilesDir(), "cloudshop.apk");
        idleUntil(() -> activity.isFinishing());
        // The whole 31-byte body was saved before the fallback.
        assertEquals(31, apk.length());
        // When the file is rejected, the download URL is opened with an ACTION_VIEW intent
        // instead.
        assertEquals("http://shop.example/cloudshop.apk", started(activity, Intent.ACTION_VIEW).getDataString());

        // Clearing the shadow's dialog record makes updateDialog() wait for the second activity's
        // dialog instead of returning the first one.
        ShadowAlertDialog.reset();
        // This path is not served, so the download fails and takes the same browser fallback.
        newVersion("http://shop.example/missing.apk");
        StartActivity second = start();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> second.isFinishing());
        assertEquals("http://shop.example/missing.apk", started(second, Intent.ACTION_VIEW).getDataString());
    }
}
