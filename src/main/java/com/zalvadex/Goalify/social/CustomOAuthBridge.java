/*
 * Runs an OAuth authorization-code flow with AppAuth against endpoints and a client id supplied as
 * JSON. startCustomLoginFlow builds the request and launches it through the activity. The redirect
 * Uri is later handed to relayCustomLogin, and the resulting Intent to finishCustomLogin, which
 * either returns the code with its PKCE verifier or exchanges it for tokens. providerid and
 * authtype live in static fields from start to finish, so a second start overwrites them. Results
 * go to SocialBridge.callOAuthResult.
 */
package com.zalvadex.Goalify.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.helpers.C;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomOAuthBridge {
  /**
   * Provider id echoed back as "oauthprovider" in every success payload; set on each start and
   * read when the response is finished.
   */
  private static String providerid = "";
  /**
   * When this equals "authcode" in any case, the code is returned instead of exchanged; a missing
   * key gives an empty string, which selects the token exchange.
   */
  private static String authtype = "";

  public static void startCustomLoginFlow(String data) throws JSONException {

    // Keys id, authurl, tokenurl, clientid and scopes are required; a missing one makes the
    // getters throw JSONException, which SocialBridge turns into ERROR.
    JSONObject objData = new JSONObject(data);
    providerid = objData.getString("id");
    authtype = objData.has("authtype") ? objData.getString("authtype") : "";

    String authurl = objData.getString("authurl");
    String tokenurl = objData.getString("tokenurl");
    String clientid = objData.getString("clientid");
    JSONArray scopes = objData.getJSONArray("scopes");
    JSONObject additionalparameters =
        objData.has("additionalparameters") ? objData.getJSONObject("additionalparameters") : null;

    Uri authEndpoint = Uri.parse(authurl);
    Uri tokenEndpoint = Uri.parse(tokenurl);

    AuthorizationServiceConfiguration serviceConfig =
        new AuthorizationServiceConfiguration(authEndpoint, tokenEndpoint);

    // The redirect scheme must match the "appcontext" value returned in exchangeForToken.
    AuthorizationRequest.Builder builder =
        new AuthorizationRequest.Builder(
            serviceConfig, clientid, ResponseTypeValues.CODE, Uri.parse("comgoalifyapp://oauth-oidc"));

    // Each key/value pair is copied into a string map and sent as extra query parameters on the
    // authorization request.
    if (additionalparameters != null && additionalparameters.length() > 0) {
      Map<String, String> additionalParameters = new HashMap<>();

      Iterator<String> keys = additionalparameters.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = additionalparameters.getString(key);
        additionalParameters.put(key, value);
      }
      builder.setAdditionalParameters(additionalParameters);
    }

    // Scopes are joined with a trailing space, e.g. ["openid","email"] gives "openid email "; an
    // empty array falls back to the default set below.
    String scope = "";

    if (scopes.length() > 0) {
      for (int i = 0; i < scopes.length(); i++) {
        scope += scopes.getString(i) + " ";
      }
    } else {
      scope = "openid email profile offline_access";
    }

    // prompt=login asks the provider to authenticate the user again instead of reusing an existing
    // session.
    AuthorizationRequest authRequest =
        builder.setPromptValues("login").setScope(scope).build();

    AuthorizationService authService = new AuthorizationService(MainActivity.getActivity());
    Intent intent = authService.getAuthorizationRequestIntent(authRequest);
    // The service is only needed to build the intent, so it is released before the intent is
    // launched.
    authService.dispose();
    // The result comes back to the activity under C.CUSTOM_OAUTH_REQUEST. requireNonNull throws
    // without an activity, and SocialBridge turns that into ERROR.
    Objects.requireNonNull(MainActivity.getActivity()).startIntentForResult(intent, C.CUSTOM_OAUTH_REQUEST);
  }

  /**
   * Takes the redirect Uri and hands it to AppAuth's management activity, which completes the
   * pending request; its result Intent is expected back through SocialBridge.finishLoginFlow. Any
   * failure, including a missing activity, reports ERROR.
   */
  public static void relayCustomLogin(Uri uri) {
    /* Relay the response back to the authorization activity. */
    try {
      Context context = Objects.requireNonNull(MainActivity.getActivity());
      Intent newIntent = AuthorizationManagementActivity.createResponseHandlingIntent(context, uri);
      context.startActivity(newIntent);
    } catch (Exception e) {
      SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
    }
  }

  /**
   * The caller's cancel flag or AppAuth's user-canceled error gives CANCEL; otherwise a response
   * goes on to exchangeForToken, and no response gives ERROR.
   */
  public static void finishCustomLogin(Intent data, boolean cancel) {
    AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
    AuthorizationException ex = AuthorizationException.fromIntent(data);

    if (cancel || (ex != null && ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code)) {
      SocialBridge.callOAuthResult(SocialBridge.EResult.CANCEL, null);
    } else {
      if (resp != null) {
        exchangeForToken(resp);
      } else {
        SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
      }
    }
  }

  public static void logout() {
  }

  /**
   * The TokenRequest is built in both branches because it carries the PKCE code verifier that the
   * authcode branch returns.
   */
  private static void exchangeForToken(AuthorizationResponse authorizationResponse) {
    TokenRequest tokenRequest = authorizationResponse.createTokenExchangeRequest();
    if (authtype.equalsIgnoreCase("authcode")) {
      try {
        JSONObject result = new JSONObject();
        result.put("oauthprovider", providerid);
        result.put("authtoken", authorizationResponse.authorizationCode);
        result.put("appcontext", "comgoalifyapp://oauth-oidc");
        result.put("codeverifier", tokenRequest.codeVerifier);

        SocialBridge.callOAuthResult(SocialBridge.EResult.SUCCESS, result);
      } catch (JSONException e) {
        SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
      }
    } else {
      // The callback runs asynchronously; if the exchange failed, response is null, reading it
      // throws, and the catch reports ERROR.
      AuthorizationService authService = new AuthorizationService(MainActivity.getActivity());

      authService.performTokenRequest(
          tokenRequest,
          new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
              try {
                JSONObject result = new JSONObject();
                result.put("oauthprovider", providerid);
                result.put("accesstoken", response.accessToken);
                result.put("idtoken", response.idToken);
                result.put("refreshtoken", response.refreshToken);
                SocialBridge.callOAuthResult(SocialBridge.EResult.SUCCESS, result);
              } catch (Exception e) {
                SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
              }
              // The service is released only after the callback has used the response.
              authService.dispose();
            }
          });
    }
  }
}
