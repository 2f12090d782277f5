package com.zalvadex.Goalify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.facebook.login.LoginClient;
import com.zalvadex.Goalify.helpers.URLReceiver;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.Set;

/** Deep links through URLReceiver, and the logins that end in the page's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndLoginTest {
    private static void openLink(String url) {
        // Only create is run, which is enough for URLReceiver to handle the link.
        Robolectric.buildActivity(URLReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create();
    }

    @Test
    public void aLinkIsInjectedAtOnceWhenVisibleAndThroughMainActivityWhenNot() {
        AppHarness app = AppHarness.start().pageReady();
        openLink("comgoalifyapp://inject/type|1;goal|g5?utm=x");
        // The query string is dropped from the injected link.
        assertNotNull(app.awaitScript("WebApp.inject('comgoalifyapp://inject/type|1;goal|g5');"));

        app.controller.pause().stop();
        openLink("https://app-host.example/goal/g6");
        // With the activity stopped, the receiver starts MainActivity from the application.
        // Delivering that intent and resuming is what injects the link.
        Intent start = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        app.controller.newIntent(start).restart().start().resume();
        assertNotNull(app.awaitScript("WebApp.inject('https://app-host.example/goal/g6');"));
    }

    @Test
    public void aLinkHostRequestInsideThePageIsInjectedAndAnswered204() {
        AppHarness app = AppHarness.start().pageReady();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://link.example/g/abc"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A request for the link host is answered with an empty 204 instead of being loaded, and
        // the link is injected into the page.
        WebResourceResponse response = shadowOf(app.webView).getWebViewClient().shouldInterceptRequest(app.webView, request);
        assertEquals(204, response.getStatusCode());
        assertNotNull(app.awaitScript("WebApp.inject('https://link.example/g/abc');"));
    }

    /** A browser is installed, so AppAuth can open the sign-in page. */
    static void installBrowser(Activity a) {
        // The package, name and signature are invented; AppAuth only needs some activity that
        // handles browsable http and https views.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = browser.getPackageName();
        pkg.versionName = "1.0";
        pkg.signatures = new Signature[] {new Signature("0102")};
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        shadowOf(a.getPackageManager()).installPackage(pkg);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        try {
            // addIntentFilterForActivity declares a checked exception, so it is rethrown
            // unchecked.
            shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aCustomOAuthLoginWithAuthcodeGivesTheCodeAndVerifier() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        installBrowser(app.activity);
        String provider = "{\"id\":\"corp\",\"authtype\":\"authcode\",\"authurl\":\"https://id.example/auth\",\"tokenurl\":\"https://id.example/token\",\"clientid\":\"goalify\",\"scopes\":[\"openid\"]}";
        app.call("LoginWithCustomOAuth('" + provider + "', \"onLogin\", \"onCancel\", \"onError\")");
        app.run(100);
        // The recorded scripts are the assert message, so an early error callback shows up if the
        // login is not pending.
        assertEquals(app.scripts().toString(), true, app.call("isAuthenticationPending()"));

        // AppAuth's activity opens the sign-in page in the browser
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // started.intent is what MainActivity launched for result. Running it through setup lets
        // AppAuth build the browser intent that is read next.
        ActivityController<AuthorizationManagementActivity> auth = Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        Intent page = shadowOf(auth.get()).getNextStartedActivity();
        // The request is read back from the intent extra to learn the state and PKCE verifier
        // AppAuth generated. The redirect below must carry that state for AppAuth to accept the
        // code.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(new JSONObject(started.intent.getStringExtra("authRequest")));
        assertTrue(page.getDataString().startsWith("https://id.example/auth?"));

        // the provider redirects back to the app with a code
        openLink("comgoalifyapp://oauth-oidc?code=c0de&state=" + request.state);
        app.run(300);
        // MainActivity relays the redirect to AppAuth's activity. The test delivers it as a new
        // intent and feeds AppAuth's result back to MainActivity by hand.
        Intent relayed = shadowOf(app.activity).getNextStartedActivity();
        auth.pause().newIntent(relayed).resume();
        ShadowActivity authShadow = shadowOf(auth.get());
        shadowOf(app.activity).receiveResult(started.intent, authShadow.getResultCode(), authShadow.getResultIntent());

        String success = app.awaitScript("onLogin(");
        // Cuts off the 8-character prefix onLogin( and the trailing ); to leave the JSON result.
        JSONObject result = new JSONObject(success.substring(8, success.length() - 2));
        assertEquals("corp", result.getString("oauthprovider"));
        assertEquals("c0de", result.getString("authtoken"));
        // For the authcode type, the result must carry the code in authtoken and the same verifier
        // AppAuth generated.
        assertEquals(request.codeVerifier, result.getString("codeverifier"));
    }

    @Test
    public void aStrayOAuthRedirectDuringACustomLoginIsRelayedToAppAuth() {
        AppHarness app = AppHarness.start().pageReady();
        installBrowser(app.activity);
        app.call("LoginWithCustomOAuth('{\"id\":\"corp\",\"authurl\":\"https://id.example/auth\",\"tokenurl\":\"https://id.example/token\",\"clientid\":\"goalify\",\"scopes\":[]}', \"onLogin\", \"onCancel\", \"onError\")");
        shadowOf(app.activity).getNextStartedActivityForResult();
        // While a custom login is pending, an oauth redirect on another path is still forwarded
        // unchanged to AppAuth's activity, as the asserts below check.
        openLink("comgoalifyapp://oauth/3?oauth_verifier=v");
        app.run(300);
        Intent relayed = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(AuthorizationManagementActivity.class.getName(), relayed.getComponent().getClassName());
        assertEquals("comgoalifyapp://oauth/3?oauth_verifier=v", relayed.getDataString());
    }

    @Test
    public void aCancelledCustomLoginGivesCancel() {
        AppHarness app = AppHarness.start().pageReady();
        installBrowser(app.activity);
        app.call("LoginWithCustomOAuth('{\"id\":\"corp\",\"authurl\":\"https://id.example/auth\",\"tokenurl\":\"https://id.example/token\",\"clientid\":\"goalify\",\"scopes\":[]}', \"onLogin\", \"onCancel\", \"onError\")");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // the user backs out of the sign-in: no result data
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED with no data maps to the cancel callback, not the error callback.
        assertNotNull(app.awaitScript("onCancel()"));
    }

    @Test
    public void aFacebookLoginAsksForEmailAndProfileAndACancelGivesCancel() {
        AppHarness app = AppHarness.start().pageReady();
        app.call("LoginWithOAuth(1, \"onLogin\", \"onCancel\", \"onError\")");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // Reads the LoginClient.Request carried by the Facebook login intent to see which
        // permissions were asked for.
        LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertTrue(request.getPermissions().toString(), request.getPermissions().containsAll(Set.of("email", "public_profile")));
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(app.awaitScript("onCancel()"));
    }

    @Test
    public void aCancelledGoogleLoginGivesCancel() {
        AppHarness app = AppHarness.start().pageReady();
        // Provider 2 starts an activity for result; delivering a cancelled result must produce the
        // cancel callback.
        app.call("LoginWithOAuth(2, \"onLogin\", \"onCancel\", \"onError\")");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertNotNull(started);
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(app.awaitScript("onCancel()"));
    }
}
