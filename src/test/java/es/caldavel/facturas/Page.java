package es.caldavel.facturas;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/**
 * The billing page's side of the bridge: it calls a plugin as @capacitor/core does and reads the
 * answer that the bridge runs in the page.
 */
final class Page {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private static int callbacks;
    // The answer read last: each answer is a new string, so one that repeats it still counts.
    private static String read;

    private Page() {}

    /** Starts MainActivity on a device whose WebView reports a version, as a phone's does. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call and returns its callbackId; answer(...) reads what comes back. */
    static String send(MainActivity activity, String plugin, String method, String options) {
        String id = String.valueOf(++callbacks);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin +
                        "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, send(activity, plugin, method, options));
    }

    /**
     * Idles the main looper, where the bridge runs its answers in the page, until the page has run
     * an answer for callbackId id that was not read yet.
     */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        return until(() -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script == read || script == null || !script.startsWith(ANSWER)) return null;
            JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
            if (!id.equals(answer.getString("callbackId"))) return null;
            read = script;
            return answer;
        });
    }

    /** Idles the main looper until found gives a value; fails after 5 seconds without one. */
    static <T> T until(Callable<T> found) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) return value;
        }
        throw new AssertionError("no answer in 5 seconds");
    }
}
