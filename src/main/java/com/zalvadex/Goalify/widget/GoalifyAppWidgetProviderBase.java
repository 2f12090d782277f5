/*
 * Shared base for the large and small home-screen widget providers. It fetches today's goals from
 * "/home/today" through RestBridge, sorts them and caches them with a timestamp in the private
 * file "widget_data", then broadcasts an update to each provider type that has placed widgets so
 * its updateWidget redraws from that file. Fetches are throttled by the static lastRequest_ time
 * (30 s by default, 3 min from onUpdate), and the todayrequest flag is set before the GET and
 * cleared in the callback's always handler, so another call skips the GET while it is set.
 * onReceive routes the widgets' click actions, and SmartAverage reduces the cached goals to a
 * today percentage plus active and inactive counts.
 */
package com.zalvadex.Goalify.widget;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.GCallback;
import com.zalvadex.Goalify.helpers.H;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoalifyAppWidgetProviderBase extends AppWidgetProvider {
    /**
     * Epoch ms of the last fetch attempt, shared by every provider in the process; it starts at 0
     * so the first check in shouldUpdate always passes the interval test.
     */
    private static long lastRequest_ = 0;
    /**
     * True while a /home/today GET started by initUpdateWithGetData has not yet reached its
     * callback's always handler.
     */
    private static final AtomicBoolean todayrequest = new AtomicBoolean(false);

    /**
     * Sends an explicit broadcast to each provider class that has placed widgets, carrying that
     * provider's ids under C.WIDGET_IDS_KEY. onReceive checks the custom actions first and then,
     * when that extra is present, calls updateWidget with those ids directly instead of onUpdate,
     * so redrawing after a fetch does not start another throttled fetch.
     */
    public static void updateGoalifyWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (hasLargeWidget(context)) {
            int[] ids = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, GoalifyAppWidgetProviderLarge.class));
            Intent intent = new Intent(context, GoalifyAppWidgetProviderLarge.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(C.WIDGET_IDS_KEY, ids);
            context.sendBroadcast(intent);
        }
        if (hasSmallWidget(context)) {
            int[] ids = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, GoalifyAppWidgetProviderSmall.class));
            Intent intent = new Intent(context, GoalifyAppWidgetProviderSmall.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(C.WIDGET_IDS_KEY, ids);
            context.sendBroadcast(intent);
        }
    }

    public static boolean hasLargeWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, GoalifyAppWidgetProviderLarge.class));
        return ids.length > 0;
    }

    /**
     * Linear search of the large provider's placed ids; updateWidget uses it to skip ids that are
     * not large widgets.
     */
    public static boolean isLargeWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, GoalifyAppWidgetProviderLarge.class));
        for (int i : ids) {
            if (i == appWidgetId)
                return true;
        }
        return false;
    }

    public static boolean hasSmallWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, GoalifyAppWidgetProviderSmall.class));
        return ids.length > 0;
    }

    /**
     * Same search as isLargeWidget, run against the small provider's placed ids.
     */
    public static boolean isSmallWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, GoalifyAppWidgetProviderSmall.class));
        for (int i : ids) {
            if (i == appWidgetId)
                return true;
        }
        return false;
    }

    /**
     * shouldUpdate returns false when this is false, so no fetch happens while no widget is
     * placed.
     */
    public static boolean hasWidget(Context context) {
        return hasLargeWidget(context) || hasSmallWidget(context);
    }

    /**
     * Converts the minimum width in dp to a cell count with integer division: 250 dp gives 280 /
     * 70 = 4, 180 dp gives 3, 110 dp gives 2. A missing option reads as 0 and gives 30 / 70 = 0.
     */
    public static int getWidgetWidth(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        return (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) + 30) / 70;
    }

    /**
     * Same cell rounding as getWidgetWidth, applied to the minimum height.
     */
    public static int getWidgetHeight(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        return (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) + 30) / 70;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        // Custom actions are compared one by one; an intent with no action, or with none of the
        // custom actions and no WIDGET_IDS_KEY extra, falls through to the standard
        // AppWidgetProvider handling.
        if (intent.getAction() == null)
            super.onReceive(context, intent);
        else if (intent.getAction().equals(C.ACTIVATE_GOAL_ACTION)) {
            // NEW_TASK is required because a receiver context is not an activity; CLEAR_TOP with
            // SINGLE_TOP brings an existing MainActivity to the front with the "activategoals"
            // extra.
            context.startActivity(new Intent(context, MainActivity.class)
                    .addCategory("widget_clicked" + Math.random())
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("activategoals", "activategoals"));
        } else if (intent.getAction().equals(C.OPEN_GOAL_ACTION)) {
            String goalid = intent.getStringExtra(C.EXTRA_ITEM);
            // A missing or empty goal id is ignored and nothing opens.
            if (goalid != null && goalid.length() > 0) {
                context.startActivity(new Intent(context, MainActivity.class)
                        .addCategory("widget_clicked" + goalid)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("showgoalid", goalid));
            }
        } else if (intent.getAction().equals(C.OPEN_URL_ACTION)) {
            String url = intent.getStringExtra(C.EXTRA_ITEM);
            // A null url is ignored; any other string is parsed and handed to ACTION_VIEW in a new
            // task.
            if (url != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            }
        } else if (intent.getAction().equals(C.TOGGLE_COLORS_ACTION)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // The default INVALID_APPWIDGET_ID is 0, so this skips intents that carry no widget
            // id.
            if (appWidgetId > 0) {
                GoalifyAppWidgetProviderLarge.toggleColor(context, appWidgetId);
                // Always flips the large provider's light setting, then goes through onUpdate,
                // which either starts a fetch (when more than 3 minutes have passed) or redraws
                // just this widget from the cache.
                onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
            }
        } else if (intent.getAction().equals(C.REFRESH_WIDGET_ACTION)) {
            // Forced refresh skips the interval check but still needs a placed widget and network;
            // the widget id in the intent is not used.
            initUpdateWithGetData(context, true);
        } else if (intent.hasExtra(C.WIDGET_IDS_KEY) && intent.getExtras() != null) {
            int[] appWidgetIds = intent.getExtras().getIntArray
                    (C.WIDGET_IDS_KEY);
            updateWidget(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else
			super.onReceive(context, intent);
	}

    @Override
    public void onEnabled(Context context) {
        // Forced fetch when the first widget of this provider is placed.
        initUpdateWithGetData(context, true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 60 * 3 = 180 s interval. When a fetch starts, the redraw happens later through
        // updateGoalifyWidgets after the save; otherwise the given ids are redrawn from the cached
        // file at once.
        if (shouldUpdate(context, 60 * 3, false))
            initUpdateWithGetData(context, false);
        else
            updateWidget(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Draws the given ids from getWidgetData; implementations skip ids that belong to the other
     * provider.
     */
    protected abstract void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                         int[] appWidgetIds);

    /**
     * Writes {"data": sorted goals, "timestamp": now in ms} to "widget_data", replacing the
     * previous file. A null or empty array writes an empty list, which the callers use to blank
     * the widgets. Elements that are not JSON objects are dropped; returns false only when writing
     * or building the JSON fails.
     */
    private static boolean saveWidgetData(Context context, JSONArray todaysdata) {
        JSONArray savedata = new JSONArray();

        if (todaysdata != null && todaysdata.length() > 0) {

            List<JSONObject> jsonValues = new ArrayList<>();
            for (int i = 0; i < todaysdata.length(); i++) {
                try {
                    jsonValues.add(todaysdata.getJSONObject(i));
                } catch (Exception ex) {
                    // nothing
                }
            }

            // sort data
            //
            Collections.sort(jsonValues, (a, b) -> {
                // all fields are read first; if one is missing the pair counts as equal
                //
                int excfirst;
                int excdue;
                int excprogress;
                int excname;
                // Sort order: activated goals first, then duedate, then absolute achievement
                // ascending, then name. Example: a activated and b not gives (0) - (1) = -1, so a
                // sorts first.
                try {
                    boolean acta = a.getBoolean("activated");
                    boolean actb = b.getBoolean("activated");
                    excfirst = (acta ? 0 : 1) - (actb ? 0 : 1);

                    // refdate
                    //
                    String duea = (a.getString("duedate"));
                    String dueb = (b.getString("duedate"));
                    // Due dates are compared as strings, so the order is the lexical order of the
                    // stored text.
                    excdue = duea.compareTo(dueb);

                    // progress
                    //
                    double adiff = Math.abs(a.getDouble("achievement"));
                    double bdiff = Math.abs(b.getDouble("achievement"));
                    // signum keeps small differences: 40.5 vs 40.2 gives 1, where casting the 0.3
                    // difference to int would give 0.
                    excprogress = (int) Math.signum(adiff - bdiff);

                    // name
                    //
                    String namea = a.getString("name");
                    String nameb = b.getString("name");
                    excname = namea.compareTo(nameb);

                } catch (Exception ex) {
                    // If either goal lacks one of the four fields, the pair counts as equal.
                    return 0;
                }

                if (excfirst != 0)
                    return excfirst;
                if (excdue != 0)
                    return excdue;
                if (excprogress != 0)
                    return excprogress;
                return excname;
            });

            for (int i = 0; i < jsonValues.size(); i++) {
                savedata.put(jsonValues.get(i));
            }
        }

        // MODE_PRIVATE without append truncates the file, so each save replaces the whole cache.
        try {
            // write to a file
            FileOutputStream fos = context.openFileOutput("widget_data", Context.MODE_PRIVATE);
            fos.write(new JSONObject()
                    .put("data", savedata)
                    .put("timestamp", new Date().getTime())
                    .toString()
                    .getBytes());
            fos.close();
        } catch (IOException | JSONException ex) {
            return false;
        }
        return true;
    }

    // **************************************************
    // inner classes
    //
    // try to calculate a more intelligent average
    //
    static class SmartAverage {
        /**
         * Number of goals and the sum of their clamped values that make up today's average.
         */
        private int todaycount = 0;
        private double todayvalue = 0;
        /**
         * Counts of activated and non-activated goals among the goals that are not overdue.
         */
        private int activecount = 0;
        private int inactivecount = 0;
        private final String avgstyle;

        SmartAverage(String style) {
            // Lowercased so "Combined" or "SPLIT" match the switch below.
            avgstyle = style.toLowerCase();
        }

        /**
         * Goals with a negative day offset are dropped entirely and are not counted as active or
         * inactive. Activated goals always raise activecount; under "combined" or "split" every
         * one also joins the average, under any other style only those due today (offset 0) do.
         */
        void addValue(double value, int daysDue, boolean activated) {
            if (daysDue < 0)
                return;
            if (activated) {
                activecount++;
                switch (avgstyle) {
                    case "combined":
                    case "split":
                        // future values are included
                        //
                        todaycount++;
                        // Clamped to 0..100 before summing: 130 adds 100, -5 adds 0.
                        todayvalue += Math.max(0, Math.min(100, value));
                        break;
                    default:
                        // only goals due today count
                        //
                        if (daysDue == 0) {
                            todaycount++;
                            todayvalue += Math.max(0, Math.min(100, value));
                        }
                }
            } else {
                inactivecount++;
            }
        }

        int today() {
            // Rounded mean of the counted values, or 0 when none were counted. Example: 100 and 55
            // give 155 / 2 = 77.5, rounded to 78.
            return todaycount == 0 ? 0 : (int) Math.round(todayvalue / todaycount);
        }

        int active() {
            // Under the default style this also counts activated goals due later, which are left
            // out of today().
            return activecount;
        }

        int inactive() {
            return inactivecount;
        }
    }

    // **************************************************
    //
    //

    protected static JSONObject getWidgetData(Context context) {
        // Returns the parsed cache, or null when the file does not exist yet
        // (FileNotFoundException is an IOException) or cannot be read or parsed.
        try {
            FileInputStream fis = context.openFileInput("widget_data");
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                builder.write(buffer, 0, n);
            }
            fis.close();

            return new JSONObject(builder.toString("UTF-8"));
        } catch (NullPointerException | IOException | JSONException ex) {
            // nothing
        }
        return null;
    }

	// **************************************************
	// private
	// 	
    private static boolean shouldUpdate(Context c, int updateinterval, boolean force) {
        // No placed widget or no network blocks every fetch, even a forced one.
        if (!hasWidget(c) || !H.isNetworkAvailable())
            return false;
        if (force)
            return true;
        long tstamp = new Date().getTime();
        // Example with interval 30: the fetch is allowed only when more than 30000 ms have passed
        // since lastRequest_.
        return tstamp - (1000L * updateinterval) > lastRequest_;
    }

    public static void initUpdateWithGetData(final Context c, boolean force) {
        // default limit dashboard loading
        //
        if (!shouldUpdate(c, 30, force))
            return;

        // Set before the request, so the interval counts from this attempt whether the request
        // succeeds, fails or the logged-out path is taken.
        lastRequest_ = new Date().getTime();

        final GCallback callbacktoday = new GCallback(C.ERunnerThread.samethread) {
            @Override
            public void always(Object... params) {
                todayrequest.set(false);
            }

            @Override
            public void error(Object... params) {
                // On HTTP 401 the cache is emptied and the widgets redrawn blank; other errors
                // leave the old cache in place.
                if (params[0].equals(HttpURLConnection.HTTP_UNAUTHORIZED) &&
                        saveWidgetData(c, null)) {
                    updateGoalifyWidgets(c);
                }
            }

            @Override
            public void cancel(Object... params) {
                // nothing
            }

            @Override
            public void success(Object... params) {
                try {
                    // The response must be a JSON object with a "goals" array; malformed text
                    // leaves the cache unchanged.
                    JSONArray today = new JSONObject((String) params[0]).getJSONArray("goals");
                    if (saveWidgetData(c, today))
                        updateGoalifyWidgets(c);

                } catch (JSONException ex) {
                    // nothing
                }
            }
        };

        try {
            String password = H.GetStringSetting(c, "password", "");
            String accesstoken = H.GetStringSetting(c, "apiTokenKey", "");
            // A fetch needs either a stored password or an API token; with neither, the cache is
            // emptied and the widgets are redrawn blank.
            if (!accesstoken.isEmpty() || !password.isEmpty()) {
                // Only the caller that flips the flag from false to true sends the GET; the others
                // return without fetching.
                if (todayrequest.compareAndSet(false, true)) {
                    RestBridge.executeGET("/home/today", callbacktoday, true);
                }
            } else {
                if (saveWidgetData(c, null))
                    updateGoalifyWidgets(c);
            }
        } catch (Exception ex) {
            // nothing
        }
    }

    /**
     * "all" or an empty id cancels every notification; otherwise the id is parsed as an int and
     * only a positive value is cancelled. A non-numeric or null id throws inside the try, and the
     * widget update that follows is then skipped.
     */
    public static void clearNotifications(Context c, String id) {
        NotificationManager mNotificationManager = (NotificationManager) c.
                getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            if (mNotificationManager != null) {
                if (id.equalsIgnoreCase("all") || id.equalsIgnoreCase("")) {
                    mNotificationManager.cancelAll();
                } else {
                    int id_int = Integer.parseInt(id);
                    if(id_int > 0)
                        mNotificationManager.cancel(id_int);
                }
            }
            updateGoalifyWidgets(c);
        } catch (Exception ex) {
            // nothing
        }
    }
}
