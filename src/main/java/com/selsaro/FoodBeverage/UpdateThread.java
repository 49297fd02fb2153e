/*
 * Runs the whole download on its own thread and reports only through Message objects, so the
 * handler decides which thread handles the results. It checks the HTTP status and free space
 * before writing anything and streams the body to cloudshop.apk under saveDir. A progress message
 * goes out only when the whole percentage rises.
 */
package com.selsaro.FoodBeverage;

import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把升级包下载到给定目录，并以 Global 的消息码通知 updateHandler：
 * PROGRESSUPDATE（arg1 为百分比）、DOWNLOADUPDATESUCCESS（obj 为文件路径）、
 * DOWNLOADUPDATEFAIL、NOTENOUGHSTORAGESPACE
 */
public class UpdateThread extends Thread {
    private final Handler updateHandler;
    private final String downloadUrl;
    private final String saveDir;

    public UpdateThread(Handler updateHandler, String downloadUrl, String saveDir) {
        this.updateHandler = updateHandler;
        this.downloadUrl = downloadUrl;
        this.saveDir = saveDir;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                updateHandler.sendEmptyMessage(Global.DOWNLOADUPDATEFAIL);
                return;
            }
            // getContentLength returns -1 when the server sends no length; the space check then
            // passes and no progress messages are sent.
            long total = connection.getContentLength();
            if (total > FileUtils.getSDFreeSize()) {
                updateHandler.sendEmptyMessage(Global.NOTENOUGHSTORAGESPACE);
                return;
            }
            String path = FileUtils.getSaveFileFullPath(saveDir, "cloudshop.apk");
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(path);
            byte[] buffer = new byte[4096];
            long sum = 0;
            int percent = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                sum += n;
                // At most one message per whole percent. With a total of 2,000,000, the first
                // 4096-byte read gives 409600 / 2000000 = 0, so no message is sent; percent 1 goes
                // out once 20,000 bytes have arrived.
                if (total > 0 && sum * 100 / total > percent) {
                    // Because sum is a long, sum * 100 cannot overflow for files larger than about
                    // 21 MB, where int would.
                    percent = (int) (sum * 100 / total);
                    Message progress = Message.obtain(updateHandler, Global.PROGRESSUPDATE);
                    progress.arg1 = percent;
                    progress.sendToTarget();
                }
            }
            out.close();
            in.close();
            Message success = Message.obtain(updateHandler, Global.DOWNLOADUPDATESUCCESS);
            success.obj = path;
            success.sendToTarget();
        } catch (Exception e) {
            // Any exception, including a lost connection in the middle of the file, is reported as
            // DOWNLOADUPDATEFAIL.
            updateHandler.sendEmptyMessage(Global.DOWNLOADUPDATEFAIL);
        }
    }
}
