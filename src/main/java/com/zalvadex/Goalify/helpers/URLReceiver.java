/*
 * Short-lived activity that receives VIEW intents for app links and closes right away. onCreate
 * sorts the URI into one of two cases. OAuth redirects, identified by scheme and host or by path
 * segment, go to finishOAuthFlow, which hands a payload to SocialBridge on a background thread.
 * Other recognised links are passed to finishInjection, which either sends the URL to the running
 * web app through JSBridge or starts MainActivity with the URL as extras. finish is reached on
 * every path, including after any exception.
 */
package com.zalvadex.Goalify.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.bridges.JSBridge;
import com.zalvadex.Goalify.social.SocialBridge;

public class URLReceiver extends Activity {
    private void finishOAuthFlow(Uri data) {
        var type = data.getLastPathSegment();

        // the whole intent uri, which a pending custom login relays to AppAuth
        Object payload = null;
        // A last path segment of "3", or an oauth-oidc host or segment, selects which URI is
        // relayed. Any other OAuth URI leaves the payload null.
        if ("3".equals(type))
            payload = data;
        else if ((data.getHost().equalsIgnoreCase("oauth-oidc") || "oauth-oidc".equalsIgnoreCase(type)))
            payload = getIntent().getData();

        Object finalPayload = payload;
        // The login flow is finished off the main thread, so this activity can finish without
        // waiting for it.
        new Thread(() -> SocialBridge.finishLoginFlow(finalPayload, false)).start();
    }

    private void finishInjection(String url) {
        if (url.length() > 0) {
            MainActivity act = MainActivity.getActivity();
            // When no activity exists or it is not visible, the URL travels as extras on an intent
            // that reuses an existing MainActivity instance, through CLEAR_TOP and SINGLE_TOP.
            // Otherwise it is injected straight into the visible web app.
            if (act == null || !MainActivity.isActivityVisible()) {
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("isinjection", 1).putExtra("inject", url));
            } else {
                JSBridge.executeFunctionNoSignal("WebApp.inject", url);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // A null action throws here. The catch below then skips all handling, but finish still
            // runs.
            if (intent != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                var data = intent.getData();
                String intentURL = null;

                var isOAuthFlow = false;
                if (data.getScheme().compareToIgnoreCase("comgoalifyapp") == 0) {
                    if (data.getHost().compareToIgnoreCase("oauth") == 0 || data.getHost().compareToIgnoreCase("oauth-oidc") == 0)
                        isOAuthFlow = true;
                    else
                        intentURL = data.toString();
                } else if (data.getHost().compareToIgnoreCase("app-host.example") == 0 || data.getHost().endsWith("link-host.example")) {
                    // For the web hosts, OAuth is detected by "oauth" as the first path segment or
                    // "oauth-oidc" as the second. Any other path is treated as a link to inject.
                    if (data.getPathSegments().size() > 0 && data.getPathSegments().get(0).compareToIgnoreCase("oauth") == 0)
                        isOAuthFlow = true;
                    else if (data.getPathSegments().size() > 1 && data.getPathSegments().get(1).compareToIgnoreCase("oauth-oidc") == 0)
                        isOAuthFlow = true;
                    else
                        intentURL = data.toString();
                }

                if (isOAuthFlow) {
                    finishOAuthFlow(data);
                } else if(intentURL != null && H.allStringsFilled(intentURL)) {
                    // The URL is passed through H.removeUrlQuery before injection, and an empty
                    // result is ignored by finishInjection.
                    finishInjection(H.removeUrlQuery(intentURL));
                }
            }
        } catch (Exception ignored){ }

        finish();
    }
}
