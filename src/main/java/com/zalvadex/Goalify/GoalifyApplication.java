/*
 * Keeps a static reference to the running application so static helpers can reach a context,
 * measures device memory once at creation, and loads the helper environment from the bundled
 * assets. The static queries return false or null before onCreate has run, because each one checks
 * the context first.
 */
package com.zalvadex.Goalify;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.zalvadex.Goalify.helpers.H;

/**
 * The application: holds the app context and the device facts the bridges read.
 */
public class GoalifyApplication extends Application {
    private static GoalifyApplication instance_ = null;

    /**
     * Total memory in MB, read once at start.
     */
    public static long MEMORY_SIZE = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance_ = this;

        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(memoryInfo);
        // totalMem is in bytes, so dividing by 1024 * 1024 gives whole megabytes; for example,
        // 4294967296 bytes becomes 4096. Without an ActivityManager, memoryInfo keeps its default
        // and the size stays 0.
        MEMORY_SIZE = memoryInfo.totalMem / (1024 * 1024);

        H.InitEnvironment(getAssets());
    }

    public static Context getAppContext() {
        return (instance_ == null) ? null : instance_.getApplicationContext();
    }

    public static boolean isTablet() {
        final Context context = getAppContext();
        if (context == null) return false;
        final int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screen layouts count as tablets; small and normal layouts do not.
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isDebuggable() {
        final Context context = getAppContext();
        return (context != null) && ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static String getDeviceInfo() {
        return H.getDeviceModel();
    }
}
