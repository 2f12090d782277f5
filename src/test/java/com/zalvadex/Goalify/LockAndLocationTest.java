/*
 * Drives the running app through the harness to check the biometric lock and the location attached
 * to camera photos. When focus is lost the lock marks the window secure, and a newly created
 * activity opens behind the lock screen until a biometric prompt succeeds. The lock is switched on
 * by writing the settings JSON through the page's storage call, so that write must come before any
 * focus change or new activity. The camera test plays the camera app's part by writing a JPEG to
 * the capture intent's output URI and returning OK.
 */
package com.zalvadex.Goalify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;

/** The biometric app lock and the location of camera photos. */
@RunWith(RobolectricTestRunner.class)
public class LockAndLocationTest {
    /**
     * Settings entry list in the form the storage call keeps under the core settings key; the
     * enabled flag set to true is what switches the lock on.
     */
    private static final String LOCK_ON = "[{\"k\":\"biom-lock-params\",\"v\":{\"enabled\":true}}]";

    /**
     * Reads FLAG_SECURE from the window's current layout params, so the result reflects whatever
     * the activity set last, not what the layout declared.
     */
    private static boolean secured(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** The window gains or loses focus, as the window manager tells the view tree. */
    private static void focus(Activity a, boolean hasFocus) {
        try {
            // The method is reached by reflection with setAccessible because it cannot be called
            // directly; invoking it on the root layout's observer runs every focus listener
            // registered there. If the method is missing on the SDK in use, the test fails with
            // IllegalStateException instead of passing silently.
            java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnWindowFocusChange", boolean.class);
            dispatch.setAccessible(true);
            dispatch.invoke(a.findViewById(R.id.RelativeLayout1).getViewTreeObserver(), hasFocus);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the shadow BiometricManager report that authentication is possible, so the app's
     * availability check sees usable biometrics.
     */
    private static void biometricsEnrolled(Activity a) {
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /**
     * Order matters here: the setting is stored first, then focus loss must set FLAG_SECURE and
     * focus regain must clear it, and only after that is a second MainActivity started, which must
     * show the lock screen.
     */
    @Test
    public void withTheLockOnAStartIsLockedUntilAuthenticatedAndTheWindowIsSecuredWhenLeft() {
        AppHarness app = AppHarness.start().pageReady();
        biometricsEnrolled(app.activity);
        app.call("storageSetItemWithValue('app/settings/core', '" + LOCK_ON + "')");

        focus(app.activity, false);
        assertTrue(secured(app.activity));
        focus(app.activity, true);
        assertFalse(secured(app.activity));

        // A fresh activity built after the setting is stored reads it at startup. The harness
        // activity was started before the lock was on, so it is not the one checked for the lock
        // screen.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity locked = next.get();
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lockscreen).getVisibility());
        app.run(100);
        // isActivityVisible is static and shared by every MainActivity instance; while the prompt
        // is pending it must stay false.
        assertFalse(MainActivity.isActivityVisible());

        // Completes the pending BiometricPrompt session; the 100 ms run gives the success callback
        // time to hide the lock screen before the checks.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.run(100);
        assertEquals(View.GONE, locked.findViewById(R.id.lockscreen).getVisibility());
        assertTrue(MainActivity.isActivityVisible());
    }

    @Test
    public void withTheLockOffNeitherLockNorSecureWindow() {
        AppHarness app = AppHarness.start().pageReady();
        biometricsEnrolled(app.activity);
        // Without the stored setting the same focus loss leaves the flag clear, no lock screen
        // shows, and no prompt is ever created.
        focus(app.activity, false);
        assertFalse(secured(app.activity));
        assertEquals(View.GONE, app.activity.findViewById(R.id.lockscreen).getVisibility());
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void aCameraPhotoWithoutGpsGetsTheCachedLocation() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        // the device: a camera, a GPS fix, and the user grants both permissions
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Camera index 0 gives the app a camera to find, and both permissions are granted
        // beforehand so no runtime permission request intervenes.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        // A current timestamp keeps the fix fresh; simulateLocation records it as the manager's
        // last known GPS location.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        // The first argument, true, sends the request to the camera rather than the picker, as the
        // IMAGE_CAPTURE check below confirms.
        app.call("getImage(true, 64, 0.8, \"none\", true, \"onImage\", \"onCancel\")");
        app.run(200);

        // the camera app writes its photo to the given output and returns OK
        Intent capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app supplies its own output URI in EXTRA_OUTPUT; the 120x80 JPEG written there
        // carries no EXIF location, so any location in the result must come from the fix.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = app.activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);

        // awaitScript returns the recorded script that starts with onImage(. substring(8, length -
        // 2) drops that 8-character prefix and the last two characters, leaving the JSON argument.
        String success = app.awaitScript("onImage(");
        // On failure the message lists every recorded script, showing what the page got instead.
        assertNotNull(app.scripts().toString(), success);
        JSONObject result = new JSONObject(success.substring(8, success.length() - 2));
        JSONArray location = result.getJSONObject("metadata").getJSONArray("Location");
        // Index 0 must be the latitude and index 1 the longitude of the simulated fix, each within
        // 1e-6 degrees.
        assertEquals(47.5, location.getDouble(0), 1e-6);
        assertEquals(8.25, location.getDouble(1), 1e-6);
        // More than 100 characters shows the image data was actually encoded into the result.
        assertTrue(result.getString("image").length() > 100);
    }
}
