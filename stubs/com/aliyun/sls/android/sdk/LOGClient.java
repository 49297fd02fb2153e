/*
 * Stand-in for the Aliyun log service client (not served): asyncPostLog sends the LogGroup as
 * JSON over HTTP to <endpoint>/logstores/<logstore>/shards/lb, the project in the
 * x-log-project header, on a background thread, and calls back with the outcome.
 */
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LOGClient {
    private final String endpoint;
    private final PlainTextAKSKCredentialProvider credentialProvider;
    private final ClientConfiguration conf;

    /**
     * This stub ignores the context.
     */
    public LOGClient(Context context, String endpoint, PlainTextAKSKCredentialProvider credentialProvider,
                     ClientConfiguration conf) {
        this.endpoint = endpoint.startsWith("http") ? endpoint : "https://" + endpoint;
        this.credentialProvider = credentialProvider;
        this.conf = conf;
    }

    public void asyncPostLog(final PostLogRequest request,
                             final CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        if (request.mLogGroup == null) {
            throw new LogException("InvalidLogGroup", "the log group is null", null);
        }
        final byte[] body = request.mLogGroup.LogGroupToJsonString().getBytes();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogException failure = null;
                for (int attempt = 0; attempt <= conf.maxErrorRetry; attempt++) {
                    try {
                        int status = post(request, body);
                        if (status == HttpURLConnection.HTTP_OK) {
                            callback.onSuccess(request, new PostLogResult());
                            return;
                        }
                        failure = new LogException(String.valueOf(status), "the log service answered " + status, null);
                    } catch (Exception e) {
                        failure = new LogException("ClientException", String.valueOf(e.getMessage()), e);
                    }
                }
                if (SLSLog.enabled) {
                    android.util.Log.w("SLSLog", "post failed: " + failure.getErrorMessage());
                }
                callback.onFailure(request, failure);
            }
        }).start();
    }

    private int post(PostLogRequest request, byte[] body) throws Exception {
        URL url = new URL(endpoint + "/logstores/" + request.mLogStoreName + "/shards/lb");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(conf.connectionTimeout);
            connection.setReadTimeout(conf.socketTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-log-project", request.mProject);
            // Only the access key id is sent here: this stub never signs the request and drops the
            // secret, while the log service API expects an Authorization header signed with that
            // secret.
            connection.setRequestProperty("x-log-accesskeyid", credentialProvider.getAccessKeyId());
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
