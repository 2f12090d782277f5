/*
 * Coordinates third-party sign-in and the buffered social action image through static state.
 * StartLoginFlow records the provider and the JavaScript callback names, then starts the
 * provider's login. FinishLoginFlow hands the provider's result back to that provider, and
 * CallOAuthResult invokes the matching callback and then clears all of this state. The action
 * image is cleared when a social camera pick starts and set by MediaBridge once the photo has
 * loaded.
 */
package com.zalvadex.Goalify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import org.json.JSONObject;

public class SocialBridge {

    public static enum EResult {
        NONE(0),
        SUCCESS(1),
        CANCEL(2),
        ERROR(3);

        private final int id;
        EResult(int id) { this.id = id; }
        public int getValue() { return id; }

        /**
         * Unknown numbers map to NONE, because default shares the case 0 branch.
         */
        static EResult fromInt(int i) {
            switch(i)
            {
                default:
                case 0: return NONE;
                case 1: return SUCCESS;
                case 2: return CANCEL;
                case 3: return ERROR;
            }
        }
    }

    public static enum EProvider {
        NONE(0),
        FACEBOOK(1),
        GOOGLE(2),
        TWITTER(3);

        private final int id;
        EProvider(int rt) { this.id = rt; }
        public int getValue() { return id; }

        /**
         * Unknown ids map to NONE, which StartLoginFlow answers with the error callback.
         */
        static EProvider fromInt(int i) {
            switch(i)
            {
                default:
                case 0: return NONE;
                case 1: return FACEBOOK;
                case 2: return GOOGLE;
                case 3: return TWITTER;
            }
        }
    }

    //! Facebook, Google or Twitter
    private static String registerCallbackSuccess		= "";
    private static String registerCallbackError			= "";
    private static String registerCallbackCancel		= "";
    private static EProvider oauthProvider		        = EProvider.NONE;
    private static Bitmap BufferedActionImage_ = null;


    public static void Init()
    {
        FacebookBridge.Init();
        GoogleBridge.Init();
        TwitterBridge.Init();
    }

    /**
     * True from a StartLoginFlow with a known provider until FinishLoginFlow or CallOAuthResult
     * resets the provider.
     */
    public static boolean IsAuthenicationPending() { return (oauthProvider != EProvider.NONE); }

    public static void StartLoginFlow(int _pid, String success, String cancel, final String error)
    {
        oauthProvider = EProvider.fromInt(_pid);
        registerCallbackError = error;
        registerCallbackSuccess = success;
        registerCallbackCancel = cancel;

        switch (oauthProvider) {
            case FACEBOOK:  FacebookBridge.LoginWithFacebook();     break;
            case GOOGLE:    GoogleBridge.LoginWithGoogle();         break;
            case TWITTER:   TwitterBridge.LoginWithTwitter();       break;
            default:
                CallOAuthResult (EResult.ERROR, null);
        }
    }

    public static void FinishLoginFlow(Object _result)
    {
        // Only Google and Twitter results are finished here; Facebook and NONE fall to the error
        // callback. The result must match the provider: a GoogleSignInResult for Google and a
        // String for Twitter.
        switch (oauthProvider) {
            case GOOGLE:    GoogleBridge.FinishLoginWithGoogle((GoogleSignInResult)_result);    break;
            case TWITTER:   TwitterBridge.FinishLoginWithTwitter((String)_result);              break;
            default:
                CallOAuthResult (EResult.ERROR, null);
        }

        //No longer waiting for the oauth result
        oauthProvider = EProvider.NONE;
    }

    /**
     * Invokes the callback matching result, then clears the names and the provider, so a second
     * result for the same login calls empty callback names.
     */
    public static void CallOAuthResult(EResult result, JSONObject params)
    {
        switch (result)
        {
            case SUCCESS:
                JSBridge.executeFunction(registerCallbackSuccess, params);
                break;

            case CANCEL:
                JSBridge.executeFunction(registerCallbackCancel);
                break;

            // NONE also reports an error.
            default:
            case ERROR:
                JSBridge.executeFunction(registerCallbackError);
                break;
        }

        registerCallbackCancel = "";
        registerCallbackError = "";
        registerCallbackSuccess = "";
        oauthProvider        = EProvider.NONE;
    }


    /**
     * Unknown or NONE ids do nothing, and exceptions from a provider's logout are dropped.
     */
    public static void Logout(int pid) {

        try {
            EProvider provider = SocialBridge.EProvider.fromInt(pid);
            switch(provider) {
                case FACEBOOK:  FacebookBridge.Logout();    break;
                case GOOGLE:    GoogleBridge.Logout();      break;
                case TWITTER:   TwitterBridge.Logout();     break;
            }
        }
        catch (Exception e) { }
    }

    public static void LaunchBrowser(String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        H.Activity().startActivity(browserIntent);
    }

    public static void LoadActionImageToBuffer(String success, String error) {

        // Cleared first so that a failed or cancelled pick leaves no image from an earlier pick;
        // the new pick always uses the camera.
        BufferedActionImage_ = null;
        MediaBridge.PickImage(true, "social", success, error);
    }

    public static void ClearActionImageFromBuffer() {
        BufferedActionImage_ = null;
    }

    public static Bitmap GetBufferedActionImage() {
        return BufferedActionImage_;
    }

    public static void SetBufferedActionImage(Bitmap image) {
        BufferedActionImage_ = image;
    }
}
