/*
 * Receives VIEW intents for the app's links, routes them by host and then closes itself. Links on
 * the app's web host are first rewritten into the comgoalifyapp scheme. The inject and code hosts
 * become an injection string handed to the web app, and the oauth host finishes a social login on
 * a background thread. Any exception is swallowed, and the activity finishes in every case.
 */
package com.zalvadex.Goalify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvadex.Goalify.helpers.H;
import com.zalvadex.Goalify.social.SocialBridge;

@SuppressLint("DefaultLocale")
public class URLReceiver extends Activity {
    
    /**
     * Finishes the OAuth flow
     * 
     * @param uri
     *            The URL, should be something like
     *            `comgoalifyapp://oauth/3/?oauth_verifier=...` (3 = Twitter)
     */
    private void finishOAuthFlow(Uri uri) {
        final String verifier;
        String token;
        // The last path segment selects the network; only "3" yields a verifier, and any other
        // value passes null on.
        String network = uri.getLastPathSegment();
        switch (network) {
            case "3":
                token = uri.getQueryParameter("oauth_verifier");
                break;
            default:
                token = null;
                break;
        }
        
        // Copied into a final local so the anonymous Runnable can capture it.
        verifier = token;
        
        // Finishing the login off the main thread lets the activity finish at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SocialBridge.finishLoginFlow(verifier, false);
            }
        }).start();
    }
    
    private void finishInjection(String injector) {
        // An empty string does nothing. If the main activity exists and is visible, the string
        // goes straight to the web app; otherwise the main activity is started with it as an
        // extra, and CLEAR_TOP with SINGLE_TOP reuse an existing instance.
        if (injector.length() > 0) {
            if (MainActivity.getActivity() != null
                    && MainActivity.isActivityVisible()) {
                if (MainActivity.isActivityVisible()) {
                    JSBridge.executeFunction("WebApp.inject", injector);
                }
            }
            else {
                Intent contentIntent = new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("isinjection", 1)
                        .putExtra("inject", injector);
                startActivity(contentIntent);
            }
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            Intent intent = getIntent();
            if (intent != null
                    && intent.getAction().equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                
                String host = uri.getHost().toLowerCase();
                String urlstring = uri.toString();
                if (host.compareTo("appsite.example") == 0) {
                    urlstring = urlstring.replaceAll("(http|https)://appsite.example/", "comgoalifyapp://");
                    uri = Uri.parse(urlstring);
                    host = uri.getHost().toLowerCase();
                }
                if (host.compareTo("inject") == 0) {
                    finishInjection(urlstring);
                }
                else if (host.compareTo("code") == 0) {
                    finishInjection("comgoalifyapp://inject/type|7;code|"
                            + uri.getPathSegments().get(0));
                }
                else if (host.compareTo("oauth") == 0) {
                    finishOAuthFlow(uri);
                }
            }
            
        } catch (Exception ex) {
            ex.getMessage();
        }
        
        // Runs whatever happened above, so this activity never stays open.
        finish();
        
        return;
    }
}
