/*
 * Supplies the rows of the large widget's goal list. The constructor keeps the widget id from the
 * binding intent, and onCreate and onDataSetChanged reload the goal array from
 * GoalifyAppWidgetProviderBase.GetWidgetData. getViewAt builds one row per goal: name, clamped
 * progress, colour and unit text by goal type, a due-date header and separator, a fill-in intent
 * carrying the goal, and sizes chosen by the widget's width. Rows follow the array's order.
 */
package com.zalvadex.Goalify;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListviewRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private JSONArray widgetData = null;
    private Context context = null;
    private int widgetId = -1;

    public ListviewRemoteViewsFactory(Context ctx, Intent intent)
    {
        context = ctx;
        // Stays -1 when the binding intent has no widget id, and that -1 is what the width lookup
        // then receives.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    @Override
    public void onCreate() {
        widgetData=GoalifyAppWidgetProviderBase.GetWidgetData(context);
    }

    @Override
    public void onDataSetChanged() {
        widgetData=GoalifyAppWidgetProviderBase.GetWidgetData(context);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // A null data array shows as an empty list, which brings up the empty view the large
        // provider sets.
        return (widgetData != null) ? widgetData.length() : 0;
    }

    @Override
    public RemoteViews getViewAt(int i) {

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.goalify_appwidget_row);

        Resources rr = context.getResources();

        try
        {
            // A missing key throws JSONException, and the row is then returned with only what was
            // set before it.
            JSONObject o = widgetData.getJSONObject(i);
            rv.setTextViewText(R.id.widget_row_goalname, o.getString("name"));

            double achievement = o.getDouble("achievement");

            // Progress is truncated, then clamped to 0..100; e.g. 130.7 shows 100 and -40 shows 0.
            rv.setProgressBar(R.id.widget_row_progress, 100, Math.max(0, Math.min(100, (int)achievement)), false);
            rv.setProgressBar(R.id.widget_row_progress_narrow, 100, Math.max(0, Math.min(100, (int)achievement)), false);

            String unittext = "";
            // Only goal_max rows read the activated flag, so every other type counts as activated.
            boolean activated = true;
            int colorid = R.color.widget_text;
            C.EGoalType e = C.EGoalType.getEnum(o.getInt("type"));

            switch (e)
            {
                case goal_max:
                    activated = o.getBoolean("activated");
                    unittext = String.format("%s/%s", H.formatDouble(o.getDouble("sum"), 1, true), H.formatDouble(o.getDouble("target"), 1, true));

                    // Not activated shows orange, over target shows red, and at or under target
                    // keeps the default colour.
                    if (!activated) colorid = R.color.goalify_orange;
                    else if (o.getDouble("sum") > o.getDouble("target")) colorid = R.color.goalify_red;

                    break;

                case goal_min:
                case goal_exact:
                    if (achievement >= 100) colorid = R.color.goalify_green;
                    unittext = String.format("%s/%s", H.formatDouble(o.getDouble("sum"), 1, true), H.formatDouble(o.getDouble("target"), 1, true));
                    break;

                case goal_succeedy:
                case goal_faily:
                case goal_succeedn:
                case goal_succeedyn:
                    // These types can reach -100, shown red, while 100 or more shows green.
                    if (achievement >= 100) colorid = R.color.goalify_green;
                    else if (achievement <= -100) colorid = R.color.goalify_red;
                    unittext = o.getString("unit");
                    break;

                default:
                    break;
            }

            rv.setTextViewText(R.id.widget_row_unit, unittext);
            rv.setTextColor(R.id.widget_row_goalname, rr.getColor(colorid));

            rv.setViewVisibility(R.id.widget_row_progress, activated ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.widget_row_unit, activated ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.widget_row_notactivated, activated ? View.GONE : View.VISIBLE);

            int doffset=-1;//-1 if not set
            Date d = H.removeTime(H.getDateFromString(o.getString("duedate")));
            if (d != null)
            {
                Date today = H.removeTime(new Date());
                // Whole days from today to the due date at midnight, rounded to absorb
                // daylight-saving hours; an unparsable date leaves -1.
                doffset = (int) Math.round((d.getTime() - today.getTime()) / (1000.0 * 60 * 60 * 24));
            }
            rv.setViewVisibility(R.id.widget_row_duedays, doffset > 1 ? View.VISIBLE : View.GONE);

            // Overdue or undated active rows set no header text and keep the layout's default.
            if (!activated)
                rv.setTextViewText(R.id.widget_row_separator_header, context.getText(R.string.not_activated));
            else if (doffset == 0)
                rv.setTextViewText(R.id.widget_row_separator_header, context.getText(R.string.today_upper));
            else if (doffset == 1)
                rv.setTextViewText(R.id.widget_row_separator_header, context.getText(R.string.tomorrow_upper));
            else if (doffset > 1)
            {
                rv.setTextViewText(R.id.widget_row_duedays, "+" + doffset +" " + context.getString(R.string.days));
                rv.setTextViewText(R.id.widget_row_separator_header, context.getText(R.string.infewdays_upper));
            }

            // The separator opens a group: it always shows on the first row, on an inactive row
            // after an active one, and on an active row whose duedate string differs from the row
            // above. Groups therefore form only where equal dates sit next to each other.
            if (i > 0)
            {
                JSONObject p = widgetData.getJSONObject(i - 1);

                if (!activated)
                    rv.setViewVisibility(R.id.widget_row_separator, p.getBoolean("activated") ? View.VISIBLE : View.GONE);
                else
                    rv.setViewVisibility(R.id.widget_row_separator, p.getString("duedate").equals(o.getString("duedate")) ? View.GONE : View.VISIBLE);
            } else
                rv.setViewVisibility(R.id.widget_row_separator, View.VISIBLE);

            Bundle extras = new Bundle();
            extras.putString(GoalifyAppWidgetProviderLarge.EXTRA_ITEM, o.getString("goal"));
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            // Tapping the row sends the provider's row-tap template with this goal value merged in
            // under EXTRA_ITEM.
            rv.setOnClickFillInIntent(R.id.widget_row_item, fillInIntent);

            int width = GoalifyAppWidgetProviderBase.getWidgetWidth(context, widgetId);
            // Width 2 or less uses smaller fonts and the narrow bar, which shows even on inactive
            // rows; wider widgets show the normal bar only when activated.
            if (width <= 2)
            {
                rv.setTextViewTextSize(R.id.widget_row_goalname, TypedValue.COMPLEX_UNIT_PX, rr.getDimension(R.dimen.widget_font_medium));
                rv.setTextViewTextSize(R.id.widget_row_separator_header, TypedValue.COMPLEX_UNIT_PX, rr.getDimension(R.dimen.widget_font_small));
                rv.setViewVisibility(R.id.widget_row_progress_narrow, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_row_progress, View.GONE);
            }
            else
            {
                rv.setTextViewTextSize(R.id.widget_row_separator_header, TypedValue.COMPLEX_UNIT_PX, rr.getDimension(R.dimen.widget_font_medium));
                rv.setViewVisibility(R.id.widget_row_progress_narrow, View.GONE);
                rv.setViewVisibility(R.id.widget_row_progress, activated ? View.VISIBLE : View.GONE);
                rv.setTextViewTextSize(R.id.widget_row_goalname, TypedValue.COMPLEX_UNIT_PX, rr.getDimension(R.dimen.widget_font_large));
            }

            // Up to width 3 the due days, unit and not-activated label are also hidden, so they
            // appear only from width 4; e.g. width 3 gets large fonts and the wide bar but no
            // unit.
            if (width <= 3)
            {
                rv.setViewVisibility(R.id.widget_row_duedays, View.GONE);
                rv.setViewVisibility(R.id.widget_row_unit, View.GONE);
                rv.setViewVisibility(R.id.widget_row_notactivated, View.GONE);
            }

        }
        catch (JSONException e)
        {
        }

        // Return the remote views object.
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null uses the default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Equals i itself, and with hasStableIds false the ids only mark positions.
        return new Integer(i).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
