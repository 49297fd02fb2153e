/*
 * Blocking HTTP GET that returns the body as UTF-8 text, plus a check for an active connected
 * network.
 */
package com.selsaro.FoodBeverage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetUtils {

    /**
     * GET 请求，返回响应正文；任何失败（网络、非 200 状态）都返回空字符串
     */
    public static String getRequest(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // Only status 200 counts; a redirect or a 204 also returns the empty string, so
            // callers cannot tell an empty body from a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB at a time until end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            // The finally block releases the connection on every path, including the early
            // returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isOpenNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as disconnected.
        return info != null && info.isConnected();
    }
}
