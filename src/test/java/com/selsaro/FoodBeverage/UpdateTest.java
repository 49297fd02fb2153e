/*
 * Runs CheckUpdateThread and UpdateThread against pages served by AppRule and records each message
 * they send to a main-looper Handler in messages. The helpers check and download clear that list,
 * start one thread, and return once idleUntil sees the awaited messages, so each call sees only
 * its own thread's output. The tests change the served pages and the storage that ShadowStatFs
 * reports to reach each outcome.
 */
package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.idleUntil;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** CheckUpdateThread and UpdateThread against the local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public AppRule app = new AppRule();

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the Looper recycles msg after handleMessage returns, which
            // would clear its what, obj and data.
            messages.add(Message.obtain(msg));
        }
    };

    private Message check(String answer) {
        messages.clear();
        // With a null answer no page is added, so /check serves whatever app.pages already holds,
        // which after the clear below is nothing.
        if (answer != null) {
            app.page("/check", answer);
        }
        new CheckUpdateThread(handler, "2.2.3", app.url("/check")).start();
        idleUntil(() -> !messages.isEmpty());
        return messages.get(0);
    }

    @Test
    public void checkReportsANewVersionOnlyForANewerWellFormedAnswer() {
        Message newer = check("{\"data\":{\"versionName\":\"2.2.4\",\"downUrl\":\"http://d/a.apk\",\"description\":\"新功能\"}}");
        assertEquals(Global.CHECKHASNEWSVERSION, newer.what);
        assertEquals("http://d/a.apk", newer.obj);
        assertEquals("新功能", newer.getData().getString("des"));

        // 2.3 is newer than 2.2.3 at its second part even though it has fewer parts; an equal
        // version or a non-JSON body reports no update.
        assertEquals(Global.CHECKHASNEWSVERSION, check("{\"data\":{\"versionName\":\"2.3\",\"downUrl\":\"http://d/a.apk\",\"description\":\"\"}}").what);
        assertEquals(Global.CHECKNOTHASNEWSVERSION, check("{\"data\":{\"versionName\":\"2.2.3\"}}").what);
        assertEquals(Global.CHECKNOTHASNEWSVERSION, check("<html>bad gateway</html>").what);
        app.pages.clear();
        assertEquals(Global.CHECKNOTHASNEWSVERSION, check(null).what);
    }

    private List<Message> download(String path) {
        messages.clear();
        String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/tfhelper";
        new UpdateThread(handler, app.url(path), dir).start();
        // Progress messages come first, so waiting until the last message is something else leaves
        // the list ending with the outcome.
        idleUntil(() -> !messages.isEmpty() && messages.get(messages.size() - 1).what != Global.PROGRESSUPDATE);
        return messages;
    }

    @Test
    public void updateThreadDownloadsWithProgressOrReportsWhyItCannot() {
        app.pages.put("/app.apk", new byte[10000]);
        // 1000 available blocks leave room for the 10000-byte body.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        List<Message> done = download("/app.apk");
        Message last = done.get(done.size() - 1);
        assertEquals(Global.DOWNLOADUPDATESUCCESS, last.what);
        assertEquals(10000, new File((String) last.obj).length());
        // The outcome follows a final progress of 100.
        assertEquals(Global.PROGRESSUPDATE, done.get(done.size() - 2).what);
        assertEquals(100, done.get(done.size() - 2).arg1);

        // One available block is too little, so the first message is the storage failure.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
        assertEquals(Global.NOTENOUGHSTORAGESPACE, download("/app.apk").get(0).what);
        assertEquals(Global.DOWNLOADUPDATEFAIL, download("/missing.apk").get(0).what);
    }
}
