/*
 * Draws the small widget as a progress bar set to SmartAverage's today percentage over the cached
 * goals, with a click on the icon that opens MainActivity.
 */
package com.zalvadex.Goalify.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalifyAppWidgetProviderSmall extends GoalifyAppWidgetProviderBase {

    /**
     * On resize only the click handler is set again; the partial update keeps the progress bar
     * that updateWidget drew.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {

        // open mainactivity when clicked
        Intent dailygoalIntent = new Intent(context, MainActivity.class);
        // Request code 0 with no flags or extras, unlike the intent in updateWidget, so after a
        // resize a click opens MainActivity without the "widget" extra.
        PendingIntent dailygoalsPendingIntent = PendingIntent.getActivity(
                context, 0, dailygoalIntent, PendingIntent.FLAG_IMMUTABLE);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.goalify_appwidget_small);
        views.setOnClickPendingIntent(R.id.widget_small_icon, dailygoalsPendingIntent);

        // A partial update keeps the mood display that updateWidget drew.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        JSONObject widgetdata = getWidgetData(context);
        // With no cache yet nothing is redrawn.
        if (widgetdata == null || !widgetdata.has("data"))
            return;

        JSONArray data;
        try {
            data = widgetdata.getJSONArray("data");
        } catch (JSONException ex) {
            return;
        }

        String style = H.GetStringSetting(context, "dashboard-avg-style", "default");
        SmartAverage average = new SmartAverage(style);

        for(int i=0; i<data.length(); i++){
            try {
                JSONObject obj = data.getJSONObject(i);
                // Negative achievements become 0 before SmartAverage caps values at 100; goals
                // missing a field are skipped.
                double progress_day = Math.max(0, obj.getDouble("achievement"));
                Date duedate = H.getDateFromString(obj.getString("duedate"));
                int daysDue = H.getDayOffset(duedate, new Date());
                average.addValue(progress_day, daysDue, obj.getBoolean("activated"));
            } catch (JSONException ex) {
                // nothing
            }
        }

        for (int appWidgetId : appWidgetIds) {
            // Ids of large widgets are skipped.
            if (!isSmallWidget(context, appWidgetId))
                continue;

            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(),
                    R.layout.goalify_appwidget_small);


            // max progress is 100, current progress is the today progress
            remoteViews.setProgressBar(R.id.widget_small_progress, 100, average.today(), false);
            // This first push shows the progress alone; the same RemoteViews keeps collecting
            // actions, so the second update below carries both the progress and the click handler.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            // open mainactivity when clicked
            Intent dailygoalIntent = new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("widget", true);

            // Same request code, intent and flags as the large widget's open-app intent, so both
            // providers share one pending intent.
            PendingIntent dailygoalsPendingIntent = PendingIntent.getActivity(
                    context.getApplicationContext(), C.WIDGET_INTENT_OPEN_APP,
                    dailygoalIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.widget_small_icon, dailygoalsPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

}
