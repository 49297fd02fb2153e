/*
 * Downloads an image on a new worker thread and writes it to the public Pictures directory under a
 * timestamped name. Back on the main thread, it asks the media scanner to index the file and
 * toasts the result. download returns either the file or null, and that single value decides which
 * toast appears.
 */
package com.selsaro.FoodBeverage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把网页给出的图片下载到相册目录，通知媒体库，并提示用户结果
 */
public class ImageDownloadHelper {
    private final Context mContext;
    private final String mUrl;

    public ImageDownloadHelper(Context context, String url) {
        // Keeps the application context, so the running thread does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mUrl = url;
    }

    public void startDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = download();
                // The broadcast and the toasts are posted to the main thread through ThreadUtils.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            Toast.makeText(mContext, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "图片保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private File download() {
        File file = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The result of mkdirs is ignored; if the directory cannot be made, opening the file
            // throws and download returns null.
            dir.mkdirs();
            // Names the file after the current time in milliseconds, e.g. IMG_1588300000000.jpg,
            // always with .jpg whatever the server sent.
            file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            // A partly written file is deleted so a failed download leaves nothing behind; a
            // failure before the file is named leaves file null.
            if (file != null) {
                file.delete();
            }
            return null;
        }
    }
}
