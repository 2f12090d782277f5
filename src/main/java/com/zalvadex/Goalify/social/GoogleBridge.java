/*
 * Drives Google Sign-In for SocialBridge. init builds the sign-in options once, asking for email,
 * id and an ID token for the client id read from metadata, and keeps the client in a weak
 * reference; login, logout and revoke call init first and act only if the client is still alive.
 * loginWithGoogle launches the sign-in intent, and finishLoginWithGoogle turns the returned task
 * into a SocialBridge result with user id, ID token and email.
 */
package com.zalvadex.Goalify.social;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleBridge {
  private static GoogleSignInOptions g_signinoptions;
  /**
   * Weakly held, so the client may be collected; init builds a new one whenever the reference is
   * empty.
   */
  private static WeakReference<GoogleSignInClient> g_signinclient;

  /**
   * Returns early without setting anything when no activity exists, so the callers' null checks
   * then skip their work.
   */
  static void init() {
    if (g_signinclient != null && g_signinclient.get() != null) {
      return;
    }

    MainActivity activity = MainActivity.getActivity();
    if (activity == null) {
      return;
    }

    if (g_signinoptions == null) {
      g_signinoptions =
          new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
              .requestEmail()
              .requestId()
              .requestIdToken(H.getMetaData("google_clientid"))
              .build();
    }
    if (g_signinclient == null || g_signinclient.get() == null) {
      g_signinclient = new WeakReference<>(GoogleSignIn.getClient(activity, g_signinoptions));
    }
  }

  static void loginWithGoogle() {
    init();

    // If no client could be created, no intent is launched and no result is reported.
    if (g_signinclient != null && g_signinclient.get() != null) {
      Intent si = g_signinclient.get().getSignInIntent();
      MainActivity activity = MainActivity.getActivity();
      if (activity != null) {
        // The result comes back to the activity under C.GOOGLE_SIGNIN_REQUEST.
        activity.startIntentForResult(si, C.GOOGLE_SIGNIN_REQUEST);
      }
    }
  }

  /**
   * cancel only matters when the task failed, choosing CANCEL over ERROR; a null account gives
   * ERROR.
   */
  static void finishLoginWithGoogle(Task<GoogleSignInAccount> data, boolean cancel) {
    // Exceptions outside the JSON block are swallowed and no result is reported.
    try {
      if (data.isSuccessful()) {
        JSONObject jsres = new JSONObject();

        try {
          GoogleSignInAccount account = data.getResult();
          if (account != null) {
            jsres.put("userId", account.getId());
            // The ID token, not an OAuth access token, is sent under "accessToken".
            jsres.put("accessToken", account.getIdToken());
            jsres.put("email", account.getEmail());
            SocialBridge.callOAuthResult(SocialBridge.EResult.SUCCESS, jsres);
          } else {
            SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
          }
        } catch (JSONException e) {
          SocialBridge.callOAuthResult(SocialBridge.EResult.ERROR, null);
        }
      } else {
        SocialBridge.callOAuthResult(cancel ? SocialBridge.EResult.CANCEL : SocialBridge.EResult.ERROR, null);
      }
    } catch (Exception ignored) {
    }
  }

  static void logout() {
    init();

    if (g_signinclient != null && g_signinclient.get() != null) {
      try {
        // The completion listener ignores the outcome, so sign-out failures are not reported.
        g_signinclient.get().signOut().addOnCompleteListener(task -> {});
      } catch (Exception ignored) {
      }
    }
  }

  static void revoke() {
    init();

    if (g_signinclient != null && g_signinclient.get() != null) {
      try {
        // Unlike signOut, revokeAccess also removes the access the account granted to the app.
        g_signinclient.get().revokeAccess().addOnCompleteListener(task -> {});
      } catch (Exception ignored) {
      }
    }
  }
}
