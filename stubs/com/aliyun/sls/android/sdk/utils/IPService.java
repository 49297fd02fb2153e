/*
 * Stand-in for the Aliyun log service client's IP lookup (not served): fetches the URL that it
 * is given on a background thread and sends the handler message 1530101 with the text.
 */
package com.aliyun.sls.android.sdk.utils;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IPService {
    public static final int HANDLER_MESSAGE_GETIP_CODE = 1530101;
    private static final IPService instance = new IPService();

    public static IPService getInstance() {
        return instance;
    }

    public void asyncGetIp(final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15 * 1000);
                    connection.setReadTimeout(15 * 1000);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                    in.close();
                    Message message = Message.obtain(handler, HANDLER_MESSAGE_GETIP_CODE);
                    message.obj = text.toString("UTF-8").trim();
                    message.sendToTarget();
                } catch (Exception e) {
                    android.util.Log.w("IPService", "IP lookup failed: " + e);
                }
            }
        }).start();
    }
}
