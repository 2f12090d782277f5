/*
 * Supplies the rows of a home-screen widget's goal list. onCreate and onDataSetChanged reload the
 * widget JSON from GoalifyAppWidgetProviderBase.getWidgetData and recount the goals, and getCount
 * reports that count. getViewAt then rebuilds the filtered goal list for the requested position
 * and fills a row with the goal name, progress bars, a second text line, the due-day header and a
 * click fill-in intent. The widget id chosen at construction picks the light or dark layout and
 * the narrow or wide sizing for each row.
 */
package com.zalvadex.Goalify.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListviewRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int widgetId;
    private JSONObject widgetData = null;
    /**
     * Number of listed goals, reset on each reload; getCount returns it and getViewAt uses it to
     * find the last row.
     */
    private int activated = 0;

    ListviewRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to -1 when the launching intent carries no widget id; the id is only passed
        // on to the provider's theme and size look-ups.
        this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    @Override
    public void onCreate() {
        widgetData = GoalifyAppWidgetProviderBase.getWidgetData(context);
        countGoals();
    }

    @Override
    public void onDataSetChanged() {
        // The framework calls this before requesting rows again, so the count is refreshed before
        // getCount and getViewAt read the data.
        widgetData = GoalifyAppWidgetProviderBase.getWidgetData(context);
        countGoals();
    }

    /**
     * Returns the goals with activated true and a due offset of zero or more, in the order of the
     * "data" array. Any failure, such as widgetData being null, a missing key or an unparsable
     * date, discards everything and returns an empty array, so one bad entry empties the whole
     * list.
     */
    private JSONArray getActiveGoals() {
        JSONArray result = new JSONArray();
        try {
            JSONArray data = widgetData.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                if (o.getBoolean("activated")) {
                    // Keep only goals whose day offset from today is not negative
                    Date due = H.getDateFromString(o.getString("duedate"));
                    int daysFromToday = H.getDayOffset(due, new Date());
                    if (daysFromToday >= 0) {
                        result.put(o);
                    }
                }
            }
        } catch (Exception e) {
            result = new JSONArray();
        }
        return result;
    }

    /**
     * Counts entries whose activated flag is set; since getActiveGoals keeps only activated goals,
     * this equals that list's length. Any exception leaves the count at 0, which shows an empty
     * list.
     */
    private void countGoals() {
        activated = 0;
        try {
            JSONArray data = getActiveGoals();

            for (int i = 0; i < data.length(); i++)
                if (data.getJSONObject(i).getBoolean("activated"))
                    activated++;
        } catch (Exception e) {
            activated = 0;
        }
    }

    @Override
    public void onDestroy() {
        // nothing
    }

    @Override
    public int getCount() {
        return activated;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Chooses one of the two row layouts counted by getViewTypeCount, per widget.
        RemoteViews row = new RemoteViews(context.getPackageName(),
                GoalifyAppWidgetProviderLarge.isLight(context, widgetId) ? R.layout.goalify_appwidget_row_light : R.layout.goalify_appwidget_row);

        Resources r = context.getResources();

        try {
            // The list is rebuilt on every call, so position indexes the same filtering that
            // countGoals used; a JSONException, e.g. a position past the end, leaves the row with
            // only the values set before it.
            JSONArray data = getActiveGoals();
            JSONObject o = data.getJSONObject(position);
            row.setTextViewText(R.id.widget_row_goalname, H.capitalize(o.getString("name")));

            // Achievement is truncated to an int, e.g. 135.7 becomes 135. The normal bars clamp it
            // to 0..100 (135 gives 100, -40 gives 0); the failed bars show its magnitude capped at
            // 100 (-40 gives 40).
            int progress = (int) o.getDouble("achievement");
            row.setProgressBar(R.id.widget_row_progress, 100, Math.max(0, Math.min(100, progress)), false);
            row.setProgressBar(R.id.widget_row_progress_narrow, 100, Math.max(0, Math.min(100, progress)), false);
            row.setProgressBar(R.id.widget_row_progress_failed, 100, Math.min(100, Math.abs(progress)), false);
            row.setProgressBar(R.id.widget_row_progress_narrow_failed, 100, Math.min(100, Math.abs(progress)), false);

            String secondRowContent = "";
            boolean failed = false;

            // The second line shows sum/target for goal_min, goal_exact and goal_max, and unit
            // text for the other types; failed later decides which bar pair is shown.
            switch (C.EGoalType.getEnum(o.getInt("type"))) {
                case goal_min:
                case goal_exact:
                    secondRowContent = String.format("%s/%s", H.formatDouble(o.getDouble("sum"), 1, true), H.formatDouble(o.getDouble("target"), 1, true));
                    break;
                case goal_max:
                    secondRowContent = String.format("%s/%s", H.formatDouble(o.getDouble("sum"), 1, true), H.formatDouble(o.getDouble("target"), 1, true));
                    // Exceeding the target fails this type, e.g. sum 12 against target 10.
                    if (o.getDouble("sum") > o.getDouble("target")) {
                        failed = true;
                    }
                    break;
                case goal_succeedy:
                case goal_succeedn:
                case goal_faily:
                    secondRowContent = o.getString("unit");
                    break;
                case goal_succeedyn:
                    secondRowContent = String.format("%s %s", context.getString(R.string.avoid), o.getString("unit"));
                    // A negative achievement marks this type as failed.
                    if (o.getDouble("achievement") < 0)
                        failed = true;
                    break;
            }
            row.setTextViewText(R.id.widget_row_unit, H.capitalize(secondRowContent));

            int daysFromToday = H.getDayOffset(H.getDateFromString(o.getString("duedate")), new Date());
            // The "+N" badge is shown only for positive offsets, e.g. an offset of 3 shows "+3";
            // at 0 it is hidden and the header reads today.
            row.setViewVisibility(R.id.widget_row_duedays, daysFromToday > 0 ? View.VISIBLE : View.GONE);

            if (daysFromToday == 0) {
                row.setTextViewText(R.id.widget_row_separator_header, context.getText(R.string.today_upper));
            } else if (daysFromToday > 0) {
                row.setTextViewText(R.id.widget_row_duedays, "+" + daysFromToday);
                row.setTextViewText(R.id.widget_row_separator_header, context.getText(R.string.infewdays_upper));
            } else {
                row.setTextViewText(R.id.widget_row_separator_header, context.getText(R.string.overdue));
            }

            // Decide if list separator header should be visible
            if (position > 0) {
                // A header appears only where the due date string differs from the previous row's,
                // so consecutive goals with the same due date share one header; the first row
                // never shows one.
                o = data.getJSONObject(position - 1);
                row.setViewVisibility(R.id.widget_row_separator, o.getString("duedate").equals(data.getJSONObject(position).getString("duedate")) ? View.GONE : View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.widget_row_separator, View.GONE);
            }

            Bundle extras = new Bundle();
            // The goal's "goal" value travels as C.EXTRA_ITEM in the fill-in intent, which the
            // framework merges into the list's click template when this row is tapped.
            extras.putString(C.EXTRA_ITEM, data.getJSONObject(position).getString("goal"));
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            row.setOnClickFillInIntent(R.id.widget_row_item, fillInIntent);


            int widgetWidth = GoalifyAppWidgetProviderBase.getWidgetWidth(context, widgetId);
            // Widths of 2 or less use the medium name font and the narrow bars, wider widgets the
            // large font and the full bars; in both, exactly one of the normal or failed bar is
            // visible, chosen by failed.
            if (widgetWidth <= 2) {
                 /*-->narrow progress/layouts<--*/
                row.setTextViewTextSize(R.id.widget_row_goalname, TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.widget_font_medium));
                row.setTextViewTextSize(R.id.widget_row_separator_header, TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.widget_font_small));

                row.setViewVisibility(R.id.widget_row_progress_narrow, failed ? View.GONE : View.VISIBLE);
                row.setViewVisibility(R.id.widget_row_progress_narrow_failed, failed ? View.VISIBLE : View.GONE);
                row.setViewVisibility(R.id.widget_row_progress, View.GONE);
                row.setViewVisibility(R.id.widget_row_progress_failed, View.GONE);
                /*--<narrow progress/layouts>--*/
            } else {
                row.setTextViewTextSize(R.id.widget_row_separator_header, TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.widget_font_medium));
                row.setTextViewTextSize(R.id.widget_row_goalname, TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.widget_font_large));

                row.setViewVisibility(R.id.widget_row_progress_narrow, View.GONE);
                row.setViewVisibility(R.id.widget_row_progress_narrow_failed, View.GONE);
                row.setViewVisibility(R.id.widget_row_progress, failed ? View.GONE : View.VISIBLE);
                row.setViewVisibility(R.id.widget_row_progress_failed, failed ? View.VISIBLE : View.GONE);
            }

            // A height above 1 reveals the extra row section.
            if (GoalifyAppWidgetProviderBase.getWidgetHeight(context, widgetId) > 1) {
                row.setViewVisibility(R.id.widget_large_row, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.widget_large_row, View.GONE);
            }

            // Only the last row, position activated - 1, gets the bottom separator; with 4 goals
            // that is position 3.
            row.setViewVisibility(R.id.widget_row_bottom_separator, position == activated - 1 ? View.VISIBLE : View.GONE);

        } catch (JSONException e) {
            //Do nothing
        }
        return (row);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the framework use its default loading view.
        return (null);
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each of the two row layouts.
        return (2);
    }

    @Override
    public long getItemId(int position) {
        // Integer's hash is its value, so the id is simply the position.
        return (Integer.valueOf(position).hashCode());
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
