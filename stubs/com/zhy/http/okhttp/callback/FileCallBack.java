/*
 * Stand-in for okhttputils' file download callback (not served): it saves the response body
 * as destFileDir/destFileName and reports progress, the error or the file on the main thread.
 */
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * In okhttputils this class extends the library's own Callback<File> and that library drives it;
 * this stub is instead an okhttp3 Callback that enqueue calls directly, and it always reports id
 * 0.
 */
public abstract class FileCallBack implements Callback {
    private final String destFileDir;
    private final String destFileName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void inProgress(float progress, long total, int id);

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(File response, int id);

    @Override
    public void onFailure(final Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(call, e, 0);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("request failed, response code " + response.code());
            }
            final File file = save(response);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(file, 0);
                }
            });
        } catch (IOException e) {
            onFailure(call, e);
        } finally {
            response.close();
        }
    }

    private File save(Response response) throws IOException {
        File dir = new File(destFileDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, destFileName);
        final long total = response.body().contentLength();
        InputStream in = response.body().byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[2048];
            long sum = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                sum += n;
                final float progress = total > 0 ? sum * 1.0f / total : 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(progress, total, 0);
                    }
                });
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
