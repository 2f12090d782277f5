/*
 * Coordinates social logins between the JavaScript layer and the provider bridges. A start method
 * stores the chosen provider and the names of three JavaScript callbacks, then hands off to the
 * Facebook, Google or custom OAuth bridge; activity results come back through finishLoginFlow,
 * which dispatches on the stored provider. callOAuthResult runs the matching callback through
 * JSBridge and clears the callbacks and provider, so only one login can be pending and a new start
 * replaces an earlier one.
 */
package com.zalvadex.Goalify.social;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.zalvadex.Goalify.bridges.JSBridge;

import org.json.JSONObject;

public class SocialBridge {
  /**
   * Callback function names from the caller; empty between flows.
   */
  private static String registerCallbackSuccess = "";
  private static String registerCallbackCancel = "";
  private static String registerCallbackError = "";
  /**
   * NONE means no login is pending; set on each start and reset once a result is handled.
   */
  private static EProvider oauthProvider = EProvider.NONE;

  public static void init() {
    GoogleBridge.init();
  }

  /**
   * True from a start until finishLoginFlow or callOAuthResult resets the provider.
   */
  public static boolean isAuthenicationPending(){
    return oauthProvider != EProvider.NONE;
  }

  public static void startLoginFlow(
      int nProvider,
      String callbackSuccess,
      String callbackCancel,
      String callbackError) {
      // Unknown numbers map to NONE, e.g. 3, which takes the default branch and reports ERROR at
      // once.
      oauthProvider = EProvider.fromInt(nProvider);
      registerCallbackError = callbackError;
      registerCallbackSuccess = callbackSuccess;
      registerCallbackCancel = callbackCancel;

      switch (oauthProvider) {
        case FACEBOOK:
          FacebookBridge.loginWithFacebook();
        break;
        case GOOGLE:
          GoogleBridge.loginWithGoogle();
          break;
        default:
          callOAuthResult(EResult.ERROR, null);
      }
  }

  public static void startCustomLoginFlow(
      String data,
      String callbackSuccess,
      String callbackCancel,
      String callbackError) {
    oauthProvider = EProvider.CUSTOM;
    registerCallbackSuccess = callbackSuccess;
    registerCallbackCancel = callbackCancel;
    registerCallbackError = callbackError;

    // Custom OAuth provider, configured from the JSON data.
    try {
      CustomOAuthBridge.startCustomLoginFlow(data);
    } catch (Exception ex) {
      callOAuthResult(EResult.ERROR, null);
    }
  }

  /**
   * The result type depends on the provider: a Task for Google, a Uri or Intent for the custom
   * flow. Any other stored provider, including FACEBOOK and NONE, reports ERROR.
   */
  public static void finishLoginFlow(Object result, boolean cancel) {
    switch (oauthProvider) {
      case GOOGLE:
        GoogleBridge.finishLoginWithGoogle((Task<GoogleSignInAccount>) result, cancel);
        break;
      case CUSTOM:
        // A Uri is relayed to the auth activity while the flow stays pending; an Intent carries the result
        if(!(result instanceof Intent)){
          CustomOAuthBridge.relayCustomLogin((Uri) result);
          return;
        } else {
          CustomOAuthBridge.finishCustomLogin((Intent) result, cancel);
        }
        break;
      default:
        callOAuthResult(EResult.ERROR, null);
    }
    // Reset even while a custom token exchange is still running; its later callOAuthResult uses
    // only the stored callback names, which are still set.
    oauthProvider = EProvider.NONE;
  }


  /**
   * Clearing the fields afterwards means each registered callback set serves one result only.
   */
  static void callOAuthResult(EResult res, JSONObject result) {
    switch (res) {
      case SUCCESS:
        // Only the success callback receives the JSON payload.
        JSBridge.executeFunction(registerCallbackSuccess, result);
        break;
      case CANCEL:
        JSBridge.executeFunction(registerCallbackCancel);
        break;
      default:
        JSBridge.executeFunction(registerCallbackError);
    }

    registerCallbackSuccess = "";
    registerCallbackCancel = "";
    registerCallbackError = "";
    oauthProvider = EProvider.NONE;
  }

  /**
   * NONE and unknown numbers do nothing; exceptions from a bridge are swallowed.
   */
  public static void logout(int nProvider) {
    try {
      EProvider oauthProv = EProvider.fromInt(nProvider);
      switch (oauthProv) {
        case FACEBOOK:
          FacebookBridge.logout();
          break;
        case GOOGLE:
          GoogleBridge.logout();
          break;
        case CUSTOM:
          CustomOAuthBridge.logout();
          break;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * The ids are the numbers accepted by fromInt; any other number maps to NONE.
   */
  public enum EProvider {
    NONE(0),
    FACEBOOK(1),
    GOOGLE(2),
    CUSTOM(5);

    private final int id;

    private EProvider(int id) {
      this.id = id;
    }

    public int getValue() {
      return id;
    }

    static EProvider fromInt(int e) {
      switch (e) {
        case 1:
          return FACEBOOK;
        case 2:
          return GOOGLE;
        case 5:
          return CUSTOM;
      }
      return NONE;
    }
  }

  /**
   * SUCCESS and CANCEL select their callbacks in callOAuthResult; ERROR and NONE both run the
   * error callback.
   */
  public enum EResult {
    NONE(0),
    SUCCESS(1),
    CANCEL(2),
    ERROR(3);

    private final int id;

    private EResult(int id) {
      this.id = id;
    }

    public int getValue() {
      return id;
    }

    static EResult fromInt(int e) {
      switch (e) {
        case 1:
          return SUCCESS;
        case 2:
          return CANCEL;
        case 3:
          return ERROR;
      }
      return NONE;
    }
  }
}
