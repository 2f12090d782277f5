/*
 * Wraps Facebook SDK login for SocialBridge. init sets up the SDK once and creates a callback
 * manager and a web-only login manager on demand; loginWithFacebook clears any current session,
 * registers a callback and starts the login, whose activity result reaches the callback when
 * passed through checkActivityResult. On success a Graph "me" request fetches the email, and the
 * user id, access token and email are sent to SocialBridge.callOAuthResult.
 */
package com.zalvadex.Goalify.social;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.helpers.H;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookBridge {
  private static CallbackManager cbManager;
  private static LoginManager lManager;
  private static AppEventsLogger logger;
  /**
   * Guards SDK initialization so it runs once per process; the other fields are created separately
   * when still null.
   */
  private static boolean isinit = false;

  private static void init() {
    if (!isinit) {
      FacebookSdk.setAutoInitEnabled(true);
      FacebookSdk.fullyInitialize();
      isinit = true;
    }

    if (cbManager == null) {
      cbManager = CallbackManager.Factory.create();
    }
    if (lManager == null) {
      lManager = LoginManager.getInstance();
      lManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
    }
    if (logger == null) {
      // The logger needs an activity, so it stays null until init runs while one exists.
      if (MainActivity.getActivity() != null) {
        logger = AppEventsLogger.newLogger(MainActivity.getActivity());
      }
    }
  }

  /**
   * False until init has created the callback manager; after that the manager decides whether the
   * result belongs to Facebook login.
   */
  public static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
    return cbManager != null && cbManager.onActivityResult(requestCode, resultCode, data);
  }

  static void loginWithFacebook() {
    FacebookBridge.init();

    // Logging out first makes the login start from a fresh session instead of a cached token.
    if (AccessToken.getCurrentAccessToken() != null) {
      lManager.logOut();
    }

    // The callback only fires once checkActivityResult passes the login's activity result to
    // cbManager.
    lManager.registerCallback(
        cbManager,
        new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            String accessToken = loginResult.getAccessToken().getToken();
            String userId = loginResult.getAccessToken().getUserId();

            GraphRequest request =
                GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    (object, response) -> {
                      JSONObject result = new JSONObject();

                      if (object == null) {
                        SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
                        return;
                      }

                      String email = userId + "@fb.accounts.example";
                      try {
                        if (object.has("email")) {
                          email = object.getString("email");
                        }
                        if (!H.allStringsFilled(email)) {
                          email = userId + "@fb.accounts.example";
                        }
                        result.put("userId", userId);
                        result.put("accessToken", accessToken);
                        result.put("email", email);
                        SocialBridge.callOAuthResult(SocialBridge.EResult.SUCCESS, result);
                      } catch (Exception e) {
                        SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
                      }
                    });

            // Only id and email are requested; the lambda above runs when executeAsync completes.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,email");
            request.setParameters(parameters);
            request.executeAsync();
          }

          @Override
          public void onCancel() {
            SocialBridge.callOAuthResult(SocialBridge.EResult.CANCEL, null);
          }

          @Override
          public void onError(FacebookException exception) {
            SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
          }
        });

    // Without an activity the login never starts and no result is reported, so SocialBridge still
    // counts it as pending.
    MainActivity activity = MainActivity.getActivity();
    if (activity == null) {
      return;
    }

    activity.shouldStopWebView = false;
    activity.preventLockscreen = true;
    lManager.logInWithReadPermissions(activity, cbManager, Arrays.asList("email", "public_profile"));
  }

  /**
   * Does nothing if no login was ever started, since lManager is only created by init.
   */
  static void logout() {
    if (lManager != null) {
      lManager.logOut();
    }
  }
}
