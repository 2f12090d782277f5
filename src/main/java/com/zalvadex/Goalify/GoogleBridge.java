/*
 * Runs Google sign-in through one GoogleApiClient held in static fields. Init must run first: it
 * builds the sign-in options and the client once, and connects on every call. LoginWithGoogle
 * starts the sign-in activity for a result. FinishLoginWithGoogle takes that result and reports
 * either success, with the account's id, ID token and email, or an error to
 * SocialBridge.CallOAuthResult, then disconnects the client.
 */
package com.zalvadex.Goalify;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge
{

    /**
     * Built lazily by Init and reused by every later call in the process.
     */
    private static GoogleSignInOptions g_signinoptions = null;
    private static GoogleApiClient g_apiclient = null;

    public GoogleBridge()
    {

    }

    public static void Init()
    {
        if (g_signinoptions == null) {

            // Configure sign-in to request the user's ID, email address, ID token and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            g_signinoptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                            .requestId()
                            .requestIdToken(H.getMetaData("google_clientid"))
                            .build();
        }

        if (g_apiclient == null) {
            // H.Activity() serves as the context and as both listeners, so the activity must
            // implement the connection callback and failure listener interfaces.
            g_apiclient = new GoogleApiClient.Builder(H.Activity())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, g_signinoptions)
                    .addConnectionCallbacks(H.Activity())
                    .addOnConnectionFailedListener(H.Activity())
                    .build();
        }


        g_apiclient.connect();
    }

    public static void LoginWithGoogle()
    {
        Intent signin = Auth.GoogleSignInApi.getSignInIntent(g_apiclient);
        // The sign-in result comes back to the activity's onActivityResult under this request
        // code.
        H.Activity().startActivityForResult(signin, 78419);
    }

    public static void FinishLoginWithGoogle(GoogleSignInResult token)
    {
        try
        {
            if (token.isSuccess())
            {
                JSONObject result = new JSONObject();
                try
                {
                    GoogleSignInAccount acc = token.getSignInAccount();
                    acc.getId();
                    acc.getEmail();
                    acc.getIdToken();
                    result.put("userId", acc.getId());
                    // The accessToken field carries the ID token from the account.
                    result.put("accessToken", acc.getIdToken());
                    result.put("email", acc.getEmail());
                    SocialBridge.CallOAuthResult(SocialBridge.EResult.SUCCESS, result);
                }
                catch (JSONException e)
                {
                    SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
                    return;
                }
            }
            else
            {
                SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
            }
        }
        finally
        {
            // Runs on every path, including the early return after a JSON error.
            g_apiclient.disconnect();
        }
    }

    public static void Logout()
    {

    }

}
