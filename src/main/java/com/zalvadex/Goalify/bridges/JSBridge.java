/*
 * Sends JavaScript to the app's main WebView, which it gets from MainActivity.getWebview(). Each
 * call is retried on the main looper until the page's readiness flags allow it. The call then goes
 * to the WebView either as a raw script or as a call string built from a function name and Java
 * arguments. Signal-mode calls run once either flag is set and retry without limit; other calls
 * need readyForInteraction and are dropped after MAX_RETRIES checks.
 */
package com.zalvadex.Goalify.bridges;

import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.helpers.GCallback;
import com.zalvadex.Goalify.helpers.H;

import java.io.StringReader;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class JSBridge {

    /**
     * Caps both the check count for non-signal calls and the delay multiplier, so the delay grows
     * by 250 ms per attempt up to 20 × 250 = 5000 ms.
     */
    private static final int MAX_RETRIES = 20;

    /**
     * Once set, every pending or new call runs at its next check, whatever its mode.
     */
    public static boolean readyForInteraction = false;
    /**
     * Releases signal-mode calls only; non-signal calls still wait for readyForInteraction.
     */
    public static boolean readyForSignal = false;

    public static void didBecomeActive() {
        executeJavascriptMaxRetries(1, true, "WebApp.didBecomeActive()");
    }

    @SuppressWarnings("SameParameterValue")
    public static void willResignActive(boolean keepalive) {
        // With keepalive false both hooks go in one script, resignation first; with true only
        // willResignActive is sent.
        executeJavascriptMaxRetries(1, true, !keepalive ? "WebApp.willResignActive();" + "WebApp.didEnterBackground();" : "WebApp.willResignActive();");
    }

    public static void executeFunctionNoSignal(final String fn_name, final Object... malArgs) {
        executeFunctionMaxRetries(1, false, fn_name, malArgs);
    }

    public static void executeFunction(final String fn_name, final Object... malArgs) {
        executeFunctionMaxRetries(1, true, fn_name, malArgs);
    }

    private static void executeFunctionMaxRetries(final int numTried, final boolean signalModeOnly, final String fn_name, final Object... malArgs) {
        // Signal-mode calls pass this test at any count and reschedule until a flag is set. A
        // non-signal call waits 250, 500, … 5000 ms over checks 1 to 20, about 52.5 s in total,
        // and then the call with numTried 21 does nothing.
        if (signalModeOnly || numTried <= MAX_RETRIES) {
            if (readyForInteraction || (signalModeOnly && readyForSignal)) {
                executeFunctionWithCallback(fn_name, null, malArgs);
            } else {
                final int wait = Math.min(numTried, MAX_RETRIES) * 250;
                // Each retry is a new delayed post, so no thread blocks while waiting.
                new Handler(Looper.getMainLooper()).postDelayed(() -> executeFunctionMaxRetries(numTried + 1, signalModeOnly, fn_name, malArgs), wait);
            }
        }
    }

    public static void executeJavascriptNoSignal(final String script) {
        executeJavascriptMaxRetries(1, false, script);
    }

    public static void executeJavascript(final String script) {
        executeJavascriptMaxRetries(1, true, script);
    }

    private static void executeJavascriptMaxRetries(final int numTried, final boolean signalModeOnly, final String script) {
        if (signalModeOnly || numTried <= MAX_RETRIES) {
            if (readyForInteraction || (signalModeOnly && readyForSignal)) {
                evaluateJavascript(script);
            } else {
                final int wait = Math.min(MAX_RETRIES, numTried) * 250;
                new Handler(Looper.getMainLooper()).postDelayed(() -> executeJavascriptMaxRetries(numTried + 1, signalModeOnly, script), wait);
            }
        }
    }

    /**
     * A missing WebView makes requireNonNull throw, the catch drops the script, and any result is
     * ignored.
     */
    private static void evaluateJavascript(final String script) {
        try {
            WebView mWebView = Objects.requireNonNull(MainActivity.getWebview());
            mWebView.post(() -> mWebView.evaluateJavascript(script, value -> {
            }));
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds 'fn_name(a, b);' and discards the result when callback is null. Nothing runs without
     * a WebView or a filled fn_name.
     */
    private static void executeFunctionWithCallback(final String fn_name, final GCallback callback, final Object... malArgs) {
        if (MainActivity.getWebview() != null && H.allStringsFilled(fn_name)) {
            final StringBuilder builder = new StringBuilder(fn_name);
            builder.append("(");

            int i = 0;
            for (Object mArg : malArgs) {

                // Add prepending comma if needed (after first argument)
                if (i++ > 0) {
                    builder.append(", ");
                }

                // Backslashes are doubled before quotes are escaped, so the backslash added for a
                // quote is not doubled again: a'b\c becomes 'a\'b\\c'.
                if (mArg instanceof String) {
                    // String argument
                    mArg = ((String) mArg).replace("\\", "\\\\");
                    mArg = ((String) mArg).replace("'", "\\'");
                    mArg = ((String) mArg).replace("\n", "\\n").replace("\r", "\\r");
                    builder.append(String.format("'%s'", mArg));
                } else if (mArg instanceof JSONObject || mArg instanceof JSONArray) {
                    // JSON object, can be appended as-is
                    builder.append(mArg);
                } else if (mArg instanceof JsonObject || mArg instanceof JsonArray) {
                    // JSON object, can be appended as-is
                    builder.append(mArg);
                } else {
                    // Numeric or boolean
                    builder.append(mArg);
                }
            }

            // Non-strings use toString(): JSON types give JSON literals and a null argument
            // appends null, so executeFunction("f", "x", 2, true) yields f('x', 2, true);
            builder.append(");");

            if (callback == null) {
                evaluateJavascript(builder.toString());
            } else {
                executeJavascriptWithResult(builder.toString(), callback);
            }
        }
    }

    /**
     * The first token of the JSON-encoded result picks the Java type: arrays and objects go
     * through org.json, numbers become double, and JSON null becomes a null Object. A parse
     * failure, an unknown token or a missing WebView calls errorT; a missing WebView does so on
     * the caller's thread.
     */
    private static void executeJavascriptWithResult(final String script, final GCallback callback) {
        try {
            WebView mWebView = Objects.requireNonNull(MainActivity.getWebview());
            mWebView.post(() -> mWebView.evaluateJavascript(script, value -> {
                try {
                    final JsonReader jsonReader = new JsonReader(new StringReader(value));
                    // Lenient mode accepts a bare top-level value such as 42 or "abc".
                    jsonReader.setLenient(true);
                    switch (jsonReader.peek()) {
                        case BEGIN_ARRAY:
                            callback.successT(new JSONArray(value));
                            break;
                        case BEGIN_OBJECT:
                            callback.successT(new JSONObject(value));
                            break;
                        case STRING:
                            callback.successT(jsonReader.nextString());
                            break;
                        case NUMBER:
                            callback.successT(jsonReader.nextDouble());
                            break;
                        case BOOLEAN:
                            callback.successT(jsonReader.nextBoolean());
                            break;
                        case NULL:
                            callback.successT((Object) null);
                            break;
                        default:
                            callback.errorT();
                    } // switch
                    jsonReader.close();
                } catch (Exception ignored) {
                    callback.errorT();
                }
            }));
        } catch (Exception ignored) {
            callback.errorT();
        }
    }
}
