/*
 * Draws the small widget as a single mood bar. updateWidget reads the goal list once and sorts
 * each goal's achievement into today, the next two days or later by its due date. It combines the
 * three groups into one weighted score, which picks which of three progress bars is shown and how
 * full it is. Every small widget id then gets the same views plus a tap target that opens
 * MainActivity, while an options change only resets the icon's tap target.
 */
package com.zalvadex.Goalify;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalifyAppWidgetProviderSmall extends GoalifyAppWidgetProviderBase {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, final Bundle newOptions) {

        // Create an intent to launch MainActivity when clicked
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.goalify_appwidget_small);

        views.setOnClickPendingIntent(R.id.widget_small_icon, pendingIntent);
        // A partial update keeps the mood display that updateWidget drew.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d("GoalifyWidget", "updatewidgetsmall");

        // When GetWidgetData returns null, nothing is drawn and each widget keeps its last views.
        JSONArray wd =GetWidgetData(context);

        if (wd != null)
        {
            // Running sums and counts of achievement for the three due-date groups, filled once
            // and shared by every widget id below.
            class avg
            {
                double today=0;
                int tc=0;
                double nextdays =0;
                int nc =0;
                double later =0;
                int lc =0;

                double avgt() {return tc==0 ? 0.0 : today/tc;}
                double avgn() {return nc==0 ? 0.0 : nextdays/nc;}
                double avgl() {return lc==0 ? 0.0 : later/lc;}
                /**
                 * Weighted mean of all counted achievements, with today counting four times, the
                 * next days twice and later once, truncated toward zero; no counted goal gives 0.
                 * Example: today 80, next days 50 and later 20, one goal each, gives
                 * (320+100+20)/7 = 62.86, so 62.
                 */
                int mood() {
                    double sum=today*4+nextdays*2+later;
                    double div=tc*4+nc*2+lc;
                    return div==0 ? 0 : (int)(sum/div);
                }
            }

            avg smart = new avg();

            for (int i=0; i<wd.length(); i++)
            {
                try
                {
                    JSONObject o = wd.getJSONObject(i);
                    double achievement = o.getDouble("achievement");
                    // Stays -1 when the due date parses to null, so such goals are left out of the
                    // score.
                    int doffset=-1;//-1 if not set

                    // A missing achievement or duedate key throws JSONException, which the empty
                    // catch turns into skipping just this goal.
                    Date d1 = H.removeTime(H.getDateFromString(o.getString("duedate")));
                    if (d1 != null)
                    {
                        Date today = H.removeTime(new Date());
                        // Both dates are at midnight, so the gap is whole days; rounding absorbs
                        // an hour gained or lost across a daylight-saving change, e.g. 71 hours
                        // becomes 3.
                        doffset = (int) Math.round((d1.getTime() - today.getTime()) / (1000.0 * 60 * 60 * 24));
                    }

                    // Overdue goals, with a negative offset, add nothing to the score.
                    if (doffset >= 0) {
                        // Offset 0 goes to today, 1 or 2 to the next days, and 3 or more to later.
                        switch (doffset) {
                            case 0:
                                smart.today += achievement;
                                smart.tc++;
                                break;
                            case 1:
                            case 2:
                                smart.nextdays += achievement;
                                smart.nc++;
                                break;
                            default:
                                smart.later += achievement;
                                smart.lc++;
                                break;
                        }
                    }
                }
                catch (JSONException e)
                {

                }
            }

            // Get all ids
            for (int id : appWidgetIds)
            {
                // Ids of other widget sizes passed in the same batch are skipped.
                if (isSmallWidget(context, id))
                {

                    // Get the layout for the App Widget
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.goalify_appwidget_small);

                    // A score of 65 and up shows the high bar, 1 to 64 the medium bar and exactly
                    // 0 the low bar; a negative score, e.g. a single today goal at -30, hides all
                    // three.
                    if (smart.mood()>=65)
                    {
                        views.setProgressBar(R.id.widget_small_progresshigh, 100, smart.mood(), false);
                        views.setViewVisibility(R.id.widget_small_progresshigh, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_small_progressmedium, View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_small_progresslow, View.INVISIBLE);
                    }
                    else if (smart.mood()>=1)
                    {
                        views.setProgressBar(R.id.widget_small_progressmedium, 100, smart.mood(), false);
                        views.setViewVisibility(R.id.widget_small_progresshigh, View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_small_progressmedium, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_small_progresslow, View.INVISIBLE);
                    }
                    else if (smart.mood()==0)
                    {
                        // The low bar shows a fixed sliver of 1 rather than the score, which is 0
                        // here.
                        views.setProgressBar(R.id.widget_small_progresslow, 100, 1, false);
                        views.setViewVisibility(R.id.widget_small_progresshigh, View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_small_progressmedium, View .INVISIBLE);
                        views.setViewVisibility(R.id.widget_small_progresslow, View.VISIBLE);
                    }
                    else
                    {
                        views.setViewVisibility(R.id.widget_small_progresshigh, View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_small_progressmedium, View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_small_progresslow, View.INVISIBLE);
                    }

                    // Tell the AppWidgetManager to perform an update on the current app widget
                    appWidgetManager.updateAppWidget(id, views);



                    // Update on click

                    PendingIntent openAppPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 1, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("widget", true), PendingIntent.FLAG_UPDATE_CURRENT);
                    // The click target is added to the same views, which still hold the bar
                    // settings, and the whole set is pushed again, so the widget ends with both.
                    views.setOnClickPendingIntent(R.id.widget_small_icon, openAppPendingIntent);

                    // Tell the AppWidgetManager to perform an update on the current app widget
                    appWidgetManager.updateAppWidget(id, views);
                }
            }
        }
    }
}
