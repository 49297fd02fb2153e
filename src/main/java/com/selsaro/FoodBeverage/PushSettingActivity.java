/*
 * Shows the push connection state and offers reconnect, keep-alive settings and log upload.
 * onCreate registers on EventBus, wires the views, builds the SLS log client and asks
 * TagAliasOperatorHelper for the current tags; the two MessageEvent subscribers then update the
 * status text and the reconnect button. The topics array from the launching Intent is saved in its
 * Arrays.toString form to SharedPreferenceUtil and MyApplication.topics, and the reconnect click
 * parses that string back into a tag set. Log upload reads LogEvent rows from LitePal and posts
 * them asynchronously, and the handler reports the outcome and dismisses the shared progress
 * dialog.
 */
package com.selsaro.FoodBeverage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.MyApplication;
import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.aliyun.sls.android.sdk.utils.IPService;
import com.evsatro.jpush.TagAliasOperatorHelper;
import com.selsaro.cloudshop.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * Implements OnClickListener itself, so one onClick serves all four buttons, dispatched by view
 * id.
 */
public class PushSettingActivity extends Activity implements View.OnClickListener {

    private Button headBackButton;
    private TextView headTitleView;
    private TextView tvConnectionState;
    private Button btnReconnect;
    private Button btnIntoSetting;
    /**
     * Read from the "topics" Intent extra; null when the launcher did not supply it.
     */
    private String[] topics;
    private Button btnUploadLogs;
    /**
     * Set by setupSLSClient during onCreate; uploadLogs depends on it already being built.
     */
    public LOGClient logClient;
    /**
     * One dialog shared by reconnect and upload: each flow sets its own message before show, and
     * the handler or reconnectComplete dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled by the IPService reply through the handler; stays empty until that reply arrives.
     */
    public String source_ip = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);
        // Registered before getAllTags so the subscribers below are in place; onDestroy
        // unregisters so EventBus stops holding this activity once it is gone.
        EventBus.getDefault().register(this);
        initView();
        setupSLSClient();
        getAllTags();
    }

    private void initView() {
        headBackButton = (Button) findViewById(R.id.head_back_button);
        headBackButton.setOnClickListener(this);
        headTitleView = (TextView) findViewById(R.id.head_titleView);
        tvConnectionState = (TextView) findViewById(R.id.tv_connection_state);
        btnReconnect = (Button) findViewById(R.id.btn_reconnect);
        btnReconnect.setOnClickListener(this);
        btnIntoSetting = (Button) findViewById(R.id.btn_into_setting);
        btnIntoSetting.setOnClickListener(this);
        btnUploadLogs = (Button) findViewById(R.id.btn_upload_logs);
        btnUploadLogs.setOnClickListener(this);
        headTitleView.setText("推送设置");
        progressDialog = new ProgressDialog(this);
        topics = getIntent().getStringArrayExtra("topics");
        // Arrays.toString gives the "[a, b]" form that onClick later strips and splits; a null
        // array is stored as the text "null".
        SharedPreferenceUtil.putString("topics", Arrays.toString(topics));
        MyApplication.topics=Arrays.toString(topics);
        // The reply arrives as IPService.HANDLER_MESSAGE_GETIP_CODE; the handler field already
        // exists here because field initializers run before onCreate.
        IPService.getInstance().asyncGetIp("https://api.ipify.org?format=text", handler);
    }

    /**
     * Builds a tag request (isAliasAction false) with ACTION_GET and passes it to the helper with
     * the application context and the same 100 argument the reconnect path uses.
     */
    private void getAllTags(){
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_GET;
        tagAliasBean.isAliasAction = false;
        TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getAppInstance(), 100, tagAliasBean);
    }

    /**
     * Codes the upload callbacks post to the handler; the switch tells them apart from the IP
     * lookup code that shares it.
     */
    public static final int HANDLER_MESSAGE_UPLOAD_FAILED = 9;
    public static final int HANDLER_MESSAGE_UPLOAD_SUCCESS = 10;
    /**
     * Created with no Looper argument while the activity is built on the main thread, so upload
     * and IP results are handled on the UI thread, where toasts and the dialog may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MESSAGE_UPLOAD_FAILED:
                    CommonUtils.toast("上传失败,请重新上传");
                    progressDialog.dismiss();
                    break;
                case HANDLER_MESSAGE_UPLOAD_SUCCESS:
                    CommonUtils.toast("上传成功");
                    // Success removes all LogEvent rows from LitePal, so the next upload starts
                    // from an empty table.
                    LitePal.deleteAll(LogEvent.class);
                    progressDialog.dismiss();
                    break;
                // IP lookup result from IPService
                case IPService.HANDLER_MESSAGE_GETIP_CODE:
                    source_ip = (String) msg.obj;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Both subscribers take MessageEvent, so each receives every posted MessageEvent and acts only
     * on its own action string; ThreadMode.MAIN lets them change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setPushState(MessageEvent event) {
        if (event.action.equals("setPushState")) {
            if (event.success) {
                tvConnectionState.setText("连接成功");
                tvConnectionState.setTextColor(getResources().getColor(R.color.text_green));
                // The reconnect button is visible only while the state shows a failure.
                btnReconnect.setVisibility(View.GONE);
            } else {
                tvConnectionState.setText("连接失败");
                tvConnectionState.setTextColor(getResources().getColor(R.color.text_red));
                btnReconnect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reconnectComplete(MessageEvent event) {
        if (event.action.equals("reconnectComplete")) {
            // The null and isShowing checks let this run even when the event did not follow a
            // reconnect click.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (event.success) {
                tvConnectionState.setText("连接成功");
                tvConnectionState.setTextColor(getResources().getColor(R.color.text_green));
                btnReconnect.setVisibility(View.GONE);
            } else {
                CommonUtils.toast("重连失败");
                tvConnectionState.setText("连接失败");
                tvConnectionState.setTextColor(getResources().getColor(R.color.text_red));
                btnReconnect.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupSLSClient() {
        PlainTextAKSKCredentialProvider credentialProvider =
                new PlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID",
                        "YOUR_ACCESS_KEY_SECRET");

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        // Caching is on, and the client may send over either mobile data or Wi-Fi.
        conf.setCachable(true);
        conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);
        // init log
        SLSLog.enableLog();
        // Endpoint for the Hangzhou region; the project and logstore are named per request in
        // uploadLogs.
        logClient = new LOGClient(getApplicationContext(), "cn-hangzhou.log.aliyuncs.com", credentialProvider, conf);
    }

    /**
     * Sends at most the newest 3000 stored LogEvent rows as one log group and leaves the result to
     * the handler; an empty table shows a toast and returns.
     */
    private void uploadLogs() {
        LogGroup group = new LogGroup("pushTopic", "Android");
        List<LogEvent> list = new ArrayList<>();
        // Example: with 4500 rows the query uses offset 1500 and limit 3000, reading rows 1500 to
        // 4499 in query order; with 3000 or fewer rows all are read.
        if (LitePal.count(LogEvent.class) > 3000) {
            list.addAll(LitePal.limit(3000).offset(LitePal.count(LogEvent.class) - 3000).find(LogEvent.class));
        } else {
            list.addAll(LitePal.findAll(LogEvent.class));
        }
        if (list.size() == 0) {
            CommonUtils.toast("没有日志记录");
            return;
        }
        // Each LogEvent becomes one Log carrying the same nine fields, all added to this single
        // group.
        for (LogEvent logEvent : list) {
            com.aliyun.sls.android.sdk.model.Log log1 = new com.aliyun.sls.android.sdk.model.Log();
            log1.PutContent("phone_version", logEvent.getPhoneVersion());
            log1.PutContent("phone_battery", logEvent.getPhoneBattery());
            log1.PutContent("app_flag", logEvent.getAppFlag());
            log1.PutContent("app_info", logEvent.getAppInfo());
            log1.PutContent("user_tel", logEvent.getUserTel());
            log1.PutContent("topics", logEvent.getTopics());
            log1.PutContent("event", logEvent.getEvent());
            log1.PutContent("time", logEvent.getTime());
            log1.PutContent("RegistrationID", logEvent.getRegistrationID());
            group.PutLog(log1);
        }
        // Shown only once the list is known to be non-empty, so the early return never leaves the
        // dialog up.
        progressDialog.setMessage("上传中……");
        progressDialog.show();

        try {
            // Project and logstore that receive the group, with topic "pushTopic" and source
            // "Android" set on the group above.
            PostLogRequest request = new PostLogRequest("keloop-cn-courier-android", "app_push_log", group);
            logClient.asyncPostLog(request, new CompletedCallback<PostLogRequest, PostLogResult>() {
                @Override
                public void onSuccess(PostLogRequest request, PostLogResult result) {
                    // Posts back through the handler so the toast, the row deletion and the dialog
                    // work run on its thread rather than inside this callback.
                    Message message = Message.obtain(handler);
                    message.what = HANDLER_MESSAGE_UPLOAD_SUCCESS;
                    message.sendToTarget();
                }

                @Override
                public void onFailure(PostLogRequest request, LogException exception) {
                    Message message = Message.obtain(handler);
                    message.what = HANDLER_MESSAGE_UPLOAD_FAILED;
                    message.obj = exception.getMessage();
                    message.sendToTarget();
                }
            });
        } catch (LogException e) {
            // This path sends no handler message, so the error code is shown and the dialog
            // dismissed here directly.
            e.printStackTrace();
            CommonUtils.toast("上传失败,请重新上传" + e.getErrorCode() + "\t" + e.getErrorMessage());
            progressDialog.dismiss();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back_button:
                finish();
                break;
            case R.id.btn_reconnect:
                // Returns before any dialog is shown when JPush reports no connection.
                if (!JPushInterface.getConnectionState(getApplicationContext())) {
                    CommonUtils.toast("当前连接状态异常");
                    return;
                }
                progressDialog.setMessage("重连中……");
                // Dismissed by reconnectComplete when the result event arrives.
                progressDialog.show();
                // Turns "[a, b]" into {"a","b"}: first and last characters are dropped, all spaces
                // are removed, then the text is split on commas. The HashSet drops duplicate
                // topics, and the empty part that "[]" gives is skipped.
                String[] strings = MyApplication.topics.substring(1, MyApplication.topics.length() - 1).replaceAll(" ", "").split(",");
                Set<String> topics = new HashSet<>();
                for (String s : strings) {
                    if (!s.isEmpty()) {
                        topics.add(s);
                    }
                }
                // Sends the parsed set as tags with ACTION_SET, through the same helper call
                // getAllTags makes with ACTION_GET.
                TagAliasOperatorHelper.TagAliasBean bean = new TagAliasOperatorHelper.TagAliasBean();
                bean.action = TagAliasOperatorHelper.ACTION_SET;
                bean.tags = topics;
                bean.isAliasAction = false;
                TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getAppInstance(), 100, bean);
                break;
            case R.id.btn_into_setting:
                // Opens the keep-alive screen on top; this screen stays in the back stack.
                Intent intent = new Intent(this, KeepAliveSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_upload_logs:
                uploadLogs();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
