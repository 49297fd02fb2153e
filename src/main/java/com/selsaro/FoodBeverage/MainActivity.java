/*
 * Hosts the app's web front end in a WebView and bridges it to native features such as Bluetooth
 * printing, push subscription, sounds, notifications, QR scanning, file upload and an
 * incoming-call listener service. Page script calls the WebAppInterface methods through the global
 * evsatro object, and native code answers by loading javascript: URLs that call functions on the
 * page's appback object. Sound, notification and incoming-call switching requests become message
 * codes on the static handler, whose callback from registerHandler runs on the main thread.
 * onCreate must call initView before setWebView, and registerHandler before setWebView, because
 * the WebView callbacks use the WebView, the loading dialog and the handler. The static webView,
 * handler and orderId let static callbacks reach the page, and onDestroy releases the receivers,
 * services and locks and sets handler to null.
 */
package com.selsaro.FoodBeverage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSRegisterCallBack;

import com.MyApplication;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.evsatro.jpush.PushMessageReceiver;
import com.evsatro.jpush.TagAliasOperatorHelper;
import com.evsatro.selrerix.MyReceiver;
import com.selsaro.btprint.ErWeiMaHelper;
import com.selsaro.btprint.EvsaTroPrint;
import com.selsaro.cloudshop.BuildConfig;
import com.selsaro.cloudshop.R;
import com.selsaro.cloudshop.wxapi.Login_weixin;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;
import com.zbar.lib.CaptureActivity;
import com.beldavio.service.ListenIncomingService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
    /**
     * Static so that the static callbacks getCode, getBackExtra, getPrintInfo and callBackJs can
     * load script without an instance; it is assigned in initView, so those calls depend on
     * onCreate having run.
     */
    public static WebView webView;
    /**
     * Request code shared by all the file chooser entry points, so onActivityResult can tell an
     * upload result from a scan result (code 200).
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
    /**
     * When non-null, onPageFinished lowercases each finished URL and clears history on the first
     * pattern that String.matches against the whole URL, so patterns must be lowercase and cover
     * the full URL; null skips the check.
     */
    private String[] clearHisUrls; // 清除浏览历史的URL，可有正则表达式
    /**
     * Loading dialog shown in initView and dismissed by onPageFinished, onReceivedError or handler
     * message 20.
     */
    private Dialog mdialog;

    /**
     * Printer helper created and initialised in initView and uninitialised in onDestroy; the print
     * bridge methods send their data through it.
     */
    private EvsaTroPrint mEvsaTroPrint;
    private BatteryReceiver mBatteryReceiver;
    /**
     * Partial wake lock and Wi-Fi lock, both non-reference-counted, taken in onCreate and released
     * in onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    private Context mContext;
    private Login_weixin mLogin_weixin;
    private ClipboardManager cmb;
    /**
     * Legacy single-Uri upload callback set by the openFileChooser overloads; onActivityResult
     * delivers it once and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Array upload callback set by onShowFileChooser; it takes priority over mUploadMessage in
     * onActivityResult and is cleared after delivery.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Set by the first onReceivedError; from then on LOAD_ERROR reloads the index page and any
     * further error sends 404 instead.
     */
    private boolean error = false;
    /**
     * Broadcast action string watched by NetChangeReceiver; it has the same value as
     * ConnectivityManager.CONNECTIVITY_ACTION.
     */
    private static final String netAction = "android.net.conn.CONNECTIVITY_CHANGE";
    private NetChangeReceiver receiver = null;
    /**
     * Written by NetChangeReceiver and read by shouldInterceptRequest on every resource request,
     * which posts message 2015 while it is false.
     */
    private boolean haveNet = true;
    /**
     * Timestamps in milliseconds that throttle notNetworkHint: the first limits hints to one per 3
     * seconds, the second allows one hint every 10 minutes even in the background.
     */
    private long hintNotNetworkTime = 0;
    private long hintBGNotNetworkTime = 0;

    // SoundPool变量
    private SoundPool soundPool = null;
    /**
     * Stream id returned by the most recent SoundPool.play, used by message 2018 to stop it;
     * soundId is the sample loaded in registerHandler.
     */
    private int streamId = 0;
    private int soundId = 0;
    /**
     * Time of the last back press at the top of the page history; used for the press-twice-to-exit
     * check in onKeyDown.
     */
    private long exitTime = 0;
    /**
     * The sn passed to TwodimensionalCodeScan, kept until the scan result arrives and then echoed
     * to the page with that result in setScanner.
     */
    private String scanSn = "";
    /**
     * Private, so it is set only in registerHandler and cleared in onDestroy; getHandler therefore
     * returns null before onCreate and after onDestroy.
     */
    private static Handler handler;

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Intent used to start ListenIncomingService.
     */
    Intent intentservice;

    /**
     * Registers with EventBus first so subscribeCallback can receive events, prunes old logs,
     * requests permissions, and then builds the views and the handler before setWebView, whose
     * WebView callbacks post to the handler and dismiss mdialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_san_can);
        EventBus.getDefault().register(this);

        deleteLogs();
        andPermission();
        mContext = MainActivity.this;
        initView();
        mLogin_weixin = new Login_weixin(this);
        initPush();
        registerHandler();
        try {
            setWebView();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        registerBatteryReceiver();
        registerNetChangeReceiver();
        // The cookie manager must exist before onPageFinished calls
        // CookieSyncManager.getInstance().sync(); page callbacks only arrive on the main thread
        // after onCreate returns.
        CookieSyncManager.createInstance(this);
        acquireWakeLock();
        acquireWifiLock();
        // After a 5 second delay, restarts the incoming listener only if the page earlier turned
        // it on (PNCapture "open" is true) and Wi-Fi is connected right now; otherwise nothing is
        // started.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                SharedPreferences sSharedPreferences = getSharedPreferences("PNCapture", Context.MODE_PRIVATE);
                boolean open = sSharedPreferences.getBoolean("open", false);
                if (open && isConnectWifi()) {
                    startUDPBroadcast();
                }
            }
        }, 5000);

        // Setup prompt shown until the user taps either button; both buttons store havesetphone as
        // true, so closing the dialog with back leaves the flag false and the prompt comes back on
        // the next launch.
        if (! getSharedPreferences("sancanhelper", Context.MODE_PRIVATE).getBoolean("havesetphone", false)) {
            final AlertDialog.Builder sb = new AlertDialog.Builder(mContext);
            sb.setTitle("!重要提示");
            sb.setMessage("为帮助您正常接单，请完成手机基本设置");
            sb.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mContext, KeepAliveSettingActivity.class);
                    mContext.startActivity(intent);
                    mContext.getSharedPreferences("sancanhelper", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();
                }
            });

            sb.setNegativeButton("已设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mContext.getSharedPreferences("sancanhelper", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();
                }
            });
            sb.show();
        }

        // Checks the running service by its full class name string, so this literal must match
        // MonitorService's real name for the check to skip a second start.
        if( !CommonUtils.isServiceRunning("com.selsaro.FoodBeverage.MonitorService") ) {
            Intent it = new Intent(this, MonitorService.class);
            startService(it);
        }

        // Runs last so the battery optimisation system screen appears after the setup dialog has
        // been queued.
        intoWhiteList();
    }

    /**
     * Registers with JPush (through its UPS token API) and with Aliyun push; the results are only
     * logged here, nothing waits for them and a failure does not stop startup.
     */
    private void initPush() {

        JPushInterface.setDebugMode(true);

        JPushUPSManager.registerToken(this, getString(R.string.JPUSH_APPKEY), null, "",
                new UPSRegisterCallBack() {
                    @Override
                    public void onResult(TokenResult tokenResult) {
                        CommonUtils.tag("UPS", tokenResult.toString());
                    }
                });


        //初始化
        PushServiceFactory.init(MyApplication.getAppInstance());
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(MyApplication.getAppInstance(), new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                CommonUtils.tag("AliyunPush", "init alicloudPush success" + "\t" + response);
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                CommonUtils.tag("AliyunPush", "init alicloudPush failed" + "\t" + errorCode + "\t" + errorMessage);
            }
        });

    }

    /**
     * On API 23 and up, if the app is not yet exempt from battery optimisation it asks the system
     * to show the exemption request; any exception, such as no activity handling the intent, is
     * printed and ignored.
     */
    private void intoWhiteList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = MyApplication.getAppInstance().getPackageName();
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts three independent permission requests back to back; the storage, location and camera
     * request and the phone state request have no callbacks, so their outcomes are not seen here.
     */
    private void andPermission() {
        AndPermission.with(this)
                .runtime()
                .permission(
                        Permission.Group.STORAGE,
                        Permission.Group.LOCATION,
                        Permission.Group.CAMERA
                )
                .start();

        AndPermission.with(this)
                .runtime()
                .permission(Permission.READ_PHONE_STATE)
                .start();

        //是否开启通知权限
        AndPermission.with(this)
                .notification()
                .permission()
                .rationale(new Rationale<Void>() {
                    @Override
                    public void showRationale(Context context, Void data, final RequestExecutor executor) {
                        // 这里使用一个Dialog展示rationale给用户。
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage("当前APP没有显示通知的权限，不能显示通知，请开启权限")
                                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        executor.execute();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        executor.cancel();
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                })
                .onGranted(new Action<Void>() {
                    @Override
                    public void onAction(Void data) {
                        // 权限申请成功回调。

                        // 这里的权限申请成功包括未开启通知权限到开启通知权限。
                    }
                })
                .onDenied(new Action<Void>() {
                    @Override
                    public void onAction(Void data) {
                        // 权限申请失败回调。
                        CommonUtils.toast("APP将不能显示通知");

                    }
                })
                .start();

    }

    /**
     * Parses the string Build.VERSION.SDK into an int, returning 0 when it is not a number.
     */
    private int getAndroidOSVersion() {
        int osVersion;
        try {
            osVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            osVersion = 0;
        }
        return osVersion;
    }

    /**
     * check whether the notification is enabled
     * @param context Context
     * @return boolean
     */
    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
                    Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Explains that notifications are off; the positive button opens this app's system settings
     * page through goToSet, and the negative button only closes the dialog.
     */
    private void setNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSet();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Deletes every LogEvent row whose date differs from today's CommonUtils.getDate() value, so
     * the table keeps only today's rows, including any written by onDestroy earlier today.
     */
    private void deleteLogs() {
        LitePal.deleteAll(LogEvent.class, "date != ?", CommonUtils.getDate());
    }

    /**
     * Opens the system application details screen for this package; FLAG_ACTIVITY_NEW_TASK starts
     * it as its own task.
     */
    private void goToSet() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(localIntent);
    }

    /**
     * Starts ListenIncomingService; both the delayed start in onCreate and message 200333 call
     * this, and starting a running service again only delivers another start command to it.
     */
    private void startUDPBroadcast() {
        intentservice = new Intent(this, ListenIncomingService.class);
        startService(intentservice);

    }

    /**
     * A partial wake lock keeps the CPU running with the screen off; being non-reference-counted,
     * one release frees it however many times acquire ran, and the null check makes repeat calls
     * do nothing.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    this.getClass().getCanonicalName());
            if (null != wakeLock) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * Calls the page's appback.wxback with the escaped code and the fixed second argument
     * "cloudShop".
     */
    public static void getCode(String code) {
        Log.d("MainActivity", code);
        String jsMethod = String.format("javascript:appback.wxback('%s','%s')", escapeJsString(code), "cloudShop");
        webView.loadUrl(jsMethod);
    }

    /**
     * Passes the escaped extra string to the page's appback.getBackExtra.
     */
    public static void getBackExtra(String extra) {
        String jsMethod = String.format("javascript:appback.getBackExtra('%s')", escapeJsString(extra));
        webView.loadUrl(jsMethod);
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Sixteen extra characters of capacity cover a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20 || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public class WebAppInterface {
        /**
         * Set to the activity by setWebView; it shadows the activity's own mContext field of the
         * same name.
         */
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void weiXinLogin() {
            mLogin_weixin.sendReq();
        }

        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            return mLogin_weixin.isHavaWeiXin();
        }

        /**
         * The image is fetched on a new thread because getBitmap does blocking network I/O; if the
         * download or decode fails, share is called with a null bitmap, and share itself also runs
         * on that worker thread.
         */
        @JavascriptInterface
        public void wxShare(final String url, final String title,final String description,final String imgUrl,final int scene ) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = getBitmap(imgUrl);
                    mLogin_weixin.share(url, title, description, bitmap, scene);
                }
            }).start();
        }

        @JavascriptInterface
        public void showToast(final String msg) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * 打印文字，无图片
         */
        @JavascriptInterface
        public void printText(final String text, final String id) {
            Log.e("dayincontent", text);
            if(text != null){
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        orderId = id;
                        mEvsaTroPrint.sendPrintData(text);
                    }
                });

            }
        }

        /**
         * 进入打印机页面
         */
        @JavascriptInterface
        public void startBa() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEvsaTroPrint.startBTPrinterActivity();
                }
            });
        }

        /**
         * Defaults to count -1, which plays the sound in an endless loop until stopSound.
         */
        @JavascriptInterface
        public void playSound() {
            playSound(null, -1);
        }

        /**
         * 发送播放提示音消息
         *
         * @param sound
         *            string
         * @param count
         *            int 播放次数
         */
        @JavascriptInterface
        public void playSound(String sound, int count) {
            Message message = Message.obtain();
            message.what = 2007;
            if (count <= 0) {
                message.arg1 = -1;
            } else {
                message.arg1 = count - 1;
            }
            message.arg2 = 5;
            handler.sendMessage(message);
        }

        /**
         * 发送停止播放提示音消息
         */
        @JavascriptInterface
        public void stopSound() {
            handler.sendEmptyMessage(2018);
        }

        /**
         *
         * @param title
         *            标题
         * @param content
         *            内容
         * @param tag
         *            标签
         * @param count
         *            播放次数
         * @param statusBar
         *            是否显示状态栏
         */
        @JavascriptInterface
        public void sendNotify(String title, String content, final String tag, long count, boolean statusBar) {
            Message message = Message.obtain();
            message.what = 2004;
            message.obj = new String[]{title, content};
            handler.sendMessage(message);
        }

        /**
         * 发送关闭通知消息
         */
        @JavascriptInterface
        public void cancelNotify() {
            handler.sendEmptyMessage(2017);
        }

        /**
         * 返回当前应用程序是否处于后台运行
         *
         * @return true程序运行在后台
         */
        @JavascriptInterface
        public boolean isBGRun() {
            return isBackground();
        }

        /**
         * 删除/卸载用户订阅的推送消息
         */
        @JavascriptInterface
        public void unsubscribeTopics(String[] topics) {
            CommonUtils.tag("unsubscribeTopics", Arrays.toString(topics));
            TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
            tagAliasBean.action = TagAliasOperatorHelper.ACTION_CLEAN;
            tagAliasBean.isAliasAction = false;
            TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getAppInstance(),100, tagAliasBean);

            CloudPushService pushService = PushServiceFactory.getCloudPushService();
            pushService.removeAlias(null, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    CommonUtils.tag("AliyunPush", "Aliyun removeAlias success" + "\t" + response);
                }
                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    CommonUtils.tag("AliyunPush", "Aliyun removeAlias failed" + "\t" + errorCode + "\t" + errorMessage);
                }
            });

            SharedPreferenceUtil.clear();
        }

        /**
         * 提交用户订阅的推送消息
         */
        @JavascriptInterface
        public void subscribeTopics(String[] topics, String userTel) {
            CommonUtils.tag("subscribeTopics", Arrays.toString(topics) + "\t" + userTel);
            if (topics == null) {
                return;
            }

            SharedPreferenceUtil.putString("topics", Arrays.toString(topics));
            MyApplication.topics = Arrays.toString(topics);

            SharedPreferenceUtil.putString("userTel", userTel);
            MyApplication.userTel = userTel;

            // 极光推送
            Set<String> set = new HashSet<>();
	    Collections.addAll(set, topics);
            {
                TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
                tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
                tagAliasBean.tags = set;
                tagAliasBean.isAliasAction = false;
                // Sequence 100 is the same one unsubscribeTopics passes to TagAliasOperatorHelper.
                TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getAppInstance(), 100, tagAliasBean);
            }

            // 阿里云推送
            {
                // One asynchronous addAlias per topic; the callbacks can finish in any order, and
                // each success lists the current aliases only for logging.
                for( String topic: topics) {
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    pushService.addAlias(topic, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            CommonUtils.tag("AliyunPush", "Aliyun addAlias success" + "\t" + response);

                            CloudPushService pushService = PushServiceFactory.getCloudPushService();
                            pushService.listAliases(new CommonCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    CommonUtils.tag("AliyunPush", "Aliyun listAliases success" + "\t" + response);
                                }
                                @Override
                                public void onFailed(String errorCode, String errorMessage) {

                                }
                            });

                        }
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            CommonUtils.tag("AliyunPush", "Aliyun addAlias failed" + "\t" + errorCode + "\t" + errorMessage);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void presentPushSettingVC(String[] topics) {
            CommonUtils.tag("presentPushSettingVC", Arrays.toString(topics));
            Intent intent = new Intent(MainActivity.this, PushSettingActivity.class);
            intent.putExtra("topics", topics);
            startActivity(intent);
        }

        @JavascriptInterface
        public void cutText(final String text) {
            cmb.setText(text);// 将字符串复制到剪切板
            // 检查剪切板里面是否有数据
            if (cmb.hasText()) {
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void TwodimensionalCodeScan(final String sn) {
            scanSn = sn;
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, 200);
        }

        /**
         * 开启APP来电弹屏
         */
        @JavascriptInterface
        public void openIncomingSettingPage(){
            handler.sendEmptyMessage(200333);
            Toast.makeText(mContext, "来电弹屏已开启", Toast.LENGTH_SHORT).show();
        }
        /**
         * 关闭APP来电弹屏
         */
        @JavascriptInterface
        public void closeIncomingSettingPage(){
            handler.sendEmptyMessage(200332);
            Toast.makeText(mContext, "来电弹屏已关闭", Toast.LENGTH_SHORT).show();
        }
        /**
         * 得到APP来电弹屏开启/关闭状态
         * Returns:
         * true 开启状态；
         * false 关闭状态。
         */
        @JavascriptInterface
        public boolean getIncomingSettingPage(){
            SharedPreferences sSharedPreferences = getApplicationContext().getSharedPreferences("PNCapture", Context.MODE_PRIVATE);
            boolean open = sSharedPreferences.getBoolean("open", false);
            return open;
        }

        @JavascriptInterface
        public void printQRcord(String text, String id, String orderText) {
            orderId = id;
            Bitmap bitmap = ErWeiMaHelper.createImage(text);
            try {
                mEvsaTroPrint.sendMessageUp(bitmap,
                        "快跑者配送单\n" + (text.substring(7)), orderText);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void printQRcordUp(String text, String orderId2) {
            orderId = orderId2;
            Bitmap bitmap = ErWeiMaHelper.createImage(text);
            try {
                mEvsaTroPrint.sendMessageUp(bitmap,
                        "快跑者配送单\n" + (text.substring(7)), orderId2);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        /**
         * 调用系统浏览器
         *
         * @param url
         */
        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MainActivity.this.startActivity(intent);
            }
        }

        /**
         * 图片下载
         *
         * @param url
         */
        @JavascriptInterface
        public void imageDownload(String url) {
            Log.d("MainActivity", url);
            new ImageDownloadHelper(mContext, url).startDownload();
        }

        @JavascriptInterface
        public void goBrowser(String url) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public String getVersionName() {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * Lets other code install the legacy upload callback that onActivityResult then delivers and
     * clears.
     */
    public void setUploadMessage(ValueCallback mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    /**
     * Last order id set by printText, printQRcord or printQRcordUp; static so the static
     * getPrintInfo can send it back with the print result.
     */
    public static String orderId;

    /**
     * 处理页面消息
     */
    private void registerHandler() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.tfincomingorder, 1);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 20:
                        mdialog.dismiss();
                        break;

                    // Closes this activity and reopens StartActivity with ismainreset set to true;
                    // onReceivedError sends this from the second load error onward.
                    case 404:
                        // 网页加载报错
                        myDialogShow();
                        break;

                    // Without a network it only shows the offline hint; otherwise, once an error
                    // has been seen, it clears history and loads the url_index_http page again.
                    case LOAD_ERROR:
                        // 重刷首页
                        if (!HttpGetUtils.isOpenNetwork(MainActivity.this))
                            notNetworkHint();
                        else if (error) {
                            webView.clearHistory();
                            webView.loadUrl((String) getResources().getText(R.string.url_index_http));
                        }
                        break;

                    case 2015:
                        // 未连接网络
                        notNetworkHint();
                        break;

                    // Plays at full left and right volume at normal rate, with priority from arg2
                    // and loop count from arg1 as set in playSound.
                    case 2007:
                        // 播放提示音，arg1 为循环次数，arg2 为优先级
                        streamId = soundPool.play(soundId, 1, 1, msg.arg2, msg.arg1, 1);
                        break;

                    case 2018:
                        soundPool.stop(streamId);
                        break;

                    // Auto-cancel notification under fixed id 2004, using the launcher icon and
                    // the title and content from the message array.
                    case 2004:
                        String[] notify = (String[]) msg.obj;
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2004,
                                new NotificationCompat.Builder(MainActivity.this).setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(notify[0]).setContentText(notify[1]).setAutoCancel(true).build());
                        break;

                    case 2017:
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2004);
                        break;

                    // Shows the String passed in msg.obj as a long toast.
                    case 200334:
                        Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                        break;

                    // The flag is stored before the service starts, so the delayed check in a
                    // later onCreate also restarts the listener.
                    case 200333:
                        SharedPreferences.Editor editor = getSharedPreferences("PNCapture",
                                Context.MODE_PRIVATE).edit();
                        editor.putBoolean("open", true);
                        editor.apply();
                        startUDPBroadcast();
                        break;

                    case 200332:
                        SharedPreferences.Editor editor2 = getSharedPreferences("PNCapture",
                                Context.MODE_PRIVATE).edit();
                        editor2.putBoolean("open", false);
                        editor2.apply();
                        closeUDPBroadcast();
                        break;

                    case 200336:
                        Toast.makeText(MainActivity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;

                    case 200341:
                        Toast.makeText(MainActivity.this, Global.hintPNClose, Toast.LENGTH_LONG).show();
                        break;

                    // LOAD_ING, sent by onPageStarted, and any other code without a case end here
                    // and do nothing.
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Replaces this screen with StartActivity, passing ismainreset as true; finish then leads to
     * onDestroy, which tears everything down.
     */
    private void myDialogShow() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        finish();
    }

    /**
     * Stops ListenIncomingService; this does nothing if the service is not running.
     */
    private void closeUDPBroadcast() {
        stopService(new Intent(this, ListenIncomingService.class));
    }

    /**
     * 未连接网络时提示
     */
    private void notNetworkHint() {
        long time = System.currentTimeMillis();
        if (time - hintNotNetworkTime > 2999) {
            boolean toast = !isBackground();
            if ((time - hintBGNotNetworkTime) > 10 * 60 * 1000) {
                hintBGNotNetworkTime = time;
                toast = true;
            }
            hintNotNetworkTime = time;
            if (toast)
                Toast.makeText(MainActivity.this, Global.netDisconnectHint, Toast.LENGTH_LONG)
                        .show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        Intent intentnoti = new Intent(MainActivity.this, Notifiservice.class);
        startService(intentnoti);
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mEvsaTroPrint = new EvsaTroPrint(this);
        mEvsaTroPrint.printInit();

	    mdialog = new Dialog(this,R.style.mydialog);
        mdialog.setContentView(R.layout.mydialog);
        mdialog.show();

        webView = (WebView)findViewById(R.id.sancanweb);
        // When a push ringtone is playing, the first touch stops it and consumes the event so the
        // page does not receive it; PushMessageReceiver's ringtone is checked first, and one touch
        // stops at most one of the two.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (  PushMessageReceiver.mRingtone  != null &&  PushMessageReceiver.mRingtone.isPlaying()) {
                    PushMessageReceiver.mRingtone.stop();
                    return true;
                } else {
                    if (  MyReceiver.mRingtone  != null &&  MyReceiver.mRingtone.isPlaying()) {
                        MyReceiver.mRingtone.stop();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setWebView() throws PackageManager.NameNotFoundException {
        webView.setFadingEdgeLength(0);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // 支持js
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setAppCacheEnabled(true); // 设置缓存
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSaveFormData(false); // 不保存密码
        settings.setUserAgentString(settings.getUserAgentString()+" /APPBT_ANDROID");

        settings.setSupportZoom(false); // 不支持缩放
        settings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= 21)
            settings.setMixedContentMode(1); // 从不允许混合内容

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalFadingEdgeEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Page script reaches WebAppInterface as the global evsatro object.
        webView.addJavascriptInterface(new WebAppInterface(this), "evsatro");

        webView.loadUrl((String) getResources().getText(R.string.url_index));

        String appName = getResources().getString(R.string.app_name);
        String packageName = this.getPackageName();
        String appVersionName = this.getPackageManager().getPackageInfo(packageName, 0).versionName;

        // The three openFileChooser overloads serve older WebView versions and onShowFileChooser
        // serves newer ones; each stores its callback and opens a chooser for any file type,
        // whatever accept type the page asked for.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String url) {
                super.onReceivedTitle(webView, url);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }

            // 文件选择回调
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            // Returning true means this code now owns filePathCallback and must call it, even with
            // null, before the page can open another chooser; onActivityResultAboveL always does
            // so.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                mUploadCallbackAboveL = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent,
                        "File Browser"), FILECHOOSER_RESULTCODE);
                return true;
            }

            //获取上传文件的回调
            public ValueCallback<Uri> getValueCallback() {
                return mUploadMessage;
            }

            // Shows the page's alert as a native dialog and returns true, so the script waits
            // until OK confirms or a back-press cancel cancels the JsResult.
            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult resulttemp) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName)
                        .setMessage(message)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        resulttemp.confirm();
                                        dialog.dismiss();
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resulttemp.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.drawable.ic_lanch);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

            // OK makes the page's confirm() return true; the neutral button or a back-press cancel
            // makes it return false.
            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult resulttemp) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName).setMessage(message)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        resulttemp.confirm();
                                        dialog.dismiss();
                                    }
                                })
                        .setNeutralButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        resulttemp.cancel();
                                        dialog.dismiss();
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resulttemp.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.drawable.ic_lanch);
                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Runs for every resource request; returning null lets the WebView load it normally,
            // and the only side effect is posting 2015 while offline, which notNetworkHint
            // throttles.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                if (!haveNet)
                    handler.sendEmptyMessage(2015);
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                handler.sendEmptyMessage(LOAD_ING);
            }

            // tel: links open the dialler and are always consumed, even when no dialler exists.
            // http and https stay in the WebView; startsWith("http") already covers https. Any
            // other scheme, such as sms:, is offered to an external app, and when no app takes it
            // the WebView's default handling is used.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                /* can call tel */
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
                /* this is webview */
                else if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                /* can call app */
                else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                        return super.shouldOverrideUrlLoading(webView, url);
                    }

                }

            }

            // Flushes cookies to storage, clears history when the URL matches a clearHisUrls
            // pattern, and dismisses the loading dialog on every page finish.
            @Override
            public void onPageFinished(WebView webView, String url) {
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(webView, url);
                if (null != clearHisUrls) {
                    url = url.toLowerCase();
                    for (String clearHisUrl : clearHisUrls) {
                        if (url.matches(clearHisUrl)) {
                            MainActivity.webView.clearHistory();
                            break;
                        }
                    }
                }
                mdialog.dismiss();
            }

            // The first error stops and blanks the page and posts LOAD_ERROR, which reloads the
            // index page if a network is up; every later error posts 404, which restarts through
            // StartActivity. Example: a timeout on the index page reloads it once, and a second
            // failure leaves this activity.
            @Override
            public void onReceivedError(WebView webView, int errorCode,
                                        String description, String failingUrl) {
                if (!error) {
                    error = true;
                    webView.stopLoading();
                    webView.clearView();
                    handler.sendEmptyMessage(LOAD_ERROR);
                } else {
                    webView.stopLoading();
                    webView.clearView();
                    handler.sendEmptyMessage(404);
                }
                super.onReceivedError(webView, errorCode, description,failingUrl);
                mdialog.dismiss();
            }

        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Message codes posted to handler; only LOAD_ERROR has a case there.
     */
    static final int LOAD_ING = 0x63;
    static final int LOAD_COMPLETE = 0x64;
    static final int LOAD_ERROR = 0x65;
    static final int LOAD_REWORK = 0x66;


    // 监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                    return true;
                } else {
                    finish();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends file chooser results to whichever upload callback is pending, and scan results
     * (request 200) to the page. The early return ends the whole method, which is harmless because
     * the request code is then not 200. result is null when the chooser was cancelled or gave no
     * data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
        if (requestCode == 200) {
            if (resultCode==Activity.RESULT_OK) {
                String result=data.getStringExtra("scan_result");
                setScanner(result);
            } else if(resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(),"没有扫描出结果", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Collects every Uri from ClipData for a multiple selection, but a non-null data string
     * replaces that with a single Uri. Cancel or missing data delivers null, which tells the
     * WebView that nothing was chosen, and the callback is cleared afterwards.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    /**
     * The null guard stops a second registration; unregisterNetChangeReceiver resets the field, so
     * calling either method again does nothing.
     */
    private void registerNetChangeReceiver() {
        if (null == receiver) {
            receiver = new NetChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(netAction);
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterNetChangeReceiver() {
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Updates haveNet from HttpGetUtils on each connectivity broadcast and posts 2015 when
     * offline; the null check covers broadcasts after onDestroy has cleared handler.
     */
    private class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(netAction)) {
                if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
                    haveNet = false;
                    if (null != handler) {
                        handler.sendEmptyMessage(2015);
                    }
                } else {
                    haveNet = true;
                }
            }
        }
    }

    /**
     * %b inside quotes sends the result as the text 'true' or 'false'; for example orderId A1 with
     * printed true loads appback.getPrintInfo('A1','true').
     */
    public static void getPrintInfo(boolean printed) {
        String jsMethod = String.format("javascript:appback.getPrintInfo('%s','%b')", escapeJsString(orderId), printed);
        webView.loadUrl(jsMethod);
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered.
     */
    private void registerBatteryReceiver() {
        mBatteryReceiver = new BatteryReceiver();
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBatteryReceiver() {
        if (null != mBatteryReceiver)
            unregisterReceiver(mBatteryReceiver);
    }

    /**
     * Returns false only when a process named after this package is listed with
     * IMPORTANCE_FOREGROUND; it returns true when no such process is listed or when any exception
     * occurs, including a null process list.
     */
    public boolean isBackground() {
        boolean bg = true;
        try {
            ActivityManager activityManager = (ActivityManager) (this.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            // 本应用进程存在且不在前台时视为后台运行
            boolean notForeground = false;
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.equals(this.getPackageName())) {
                    if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        notForeground = true;
                    }
                }
            }
            bg = notForeground;
        } catch (Exception e) {
        }
        return bg;
    }

    /**
     * 释放设备电源锁
     */
    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Creates the non-reference-counted lock once, but acquires it only if Wi-Fi is connected at
     * this moment; the private method is called only from onCreate, so a later Wi-Fi connection
     * does not acquire it.
     */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(this.getClass().getCanonicalName()
                    + "wifiLock");
            if (null != wifiLock)
                wifiLock.setReferenceCounted(false); // 不作为引用,防止重复申请
        }
        if (isConnectWifi()) {
            if (null != wifiLock) {
                if (!wifiLock.isHeld())
                    wifiLock.acquire();
            }
        }
    }

    /**
     * getNetworkInfo returns null on devices without Wi-Fi, which counts as not connected.
     */
    private boolean isConnectWifi() {
        NetworkInfo net;
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        net = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // wifi_net为null表示不用WIFI
        if (null != net) {
            return net.isConnected(); // WIFI是否已连接
        }
        return false;
    }
    /**
     * Releases only a held lock; a lock that was never acquired is kept as it is.
     */
    private void releaseWifiLock() {
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * EventBus delivers on the main thread; only the "subscribeCallback" action is passed to the
     * page, with its error code, success flag and escaped tags and operation as quoted strings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeCallback(MessageEvent messageEvent) {
        if (messageEvent.action.equals("subscribeCallback")) {
            CommonUtils.tag("subscribeCallback", messageEvent.toString());
            String jsMethod = String.format("javascript:appback.subscribeCallback('%d','%b','%s','%s')",
                    messageEvent.errorCode, messageEvent.success, escapeJsString(messageEvent.tags), escapeJsString(messageEvent.operation));
            webView.loadUrl(jsMethod);
        }
    }

    /**
     * A LogEvent row with device, app, user and push registration details is saved before
     * teardown; deleteLogs removes it on a later day. The receivers, services, printer and locks
     * are released, and handler is set to null so getHandler callers see that the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);
        logEvent.setEvent("MainActivity onDestroy");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.setRegistrationID(JPushInterface.getRegistrationID(this));
        logEvent.save();

        webView.removeAllViews();
        webView.destroy();
        EventBus.getDefault().unregister(this);
        unregisterNetChangeReceiver();
        unregisterBatteryReceiver();
        closeUDPBroadcast();
        Intent intentnoti = new Intent(MainActivity.this, Notifiservice.class);
        stopService(intentnoti);

        unregisterNetChangeReceiver();
        mEvsaTroPrint.printUninit();
        handler = null;
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * Passes the escaped user id to the page's appback.handlePushNotify.
     */
    public static void callBackJs(final String userid) {
        String jsMethod = String.format("javascript:appback.handlePushNotify('%s')", escapeJsString(userid));
        webView.loadUrl(jsMethod);
    }

    /**
     * Sends the scanned code together with the sn saved by TwodimensionalCodeScan to
     * appback.setCodeScanValue.
     */
    private void setScanner(String code) {
        String jsMethod = String.format("javascript:appback.setCodeScanValue('%s','%s')", escapeJsString(code), escapeJsString(scanSn));
        webView.loadUrl(jsMethod);
        Log.d("MainActivity",code+"/"+scanSn);
    }
    /**
     * Blocking download and decode of an image url, so it has to run off the main thread, as
     * wxShare does; it returns null on any exception or when the bytes are not an image.
     */
    public Bitmap getBitmap(String urlpath) {
        Bitmap map = null ;
        try {
            URL url = new URL(urlpath);
            URLConnection conn = url.openConnection();
            conn.connect();
            try (InputStream is = conn.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is)) {
                map = BitmapFactory.decodeStream(bis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    /**
     * On a new intent it stops whichever push ringtone is playing, checking PushMessageReceiver
     * first, in the same order as the touch listener.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if ( PushMessageReceiver.mRingtone  != null &&  PushMessageReceiver.mRingtone.isPlaying()) {
            PushMessageReceiver.mRingtone.stop();
        } else {
            if ( MyReceiver.mRingtone  != null &&  MyReceiver.mRingtone.isPlaying()) {
                MyReceiver.mRingtone.stop();
            }
        }
    }
}
