/*
 * Drives the bridge the way the page does, through AppHarness.call, and checks each answer: the
 * return value for synchronous calls, or the awaited script for asynchronous ones, found by
 * callback name. Covers page storage and its persistence, settings, credentials and signed
 * headers, clipboard, vibration, browser and referrer, the upload queue, an unknown login
 * provider, and purchases without a store.
 */
package com.zalvadex.Goalify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Vibrator;

import com.zalvadex.Goalify.bridges.StorageBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's Android interface, called as the page calls it, read back as the page would get it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void pageStorageRoundTripsAndOutlivesTheProcess() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        assertEquals(true, app.call("storageSetItemWithValue(\"a\", \"1\")"));
        assertEquals(true, app.call("storageSetItemWithValue(\"b\", \"2\")"));
        assertEquals(true, app.call("storageRemoveItem(\"b\")"));
        // Removing a key that is already gone returns false. Reading a missing key gives an empty
        // string rather than null.
        assertEquals(false, app.call("storageRemoveItem(\"b\")"));
        assertEquals("1", app.call("storageGetItem(\"a\")"));
        assertEquals("", app.call("storageGetItem(\"b\")"));
        assertEquals("[\"a\"]", app.call("storageGetKeys()"));

        // leaving the app and coming straight back, while the worker still drains, keeps one worker
        app.controller.pause().stop().restart().start().resume();
        app.run(300);
        // Counts the live threads whose stack contains StorageBridge.backgroundWorker; exactly one
        // must remain after the quick restart.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack).anyMatch(
                f -> f.getClassName().equals(StorageBridge.class.getName()) && f.getMethodName().equals("backgroundWorker"))).count());

        // the worker writes to SQLite; a new process reads it back
        app.run(500);
        // Stopping the bridge and then nulling instance_ makes the next call build a fresh bridge,
        // so the read must come from the database. The 500 ms run above gives the worker time to
        // write first.
        StorageBridge.stop();
        app.run(300);
        AppHarness.setStatic(StorageBridge.class, "instance_", null);
        assertEquals("1", app.call("storageGetItem(\"a\")"));
        assertEquals(true, app.call("storageClear()"));
        assertEquals("[]", app.call("storageGetKeys()"));
    }

    @Test
    public void settingsCredentialsAndSignedAuthHeaders() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        app.call("setSetting(\"theme\", \"dark\")");
        assertEquals("dark", app.call("getSetting(\"theme\")"));
        assertEquals("", app.call("getSetting(\"missing\")"));

        app.call("setCredentials(\"ada\", \"secret\")");
        // A second setCredentials replaces the first user instead of adding one.
        app.call("setCredentials(\"grace\", \"secret\")");
        JSONObject credentials = new JSONObject((String) app.call("getCredentials()"));
        assertEquals("grace", credentials.getString("username"));
        assertEquals("secret", credentials.getString("password"));
        app.call("setCredentials(\"\", \"\")");
        assertEquals("", new JSONObject((String) app.call("getCredentials()")).getString("username"));
        // The Java literal hands the bridge the JSON text se\"cr\\et, which parses to se"cr\et.
        // getCredentials must escape both the quote and the backslash for the value to round-trip.
        app.call("setCredentials(\"ada\", \"se\\\"cr\\\\et\")");
        assertEquals("se\"cr\\et", new JSONObject((String) app.call("getCredentials()")).getString("password"));
        app.call("setCredentials(\"grace\", \"secret\")");

        JSONObject headers = new JSONObject((String) app.call("getAuthenticationHeaders(\"/home/today\")"));
        String message = headers.getString("x-goalify-auth");
        // The signed message starts with the user name and ends with the request path, with
        // semicolon-separated fields in between; only its two ends are checked here.
        assertTrue(message, message.startsWith("grace;") && message.endsWith(";/home/today"));
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec("secret".getBytes(), "HmacSHA256"));
        // The digest is recomputed here as Base64 of HMAC-SHA256 over the whole message, keyed
        // with the password, so the header must match exactly.
        assertEquals(java.util.Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes())), headers.getString("x-goalify-auth-digest"));
        assertEquals(java.util.TimeZone.getDefault().getID(), headers.getString("x-goalify-timezone"));

        // a stored API token wins over the password
        app.call("setSetting(\"apiTokenKey\", \"tok\")");
        headers = new JSONObject((String) app.call("getAuthenticationHeaders(\"/x\")"));
        assertEquals("Bearer tok", headers.getString("Authorization"));
        // With a token stored, the token goes into the Authorization header and the HMAC message
        // header is left out.
        assertFalse(headers.has("x-goalify-auth"));
    }

    @Test
    public void deviceCallsReachTheSystem() {
        AppHarness app = AppHarness.start().pageReady();
        app.call("pasteboardSetString(\"copied\")");
        assertEquals("copied", app.call("pasteboardGetString()"));
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        app.call("vibratePhone()");
        // vibratePhone must request a 200 ms vibration.
        assertEquals(200, shadowOf(app.activity.getSystemService(Vibrator.class)).getMilliseconds());

        app.call("openBrowser(\"https://example.org/a\")");
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a", browser.getDataString());

        app.activity.referrerQuery.put("utm_source", "web");
        // referrerQuery is read at call time, so an entry added after start comes back as a
        // one-key JSON object.
        assertEquals("{\"utm_source\":\"web\"}", app.call("getReferrer()"));
    }

    @Test
    public void uploadsEnqueueListAndPause() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        // The listed size of 2 bytes asserted below comes from this base64 payload.
        app.call("enqueueUpload('{\"uploadId\":\"u9\",\"fileName\":\"a.txt\",\"mimeType\":\"text/plain\",\"expires\":\"2099-01-01T00:00:00.000Z\",\"base64\":\"aGk=\"}', \"onEnqueued\", \"onFailed\")");
        assertNotNull(app.awaitScript("onEnqueued({\"uploadId\":\"u9\""));
        app.call("pauseUpload(\"u9\", \"onPaused\", \"onPauseFailed\")");
        assertNotNull(app.awaitScript("onPaused()"));
        app.call("listUploads(\"onListed\", \"onListFailed\")");
        String listed = app.awaitScript("onListed(");
        // Cuts off the 9-character prefix onListed( and the trailing ); to leave only the JSON
        // array argument.
        JSONArray uploads = new JSONArray(listed.substring(9, listed.length() - 2));
        assertEquals("paused", uploads.getJSONObject(0).getString("state"));
        assertEquals(2, uploads.getJSONObject(0).getLong("bytes"));

        // Pausing an unknown id and enqueueing a payload that is not JSON both end in the failure
        // callback rather than an exception.
        app.call("pauseUpload(\"nope\", \"onPaused\", \"onPauseFailed\")");
        assertNotNull(app.awaitScript("onPauseFailed()"));
        app.call("enqueueUpload(\"not json\", \"onEnqueued\", \"onEnqueueFailed\")");
        assertNotNull(app.awaitScript("onEnqueueFailed()"));
    }

    @Test
    public void aLoginWithAnUnknownProviderGivesTheErrorCallback() {
        AppHarness app = AppHarness.start().pageReady();
        app.call("LoginWithOAuth(9, \"onLogin\", \"onCancel\", \"onError\")");
        // Provider 9 matches no login, so the error callback fires and no authentication is left
        // pending.
        assertNotNull(app.awaitScript("onError()"));
        assertEquals(false, app.call("isAuthenticationPending()"));
    }

    @Test
    public void withoutAStoreSubscriptionsAnswerUnavailable() {
        AppHarness app = AppHarness.start().pageReady();
        assertEquals(false, app.call("iapIsAccessible()"));
        app.call("iapGetPricing('[\"premium-monthly\"]', \"onPrices\", \"onPriceError\")");
        // Without a reachable billing store, iapIsAccessible is false and every store call answers
        // its error callback with code 2.
        assertNotNull(app.awaitScript("onPriceError(2)"));
        app.call("iapBuy(\"premium_monthly\", \"onBought\", \"onBuyError\")");
        assertNotNull(app.awaitScript("onBuyError(2)"));
        app.call("iapRestore(\"onRestored\", \"onRestoreError\")");
        assertNotNull(app.awaitScript("onRestoreError(2)"));
    }
}
