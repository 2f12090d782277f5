/*
 * Draws the large widget from the cached goal data: today's average progress, a last-update line,
 * a goal list backed by GoalifyAppWidgetListviewService, and click targets for opening the app,
 * toggling colors and forcing a refresh. The color choice for each widget is kept as a ";"-joined
 * set of widget ids under "light_widgets" in the default shared preferences; toggleColor flips it
 * and isLight picks the light or dark layout from it. The click intents are broadcasts to this
 * provider and are handled by the inherited onReceive.
 */
package com.zalvadex.Goalify.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalifyAppWidgetProviderLarge extends GoalifyAppWidgetProviderBase {
    /**
     * Flips this widget's membership in the stored id set. Example: stored "12;" and widget 7
     * gives the set {"12", "7"}, written back as both ids each followed by ";", in HashSet order.
     */
    public static void toggleColor(Context context, int widgetid){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            Set<String> lightwidgets = new HashSet<>();
            if (prefs.contains("light_widgets")) {
                lightwidgets = new HashSet<>(Arrays.asList(prefs.getString("light_widgets", "").split(";")));
            }
            if (lightwidgets.contains(""+widgetid)) {
                lightwidgets.remove(""+widgetid);
            } else {
                lightwidgets.add(""+widgetid);
            }
            StringBuilder newval = new StringBuilder();
            for (String s : lightwidgets) {
                newval.append(s).append(";");
            }

            // commit writes synchronously; a failed write is not reported.
            prefs.edit().putString("light_widgets", newval.toString()).commit();
        } catch (Exception ex) {
            // nothing
        }
    }

    /**
     * False when the key was never written or reading it fails.
     */
    public static boolean isLight(Context context, int widgetid){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            if (prefs.contains("light_widgets")) {
                Set<String> lightwidgets = new HashSet<>(Arrays.asList(prefs.getString("light_widgets","").split(";")));
                return lightwidgets.contains("" + widgetid);
            }
        } catch (Exception ex){
            // nothing
        }
        return false;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Redraws after a resize so font sizes and label visibility follow the new width.
        updateWidget(context, appWidgetManager, new int[] { appWidgetId });
    }

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        JSONObject widgetdata = getWidgetData(context);
        // With no cache yet the widget keeps whatever it showed before.
        if (widgetdata == null || !widgetdata.has("data"))
            return;
        String style = H.GetStringSetting(context, "dashboard-avg-style", "default");

        JSONArray data;
        Date lastupdate;
        try {
            data = widgetdata.getJSONArray("data");
            lastupdate = new Date(widgetdata.getLong("timestamp"));

        } catch (JSONException ex) {
            return;
        }

        int todayprogress = 0;

        SmartAverage average = new SmartAverage(style);

        for(int i=0; i<data.length(); i++){
            try {
                JSONObject obj = data.getJSONObject(i);
                // Negative achievements become 0 here; SmartAverage also caps values at 100.
                double progress_day = Math.max(0, obj.getDouble("achievement"));
                Date duedate = H.getDateFromString(obj.getString("duedate"));
                int daysDue = H.getDayOffset(duedate, new Date());
                // A goal missing any field is skipped and does not count in the average or the
                // active counts.
                average.addValue(progress_day, daysDue, obj.getBoolean("activated"));

            } catch (JSONException ex) {
                // nothing
            }
        }
        todayprogress = average.today();

        int daysSinceUpdate = H.getDayOffset(lastupdate, new Date());

        Resources res = context.getResources();

        for (int appWidgetId : appWidgetIds) {
            if (!isLargeWidget(context, appWidgetId))
                continue;

            Intent svcIntent = new Intent(context, GoalifyAppWidgetListviewService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras do not take part in Intent equality, so the intent's own URI is set as its
            // data to make the adapter intent differ for each widget id.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    isLight(context, appWidgetId)? R.layout.goalify_appwidget_large_light : R.layout.goalify_appwidget_large);

            // width of the appwidget, in 70*70 "pixel size" cells
            int appwidgetsize = getWidgetWidth(context, appWidgetId);

            // With no activated goals left after overdue ones are dropped, the whole indicator
            // block is hidden.
            if (average.active() == 0) {
                remoteViews.setViewVisibility(R.id.widget_large_dashboard_indicators, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_large_dashboard_indicators, View.VISIBLE);
                remoteViews.setTextViewText(R.id.widget_large_todays_progress, "" + todayprogress);
            }

            // convert dimens into pixels
            remoteViews.setTextViewTextSize(R.id.widget_large_todays_progress, TypedValue.COMPLEX_UNIT_PX,
                        res.getDimension(appwidgetsize < 3 ? R.dimen.widget_font_very_large : R.dimen.widget_font_huge));

            // Width under 3 cells uses the very large number and small label fonts; 3 cells or
            // more uses the huge number and large label fonts. Example: width 4 gives huge and
            // large with the label shown, width 3 gives the same sizes with the label hidden,
            // since it shows only above 3 cells.
            remoteViews.setTextViewTextSize(R.id.widget_large_todays_progress_label, TypedValue.COMPLEX_UNIT_PX,
                    appwidgetsize >= 3 ? res.getDimension(R.dimen.widget_font_large) : res.getDimension(R.dimen.widget_font_small));

            remoteViews.setTextViewTextSize(R.id.widget_large_todays_progress_percent, TypedValue.COMPLEX_UNIT_PX,
                    appwidgetsize >= 3 ? res.getDimension(R.dimen.widget_font_large) : res.getDimension(R.dimen.widget_font_small));
            remoteViews.setViewVisibility(R.id.widget_large_todays_progress_label, appwidgetsize > 3 ? View.VISIBLE : View.GONE);

            remoteViews.setTextViewText(R.id.widget_large_dashboard_lastupdate,
                    context.getText(R.string.lastupdate) + " "
                            + DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastupdate));

            // The last-update line is visible only when the day offset from the cache timestamp to
            // now is negative; otherwise it stays hidden.
            if (daysSinceUpdate < 0){
                remoteViews.setViewVisibility(R.id.widget_large_dashboard_lastupdate, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_large_dashboard_lastupdate, View.GONE);
            }

            // setup listview
            remoteViews.setRemoteAdapter(R.id.widget_large_listview, svcIntent);
            // The text view replaces the list when the adapter has no rows.
            remoteViews.setEmptyView(R.id.widget_large_listview, R.id.widget_large_textview);


            // supply an intent template for the onclick actions in the ListView
            Intent viewIntent = new Intent(context, GoalifyAppWidgetProviderLarge.class);
            viewIntent.setAction(C.OPEN_GOAL_ACTION);
            viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            viewIntent.setData(Uri.parse(viewIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE lets each row's fill-in intent add its own extras to this template;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code
            // and data.
            PendingIntent openPendingIntentTemplate = PendingIntent.getBroadcast(context, C.WIDGET_INTENT_OPEN_GOAL,
                    viewIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            remoteViews.setPendingIntentTemplate(R.id.widget_large_listview, openPendingIntentTemplate);

            // open mainactivity when clicked
            Intent dailygoalIntent = new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("widget", true);
            // The same intent and request code are used for every widget, so FLAG_UPDATE_CURRENT
            // keeps one shared pending intent.
            PendingIntent dailygoalsPendingIntent = PendingIntent.getActivity(
                    context.getApplicationContext(), C.WIDGET_INTENT_OPEN_APP,
                    dailygoalIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.widget_large_rlayout, dailygoalsPendingIntent);

            // toggle colors
            Intent colorIntent = new Intent(context, GoalifyAppWidgetProviderLarge.class);
            colorIntent.setAction(C.TOGGLE_COLORS_ACTION);
            colorIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data makes each widget's intent distinct, so one widget's update does not cancel
            // another's buttons.
            colorIntent.setData(Uri.parse(colorIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent colorPendingIntent =
                    PendingIntent.getBroadcast(context, C.WIDGET_INTENT_TOGGLE_COLOR,
                            colorIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_togglecolor, colorPendingIntent);

            // force refresh
            Intent refreshIntent = new Intent(context, GoalifyAppWidgetProviderLarge.class);
            refreshIntent.setAction(C.REFRESH_WIDGET_ACTION);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The widget id travels in the intent, but the refresh handler in onReceive refreshes
            // all widgets.
            PendingIntent refreshPendingIntent =
                    PendingIntent.getBroadcast(context, C.WIDGET_INTENT_REFRESH,
                            refreshIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_forcerefresh, refreshPendingIntent);

            // A full update replaces the previous views; the list is then told its data changed so
            // the factory reloads its rows from the new cache.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // update widget
            //
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_large_listview);
        }
    }
}
