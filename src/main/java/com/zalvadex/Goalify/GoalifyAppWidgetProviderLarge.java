/*
 * Draws the large home-screen widget as a scrolling goal list with two tap targets, once for each
 * widget id that isLargeWidget accepts. The list is bound to GoalifyAppWidgetListviewService. A
 * row tap broadcasts OPEN_GOAL_ACTION back to this provider class, carrying the goal that the
 * row's fill-in intent adds under EXTRA_ITEM. A tap on the root layout opens MainActivity.
 */
package com.zalvadex.Goalify;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONArray;

public class GoalifyAppWidgetProviderLarge extends GoalifyAppWidgetProviderBase {

    public static String OPEN_GOAL_ACTION = "com.zalvadex.Goalify.OPEN_GOAL_ACTION";
    public static String ACTIVATE_GOAL_ACTION = "com.zalvadex.Goalify.ACTIVATE_GOAL_ACTION";

    /**
     * Extra key under which each row's fill-in intent stores its goal value, merged into the
     * row-tap template when tapped.
     */
    public static final String EXTRA_ITEM = "com.zalvadex.Goalify.EXTRA_ITEM";

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        updateWidget(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d("GoalifyWidget", "updatewidgetlarge");

        AppWidgetManager widgetmanager = AppWidgetManager.getInstance(context);

        JSONArray wd = GetWidgetData(context);

        if (wd != null) {
            for (int id : appWidgetIds) {
                if (isLargeWidget(context, id)) {

                    // Makes the list's factory reload its data so the rows match before the new
                    // views are pushed.
                    widgetmanager.notifyAppWidgetViewDataChanged(id, R.id.widget_large_listview);

                    Intent listviewintent = new Intent(context, GoalifyAppWidgetListviewService.class);
                    listviewintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                    // Intents that differ only in extras count as equal, so using the intent's own
                    // URI as data keeps each widget id's list binding distinct.
                    listviewintent.setData(Uri.parse(listviewintent.toUri(Intent.URI_INTENT_SCHEME)));

                    // Instantiate the RemoteViews object for the app widget layout.
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.goalify_appwidget_large);

                    views.setRemoteAdapter(id, R.id.widget_large_listview, listviewintent);
                    views.setEmptyView(R.id.widget_large_listview, R.id.widget_large_textview);

                    Intent ogIntent = new Intent(context, GoalifyAppWidgetProviderLarge.class);
                    ogIntent.setAction(OPEN_GOAL_ACTION);
                    ogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                    // Same URI step as above, so each widget id gets its own pending intent even
                    // though all use request code 0 with FLAG_CANCEL_CURRENT.
                    ogIntent.setData(Uri.parse(ogIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    PendingIntent ogPendingIntent = PendingIntent.getBroadcast(context, 0, ogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setPendingIntentTemplate(R.id.widget_large_listview, ogPendingIntent);


                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance instead
                    // of stacking a new one, and the activity receives the boolean extra
                    // widget=true.
                    PendingIntent openAppPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 1, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("widget", true), PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.widget_large_rlayout, openAppPendingIntent);


                    // Instruct the widget manager to update the widget
                    appWidgetManager.updateAppWidget(id, views);
                }
            }
        }
    }
}
