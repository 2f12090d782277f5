package com.zalvadex.Goalify;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zalvadex.Goalify.bridges.StorageBridge;
import com.zalvadex.Goalify.fcm.FCMService;
import com.zalvadex.Goalify.helpers.H;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android would (application, then MainActivity created, started, resumed and
 * attached to its window, so the page loads), finishes the page load as the WebView would, and
 * plays the page's part: bridge calls on the bound "Android" object, read back as the scripts
 * native code sends to the page.
 */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final Object bridge;

    private AppHarness() {
        resetProcessState();
        // Android starts the manifest's init providers with the process; Robolectric only on demand
        if (FirebaseApp.getApps(GoalifyApplication.getAppContext()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zalvadex.Goalify.firebaseinitprovider");
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zalvadex.Goalify.FacebookInitProvider");
        }
        // the device is on Wi-Fi
        ConnectivityManager cm = GoalifyApplication.getAppContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // the media decoder reads every sound as a short clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(webView);
        bridge = shadow.getJavascriptInterface("Android");
        // The page loads a moment after the start, as in a real WebView
        run(200);
        shadow.getWebViewClient().onPageFinished(webView, page().baseUrl);
        run(100);
    }

    public static AppHarness start() {
        return new AppHarness();
    }

    /** The page's own start: what assets/basic.html does once loaded. */
    public AppHarness pageReady() {
        call("setReadyForSignal(true)");
        call("setReadyForInteraction(true)");
        call("removeSplash()");
        return this;
    }

    public ShadowWebView.LoadDataWithBaseURL page() {
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    /** Points the app's server settings (goalify-env.json) at a server on this machine. */
    public static void pointAt(int port) {
        try {
            String url = "http://127.0.0.1:" + port;
            setStatic(H.class, "environment_", new JSONObject().put("url", "http://127.0.0.1").put("port", port)
                    .put("uploads", new JSONObject().put("presignUrl", url + "/uploads/presign")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One bridge call as the page writes it, e.g. storageSetItemWithValue("k", "v"). */
    public Object call(String line) {
        int open = line.indexOf('(');
        String name = line.substring(0, open).trim();
        try {
            JSONArray args = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length()
                        && m.isAnnotationPresent(JavascriptInterface.class)) {
                    Object[] values = new Object[args.length()];
                    Class<?>[] types = m.getParameterTypes();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(args, i, types[i]);
                    }
                    return m.invoke(bridge, values);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad call: " + line, e);
        }
        throw new IllegalArgumentException("no bridge method: " + line);
    }

    private static Object convert(JSONArray args, int i, Class<?> type) throws Exception {
        if (args.isNull(i)) return null;
        if (type == int.class) return args.getInt(i);
        if (type == double.class) return args.getDouble(i);
        if (type == float.class) return (float) args.getDouble(i);
        if (type == boolean.class) return args.getBoolean(i);
        return args.getString(i);
    }

    /** Lets the app run for about ms: the main looper's clock advances with real time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until a script that contains the text reaches the page; returns it or null. */
    public String awaitScript(String contains) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (String s : scripts()) {
                if (s.contains(contains)) return s;
            }
            run(50);
        }
        return null;
    }

    public List<String> scripts() {
        synchronized (RecordingWebView.SCRIPTS) {
            return new ArrayList<>(RecordingWebView.SCRIPTS);
        }
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same process, where Android
     * would start a new process: the singletons bound to the last test's context go.
     */
    @SuppressWarnings("unchecked")
    public static void resetProcessState() {
        RecordingWebView.SCRIPTS.clear();
        try {
            StorageBridge.stop();
            setStatic(StorageBridge.class, "instance_", null);
            FCMService.notificationManager = null;
            setStatic(H.class, "environment_", null);
            H.InitEnvironment(GoalifyApplication.getAppContext().getAssets());
            ((Map<?, ?>) getStatic(Class.forName("com.zalvadex.Goalify.bridges.UploadBridge"), "uploads")).clear();
            ((Map<?, ?>) getStatic(androidx.core.content.FileProvider.class, "sCache")).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
