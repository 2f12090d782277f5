/*
 * Gates the app behind a lockscreen view and the system biometric prompt. init uses the stored
 * setting to decide whether the lock shows and, if it does, asks at once. authenticate keeps at
 * most one prompt alive through the shared cancellation signal, and it sends the user to
 * enrollment when nothing is enrolled. FinalizeEnrollment retries after enrollment succeeds. A
 * successful check hides the lock and reports the activity as resumed. SetDeviceSecured toggles
 * FLAG_SECURE on the window separately from the lock.
 */
package com.zalvadex.Goalify.system;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.bridges.StorageBridge;
import com.zalvadex.Goalify.helpers.C;

import static android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

/**
 * The app lock: while the page's core settings enable it (StorageBridge.shouldDeviceSecured), the
 * app starts behind the lockscreen view, which only a successful biometric or device credential
 * check lifts, and the window is secured while it has no focus.
 */
public class BiometricManager {
    /**
     * A strong biometric or the device PIN, pattern or password can satisfy the prompt. The same
     * set goes to canAuthenticate, to the enrollment request and to the prompt.
     */
    private static final int AUTHENTICATORS = BIOMETRIC_STRONG | DEVICE_CREDENTIAL;
    /**
     * Non-null while a prompt is running; authenticate refuses to start another prompt while it is
     * set. Success, error and CancelAuthentication clear it.
     */
    private static CancellationSignal cancellationSignal_ = null;

    public static void init(final MainActivity activity) {
        final View lockscreen = activity.findViewById(R.id.lockscreen);
        final boolean secured = StorageBridge.shouldDeviceSecured();
        lockscreen.setVisibility(secured ? View.VISIBLE : View.GONE);
        // A tap on the lock asks again, e.g. after a cancelled prompt
        lockscreen.setOnClickListener(v -> authenticate());
        if (secured) authenticate();
    }

    public static void SetDeviceSecured(final boolean secured) {
        final MainActivity activity = MainActivity.getActivity();
        if (activity == null) return;
        if (secured) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static void CancelAuthentication() {
        if (cancellationSignal_ != null) cancellationSignal_.cancel();
        // Cleared here as well, so authenticate can start a new prompt without waiting for the
        // prompt's error callback.
        cancellationSignal_ = null;
    }

    public static void FinalizeEnrollment(final int resultCode) {
        if (resultCode == Activity.RESULT_OK) authenticate();
    }

    private static void authenticate() {
        final MainActivity activity = MainActivity.getActivity();
        if (activity == null || cancellationSignal_ != null) return;

        final android.hardware.biometrics.BiometricManager bm = activity.getSystemService(android.hardware.biometrics.BiometricManager.class);
        final int status = bm.canAuthenticate(AUTHENTICATORS);
        // With nothing enrolled, the system enrollment screen opens instead of a prompt;
        // FinalizeEnrollment asks again only when that screen reports RESULT_OK.
        if (status == android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            activity.startIntentForResult(new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                    .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, AUTHENTICATORS), C.BIOMETRICS_ENROLL_REQUEST);
            return;
        }
        // Any other status, such as missing hardware, leaves the lockscreen visible with no
        // prompt; a tap on the lock tries again.
        if (status != android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS) return;

        cancellationSignal_ = new CancellationSignal();
        new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build()
                .authenticate(cancellationSignal_, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                        cancellationSignal_ = null;
                        activity.findViewById(R.id.lockscreen).setVisibility(View.GONE);
                        MainActivity.activityResumed();
                    }

                    @Override
                    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                        cancellationSignal_ = null;
                    }
                });
    }
}
