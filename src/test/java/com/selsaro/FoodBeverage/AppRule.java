package com.selsaro.FoodBeverage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.selsaro.cloudshop.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test host: a local HTTP server on 127.0.0.1 stands for every web server. A ProxySelector sends
 * each request for a host other than this machine to it, so no test reaches the internet; pages
 * maps a path to the body it answers (others get 404) and requests records what arrived.
 */
public class AppRule extends ExternalResource {
    public static final String UPDATE_PATH = "/index/index/app_update";
    private static volatile int port;
    private static boolean proxyInstalled;

    public final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + path + "\n" + read(exchange.getRequestBody()));
                byte[] body = pages.get(path);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        port = server.getAddress().getPort();
        installProxy();
        // The device's media player stands for the speaker: it takes each order sound, with the
        // ringer volume up.
        ((AudioManager) application().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        for (int sound : new int[]{R.raw.tfincomingorder, R.raw.order_0xiao, R.raw.hbjcxy,
                R.raw.beldavio_order_cancel, R.raw.zdb_no_deal_order}) {
            Uri uri = Uri.parse("android.resource://" + application().getPackageName() + "/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application(), uri),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public void page(String path, String body) {
        pages.put(path, body.getBytes());
    }

    private static synchronized void installProxy() {
        if (proxyInstalled) {
            return;
        }
        proxyInstalled = true;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void idleUntil(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Opens MainActivity as StartActivity does after consent, when the app is up to date. */
    public MainActivity openMain() {
        SharedPreferenceUtil.putBoolean("agree", true);
        page(UPDATE_PATH, "{\"data\":{\"versionName\":\"2.2.3\"}}");
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(start).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public android.app.Application application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Pops the class names of the services started (or stopped) since the last call. */
    public List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = started ? shadowOf(application()).getNextStartedService()
                : shadowOf(application()).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Pops the activities that the activity started until one with that class name or action. */
    public static Intent started(Activity activity, String classNameOrAction) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (classNameOrAction.equals(intent.getAction()) || (intent.getComponent() != null
                    && classNameOrAction.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + classNameOrAction);
    }

    /** The page's bridge object "evsatro" on MainActivity's WebView. */
    public static MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf(mainWebView()).getJavascriptInterface("evsatro");
    }

    /** The last URL that MainActivity's page was sent, e.g. a javascript:appback call. */
    public static String lastLoadedUrl() {
        return shadowOf(mainWebView()).getLastLoadedUrl();
    }

    /** The system WebView under MainActivity's X5 WebView, where loaded URLs are recorded. */
    public static WebView mainWebView() {
        return (WebView) MainActivity.webView.getView();
    }
}
