/*
 * Widget provider logic shared by the large and small widget classes: broadcasts are routed by
 * their extras, and goal data is fetched from the server, sorted and stored in the private file
 * "widget_data". A refresh runs as follows: initUpdateWithGetData fetches "/home/today" and
 * SaveWidgetData writes the file. updateGoalifyWidgets then sends an update broadcast without
 * WIDGET_MUST_GET_DATA, which lands in onReceive's WIDGET_IDS_KEY branch and calls onUpdate. The
 * static lastRequest_ throttles unforced fetches to one per 30 seconds across every provider.
 */
package com.zalvadex.Goalify;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Widget data is saved to and read from a local file.
*/
public abstract class GoalifyAppWidgetProviderBase extends AppWidgetProvider {
	
	public final static String WIDGET_MUST_GET_DATA = "goalifyappwidgetprovidergetdata";
	public final static String WIDGET_IDS_KEY = "goalifyappwidgetproviderwidgetids";
	public final static int WIDGET_INTENT_REQUEST_CODE = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(GoalifyAppWidgetProviderLarge.OPEN_GOAL_ACTION)) {
			String goalid = intent.getStringExtra("com.zalvadex.Goalify.EXTRA_ITEM");
			
			// Widget list clicks arrive here, and an empty or missing goal id launches nothing.
			// FLAG_ACTIVITY_NEW_TASK is set because startActivity is called from a receiver
			// context, not an activity.
			if (goalid != null && !goalid.isEmpty()) {
				Intent intentlaunch = new Intent(context, MainActivity.class)
					.addCategory("widget_clicked" + goalid)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.putExtra("showgoalid", goalid);
				
	    		context.startActivity(intentlaunch);
			}
			
			super.onReceive(context, intent);
		}
		else if (intent.hasExtra(WIDGET_MUST_GET_DATA)) {
			// This branch is tested before WIDGET_IDS_KEY because updateGoalifyWidgets with
			// mustgetdata true sets both extras. Such a broadcast only triggers a fetch; the
			// redraw follows once the fetched data is saved.
			Log.d("GoalifyWidget", "onreceive get data");
			super.onReceive(context, intent);
			initUpdateWithGetData(context);
		}
		else if(intent.hasExtra(WIDGET_IDS_KEY)) /*if the update request comes from our app rather than the system*/ {
			Log.d("GoalifyWidget", "onreceive update");
            // Reached by the second broadcast of a refresh, which carries ids but not
            // WIDGET_MUST_GET_DATA, so onUpdate runs without starting another fetch.
            int[] ids = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
            onUpdate(context, AppWidgetManager.getInstance(context), ids);
			super.onReceive(context, intent);
        }
		else {
			Log.d("GoalifyWidget", "onreceive other");
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		Log.d("GoalifyWidget", "onenabled");
		initUpdateWithGetData(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("GoalifyWidget", "onupdate");
		updateWidget(context, appWidgetManager, appWidgetIds);
	}
	
	protected abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds);
	
	public static boolean hasLargeWidget(Context context) {
        AppWidgetManager man = AppWidgetManager.getInstance(context);
 		int[] ids = man.getAppWidgetIds(new ComponentName(context, GoalifyAppWidgetProviderLarge.class));
 		return ids.length > 0;
	}
	/**
	 * Linear scan of the large provider's ids; hasLargeWidget is the same lookup reduced to a
	 * non-empty check.
	 */
	public static boolean isLargeWidget(Context context, int widgetId) {
        AppWidgetManager man = AppWidgetManager.getInstance(context);
 		int[] ids = man.getAppWidgetIds(new ComponentName(context, GoalifyAppWidgetProviderLarge.class));
 		for (int index = 0; index < ids.length; index++) {
 			if (ids[index] == widgetId) return true;
 		}
 		return false;
	}
	public static boolean hasSmallWidget(Context context) {
        AppWidgetManager man = AppWidgetManager.getInstance(context);
 		int[] ids = man.getAppWidgetIds(new ComponentName(context, GoalifyAppWidgetProviderSmall.class));
 		return ids.length > 0;
	}
	public static boolean isSmallWidget(Context context, int widgetId) {
        AppWidgetManager man = AppWidgetManager.getInstance(context);
 		int[] ids = man.getAppWidgetIds(new ComponentName(context, GoalifyAppWidgetProviderSmall.class));
 		for (int index = 0; index < ids.length; index++) {
 			if (ids[index] == widgetId) return true;
 		}
 		return false;
	}
	public static boolean hasWidget(Context context) {
		return hasLargeWidget(context) || hasSmallWidget(context);
	}
	public static void updateGoalifyWidgets(Context context) {
		updateGoalifyWidgets(context, true);
	}
	/**
	 * Sends one ACTION_APPWIDGET_UPDATE broadcast for each provider class that has placed widgets,
	 * with their ids under WIDGET_IDS_KEY. With mustgetdata the receiver fetches data first;
	 * otherwise it calls onUpdate directly.
	 */
	public static void updateGoalifyWidgets(Context context, boolean mustgetdata) {
		Log.d("GoalifyWidget", mustgetdata ? "update all widgets true" : "update all widgets false");
		AppWidgetManager man = AppWidgetManager.getInstance(context);
		if (hasLargeWidget(context)) {
	 		int[] largeIds = man.getAppWidgetIds(new ComponentName(context, GoalifyAppWidgetProviderLarge.class));
	        Intent updateIntent = new Intent(context, GoalifyAppWidgetProviderLarge.class);
	        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        updateIntent.putExtra(GoalifyAppWidgetProviderBase.WIDGET_IDS_KEY, largeIds);
	        if (mustgetdata) {
	        	updateIntent.putExtra(GoalifyAppWidgetProviderBase.WIDGET_MUST_GET_DATA, 1);
	        }
	        context.sendBroadcast(updateIntent);
		}
		if (hasSmallWidget(context)) {
	 		int[] largeIds = man.getAppWidgetIds(new ComponentName(context, GoalifyAppWidgetProviderSmall.class));
	        Intent updateIntent = new Intent(context, GoalifyAppWidgetProviderSmall.class);
	        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        updateIntent.putExtra(GoalifyAppWidgetProviderBase.WIDGET_IDS_KEY, largeIds);
	        if (mustgetdata) {
	        	updateIntent.putExtra(GoalifyAppWidgetProviderBase.WIDGET_MUST_GET_DATA, 1);
	        }
	        context.sendBroadcast(updateIntent);
		}
	}
	
	public static void clearNotifications(Context context, String cancelmessage) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// "all" in any case, or an empty string, cancels every notification; any other text
			// must be a positive notification id as posted by GCMIntentService. A non-numeric or
			// null value throws and is swallowed, which also skips the widget refresh. Zero or
			// negative ids cancel nothing but still refresh.
			if (cancelmessage.equalsIgnoreCase("all") || cancelmessage.equalsIgnoreCase("")) {
				mNotificationManager.cancelAll();
			}
			else {
				int notid = Integer.parseInt(cancelmessage);
				if (notid > 0) {
				    mNotificationManager.cancel(notid);
				}
			}
			updateGoalifyWidgets(context);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns true only when the file was written. Null goals write an empty array, which clears
	 * the stored list, and array entries that are not objects are dropped.
	 */
	private static boolean SaveWidgetData(Context context, JSONArray goals) {
		boolean result = false;
		
		// sort the goals
		JSONArray sorted = new JSONArray();
		if (goals != null) {
			List<JSONObject> jsonValues = new ArrayList<JSONObject>();
	        for (int index = 0; index < goals.length(); index++) {
	        	try {
					jsonValues.add(goals.getJSONObject(index));
				} catch (Exception e) {}
	        }
	        // Orders activated goals first, then by duedate string in lexical order, then by
	        // absolute achievement ascending, then by name. Example: both activated with equal
	        // duedate and achievements -0.3 and 0.5 compare as 0.3 against 0.5, so the first sorts
	        // earlier. A missing key makes the pair compare as equal.
	        Collections.sort( jsonValues, new Comparator<JSONObject>() {
	            public int compare(JSONObject a, JSONObject b) {
	            	// sort on activated first
	            	int order = 0;
	            	try {
						int actA = a.getBoolean("activated") ? 0 : 1;
						int actB = b.getBoolean("activated") ? 0 : 1;
		            	
		            	// sort on due date
		            	// sort on acquired achievement
		            	// sort on name
		            	String dueA = a.getString("duedate"), dueB = b.getString("duedate");
		            	double achA = Math.abs(a.getDouble("achievement")), achB = Math.abs(b.getDouble("achievement"));
		            	String namA = a.getString("name"), namB = b.getString("name");

		            	// signum keeps a fractional difference such as -0.2 from truncating to 0
		            	// in the int cast.
		            	int c1 = (int)(actA-actB), c2 = dueA.compareTo(dueB), c3 = (int)Math.signum(achA-achB), c4 = namA.compareTo(namB);
		            	order = (c1 == 0 ? (c2 == 0 ? (c3 == 0 ? c4 : c3) : c2) : c1);
					} catch (Exception e) { /*couldn't sort because of broken json, so just do nothing*/ }
	            	return order;
	            }
	        });
			for (int index = 0; index < jsonValues.size(); index++) {
				sorted.put(jsonValues.get(index));
			}
		}
		
		try {
			FileOutputStream fos = context.openFileOutput("widget_data", Context.MODE_PRIVATE);
			fos.write(sorted.toString().getBytes());
			fos.close();
			result = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return result;
	}
	
	/**
	 * Reads the whole file in 1024-byte chunks and parses it as UTF-8 JSON. Returns null when the
	 * file does not exist yet, cannot be read or does not hold a JSON array.
	 */
	protected static JSONArray GetWidgetData(Context context) {
		try {
			FileInputStream fis = context.openFileInput("widget_data");
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = fis.read(buffer)) != -1) {
				content.write(buffer, 0, n);
			}
			fis.close();
			
			return new JSONArray(content.toString("UTF-8"));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (JSONException e) {}
		
		return null;
	}
	
	private static long lastRequest_ = 0;
	
	public static void initUpdateWithGetData(Context context) {
		initUpdateWithGetData(context, false);
	}
	
	public static void initUpdateWithGetData(Context context, boolean force) {
		if (hasWidget(context) && H.isNetworkAvailable()) {
			// Example: with the last request at 100000 ms, at 125000 the threshold is 95000, which
			// is below it, so nothing is sent. At 130000 the threshold of 100000 equals it and the
			// request goes out. force makes the threshold Long.MAX_VALUE, which always passes.
			long threshold = force ? Long.MAX_VALUE : (new Date().getTime() - 30000); //at most one request every 30 seconds unless forced
			if (threshold >= lastRequest_) {
				// Stamped before the request, so a failed or cancelled fetch still blocks unforced
				// fetches for 30 seconds.
				lastRequest_ = new Date().getTime();
				Log.d("GoalifyWidget", "make request");
				final Context fc = context;
				// samethread runs these handlers inline on whichever thread reports the result,
				// unless the reporter names a thread itself.
				GCallback widget = new GCallback(C.ERunnerThread.samethread) {
					@Override
					void success(Object... results) {
						// save the goals in a local file
						try {
							JSONObject response = new JSONObject((String)results[0]);
							JSONArray goals = response.getJSONArray("goals");
							// Only a successful save triggers the redraw. It passes false so the
							// resulting broadcast does not start another fetch.
							if (SaveWidgetData(fc, goals)) updateGoalifyWidgets(fc, false);
						} catch (JSONException e) {
							// A response without a goals array is handled like an error: an empty
							// list is saved, so the widgets keep no stale goals.
							if (SaveWidgetData(fc, null)) updateGoalifyWidgets(fc, false);
						}
					}
					@Override
					void error(Object... results) {
						if (SaveWidgetData(fc, null)) updateGoalifyWidgets(fc, false);
					}
					@Override
					void cancel(Object... results) {
					}
				};
				try {
					// Exceptions while starting the request are swallowed, and lastRequest_ has
					// already been updated by then.
					RestBridge.ExecuteGET("/home/today", widget, force ? 3 : 0);
				} catch(Exception e) {}
			}
		}
	}
	public static int getWidgetWidth(Context context, int widgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
 		Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
		int w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		// Maps the reported minimum width to a small count with integer division, e.g. 110 gives
		// (110 + 30) / 70 = 2 and 250 gives 280 / 70 = 4.
		return (w + 30) / 70;
	}
	public static int getWidgetHeight(Context context, int widgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
 		Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
		int h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		// Unlike getWidgetWidth, returns the minimum height unconverted.
		return h + 0;
	}
}
