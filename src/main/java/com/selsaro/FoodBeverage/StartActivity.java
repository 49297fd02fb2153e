/*
 * Shows the launch screen, holds startup until the user has agreed to the terms once, then checks
 * for an app update before opening MainActivity. onCreate reads the "ismainreset" extra, wires the
 * views and a main-looper Handler, and then either shows the agreement dialog or calls
 * checkNetWork. checkNetWork starts CheckUpdateThread with updateHandler, and each later step is
 * driven by Global message codes that arrive at that handler. A found update stores its download
 * URL and asks the user; accepting downloads the apk in-app, checks its package name and
 * signatures, and hands it to the installer, with opening the URL in a browser as the fallback on
 * failure.
 */
package com.selsaro.FoodBeverage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaro.cloudshop.R;
import com.selsaro.views.AgreementDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;

/**
 * 应用的开始界面
 */

public class StartActivity extends AppCompatActivity {
    private TextView mTextView, versionName;
    private Button btn;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
     * the first press always show it.
     */
    private long exitTime = 0;
    /**
     * Stays null until createProgressDialog runs, which is why handleMessage checks it before
     * updating progress.
     */
    private ProgressDialog progressDialog = null;
    private Handler updateHandler;
    /**
     * Download address of the new apk, set only when a CHECKHASNEWSVERSION message arrives;
     * downApkInApp and softUpdateByBroswer both read it.
     */
    private String mUpdateDownloadUrl = null;
    /**
     * When true, checkNetWork skips both the network test and the update check.
     */
    private boolean isMainReset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);
        isMainReset = getIntent().getBooleanExtra("ismainreset", false);
        initView();
        initHandler();
        closeAndroidPDialog();

        // The stored flag lets later launches skip the agreement dialog and go straight to the
        // network and update check.
        if (SharedPreferenceUtil.getBoolean("agree", false)) {
            checkNetWork();
        } else {
            showAgreementDialog();
        }
    }

    private void showAgreementDialog() {
        AgreementDialog dialog = AgreementDialog.newInstance(null);
        dialog.setIAgreementDialog(new AgreementDialog.IAgreementDialog() {
            @Override
            public void onClickUserAgreement() {
                Intent intent = new Intent(StartActivity.this, WebPageActivity.class);
                intent.putExtra("url", "https://shop.example/index/index/user_agreement");
                intent.putExtra("title", "服务协议");
                startActivity(intent);
            }

            @Override
            public void onClickPrivacy() {
                Intent intent = new Intent(StartActivity.this, WebPageActivity.class);
                intent.putExtra("url", "https://shop.example/index/index/user_agreement");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }

            @Override
            public void onAgree() {
                // The flag is saved before continuing so the dialog is not shown again on the next
                // launch.
                SharedPreferenceUtil.putBoolean("agree", true);
                checkNetWork();
            }

            @Override
            public void onDisagree() {
                // Declining closes the start screen without ever reaching MainActivity.
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so a late result from a worker thread cannot open MainActivity, a
        // browser or the installer after this screen is gone.
        updateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: with exitTime 0, a press at 10000 ms shows the toast and stores 10000; a
            // second press at 11500 ms is only 1500 ms later, so the screen finishes.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 构造进度条
     */
    private void createProgressDialog() {
        // Each call builds a new dialog, and it cannot be dismissed by the user, so only progress
        // or a download result closes it.
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("app升级下载");
        progressDialog.setProgress(-progressDialog.getProgress());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIcon(R.drawable.ic_lanch);
        progressDialog.setMessage("下载中，请稍后...");
        progressDialog.show();
    }

    private void initView() {
        btn = (Button) findViewById(R.id.flush_btn);
        mTextView = (TextView) findViewById(R.id.error_textview);
        versionName = (TextView) findViewById(R.id.servison_tv);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                checkNetWork();
            }
        });
        String version = getVersionName();
        versionName.setText("版本V" + version);

    }

    /**
     * Picks one of three paths: a reset launch goes straight on to MainActivity, no network leaves
     * the retry button and error text showing, and otherwise the remote version check starts.
     */
    private void checkNetWork() {
        if (isMainReset) {
            btn.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            // Sent through the handler, so the main screen is started from handleMessage like the
            // other paths.
            updateHandler.sendEmptyMessage(Global.CHECKNOTHASNEWSVERSION);
        } else if (!HttpGetUtils.isOpenNetwork(getApplicationContext())) {
            // Nothing further happens here until the retry button calls this method again.
            btn.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);

        } else {
            btn.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);

            String verName = getVersionName();
            // A null version name means the lookup failed; the remote check is skipped and startup
            // goes on to MainActivity.
            if (verName != null) {
                CheckUpdateThread checkUpdateThread = new CheckUpdateThread(updateHandler,
                        verName, getResources().getString(R.string.url_updata));
                checkUpdateThread.start();
            } else {
                updateHandler.sendEmptyMessage(Global.CHECKNOTHASNEWSVERSION);
            }
        }
    }


    /**
     * 创建一个Handler 对象，处理检查更新和下载的消息
     */
    private void initHandler() {
        // Bound to the main looper so worker threads can post results while UI changes stay on the
        // main thread.
        updateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressLint("HandlerLeak")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Global.PROGRESSUPDATE:
                        // 下载进度
                        if (progressDialog != null) {
                            // arg1 carries a percentage; at 100 or more the dialog closes itself.
                            progressDialog.setProgress(msg.arg1);
                            if (progressDialog.getProgress() >= 100) {
                                progressDialog.dismiss();
                            }
                        }
                        break;
                    case Global.DOWNLOADUPDATESUCCESS:
                        // 下载完成，安装apk
                        String msgStr = (String) msg.obj;
                        // obj holds the saved apk path; a null path means there is nothing to
                        // install, so MainActivity opens instead.
                        if (msgStr != null) {
                            try {
                                File file = new File(msgStr);
                                // An apk whose package name or signature set differs from this
                                // app's never reaches the installer; the browser route is used
                                // instead.
                                if (!isSignedLikeThisApp(file)) {
                                    softUpdateByBroswer();
                                    break;
                                }
                                AndPermission.with(StartActivity.this)
                                        .install()
                                        .file(file)
                                        .start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // 安装失败时，提供用户通过浏览器访问此apk
                                softUpdateByBroswer();
                            }
                        } else {
                            launchMainActivity();
                        }
                        break;
                    case Global.DOWNLOADUPDATEFAIL:
                    case Global.NOTENOUGHSTORAGESPACE:
                        // 应用内升级失败时，需要提供用户通过浏览器访问此apk
                        softUpdateByBroswer();
                        break;
                    case Global.CHECKHASNEWSVERSION:
                        // 检测到新版本
                        Bundle bundle = msg.getData();
                        // obj is the download URL and the bundle's "des" entry holds the change
                        // notes; the URL is kept because every fallback reads it.
                        mUpdateDownloadUrl = (String) msg.obj;
                        showUpdateHint(bundle.getString("des"));
                        break;
                    case Global.CHECKNOTHASNEWSVERSION:
                        launchMainActivity();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 启动应用主界面
     */
    private void launchMainActivity() {

        Intent intent = new Intent(StartActivity.this,
                MainActivity.class);
        startActivity(intent);
        // Finishing here means Back from the main screen does not return to this launch screen.
        this.finish();
    }

    /**
     * 在应用内下载更新apk并提醒用户安装；
     * SD卡不可用或下载出错时，改用浏览器下载
     */
    private void appUpdate() {

        try {
            // The download goes ahead only when external storage is mounted; otherwise, or on any
            // exception while starting it, the URL opens in a browser.
            if (!isCanUseSD()) {
                softUpdateByBroswer();
                return;
            }
            downApkInApp();
        } catch (Exception e) {
            softUpdateByBroswer();
        }
    }

    private void startDownloadThread() {
        String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tfhelper";
        // Hands updateHandler, the download URL and a "tfhelper" folder on external storage to
        // UpdateThread, and shows the progress dialog after the thread has started.
        UpdateThread updateThread = new UpdateThread(updateHandler, mUpdateDownloadUrl, saveDir);
        updateThread.start();
        createProgressDialog();
    }

    private void downApkInApp() {

        // The dialog must exist before the request starts because inProgress and onResponse both
        // use progressDialog directly.
        createProgressDialog();

        OkHttpUtils
                .get()
                .url(mUpdateDownloadUrl)
                .build()
                .execute(new FileCallBack(getFilesDir().getAbsolutePath(), "cloudshop.apk") {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // progress is a fraction, so 0.42 becomes 42 on the dialog's 0-100 scale.
                        progressDialog.setProgress((int) (100 * progress));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.toast("下载失败");
                        softUpdateByBroswer();
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        // The dialog is dismissed before verification so it closes whether the
                        // install or the browser fallback follows.
                        progressDialog.dismiss();
                        if (!isSignedLikeThisApp(response)) {
                            CommonUtils.toast("下载失败");
                            softUpdateByBroswer();
                            return;
                        }
                        try {
                            AndPermission.with(StartActivity.this)
                                    .install()
                                    .file(response)
                                    .start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            softUpdateByBroswer();
                        }

                    }


                });

    }

    @SuppressLint("NewApi")
    private void showUpdateHint(String des) {
        String showDes;

        // An empty description shows a generic notice; otherwise the notes appear under a heading
        // line.
        if (des.equals("")) {
            showDes = "检测到新版本";
        } else {
            showDes = "更新内容如下：\n" + des;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("检测到新版本");
        builder.setMessage(showDes);
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 在应用内更新安装，或通过浏览器下载安装
                appUpdate();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //继续使用旧版本
                Intent in = new Intent(StartActivity.this, MainActivity.class);
                // Declining keeps the installed version and continues to MainActivity.
                startActivity(in);
                dialog.dismiss();
                StartActivity.this.finish();
            }
        });

        // Cancelling with Back counts as declining, so startup still reaches MainActivity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                Intent in = new Intent(StartActivity.this, MainActivity.class);
                startActivity(in);
                dialog.dismiss();
                StartActivity.this.finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        // Storage permission is requested while the hint is on screen, before the user picks an
        // option.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.STORAGE)
                .start();
    }

    /**
     * 校验下载的apk与当前应用包名及签名一致
     */
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A missing archive, no signatures, or a different package name all count as a
            // mismatch before any signature comparison.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            Signature[] current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (current == null) {
                return false;
            }
            // Compared as sets, so order and duplicates are ignored: current {A,B} matches archive
            // {B,A}, but {A} does not match {A,B}.
            return new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            // Any lookup failure counts as a mismatch, so callers fall back to the browser.
            return false;
        }
    }

    private void softUpdateByBroswer() {
        // Depends on mUpdateDownloadUrl having been set by a CHECKHASNEWSVERSION message.
        Uri uri = Uri.parse(mUpdateDownloadUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        // The screen closes once the browser is launched, so startup does not continue to
        // MainActivity.
        this.finish();
    }

    /**
     * 判断是否可以使用SD卡
     */
    private boolean isCanUseSD() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前版本名称
     */
    private String getVersionName() {

        PackageManager packageManager = getPackageManager();

        PackageInfo packageInfo;
        // Stays null if the lookup throws, which checkNetWork treats as a reason to skip the
        // update check.
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

            versionName = packageInfo.versionName;


        } catch (Exception e) {

        }
        return versionName;
    }

    /**
     * Both steps reach into framework internals by reflection, and each one logs and ignores its
     * own failure, so neither can stop onCreate.
     */
    private void closeAndroidPDialog() {
        try {
            // Makes a constructor of PackageParser$Package accessible; the result is not kept.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            // Sets mHiddenApiWarningShown to true on the current ActivityThread instance.
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
