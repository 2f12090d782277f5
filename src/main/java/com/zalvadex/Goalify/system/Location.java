/*
 * Caches the device's latest latitude and longitude in a static two-element array.
 * cacheCurrentLocation checks or requests location permission. Once permission is there,
 * requestFix seeds the cache from each enabled provider's last known fix and asks each provider
 * for one fresh update, which store writes over the cache when it arrives. getCachedLocation
 * returns null until some fix has been stored.
 */
package com.zalvadex.Goalify.system;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.GCallback;

import java.util.HashMap;

/**
 * Keeps the last known position, so a camera shot without GPS tags can still be placed.
 */
public class Location {
    private static double[] cachedLocation_ = null;

    /**
     * Asks for the location permission, then takes the last known fix and asks for a fresh one.
     */
    public static void cacheCurrentLocation() {
        final Context context = GoalifyApplication.getAppContext();
        if (context == null) return;

        final GCallback callback = new GCallback() {
            @Override
            public void success(Object... params) {
                requestFix(context);
            }

            @Override
            public void error(Object... params) { }

            @Override
            public void cancel(Object... params) { }
        };

        final HashMap<String, String> perms = new HashMap<>();
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.reason_location));
        perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, context.getString(R.string.reason_location));
        // If permission is already held, or requestPermission returns true, the fix is requested
        // at once; otherwise only the callback handed to requestPermission can start it.
        if (PermissionManager.isLocationGranted(context) > 0 || PermissionManager.requestPermission(perms, callback)) {
            callback.success();
        }
    }

    public static double[] getCachedLocation() {
        return cachedLocation_;
    }

    @SuppressLint("MissingPermission")
    private static void requestFix(final Context context) {
        // Errors, such as a SecurityException when permission is missing, are swallowed, and the
        // cache keeps its previous value.
        try {
            final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return;
            // Every enabled provider is queried, so whichever fix is stored last wins.
            for (final String provider : lm.getProviders(true)) {
                store(lm.getLastKnownLocation(provider));
                lm.requestSingleUpdate(provider, Location::store, Looper.getMainLooper());
            }
        } catch (Exception ignored) { }
    }

    /**
     * Called with each last-known fix and later from the single update on the main looper.
     * getLastKnownLocation gives null when a provider has no fix, and a null location leaves the
     * cache unchanged.
     */
    private static void store(final android.location.Location location) {
        if (location != null) cachedLocation_ = new double[]{location.getLatitude(), location.getLongitude()};
    }
}
