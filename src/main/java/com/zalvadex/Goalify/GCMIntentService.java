/*
 * Turns each incoming GCM push into either a call into the web layer or a system notification, and
 * forwards registration changes to H. onMessage reads id, message, category and the JSON "goalify"
 * payload from the intent extras. When MainActivity reports itself visible, the message and parsed
 * payload go straight to JSBridge. Otherwise a notification is built with a content intent, a
 * delete broadcast and up to two buttons, which reopen MainActivity or broadcast to
 * NotificationBroadcastReceivers. Every one of these intents carries the notification id, and the
 * notification is posted under that same integer id.
 */
package com.zalvadex.Goalify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Shared by every PendingIntent built here; they are kept apart by the id-bearing action and
	 * category strings. Intents that differ only in extras would match, and FLAG_UPDATE_CURRENT
	 * would then overwrite each other's extras.
	 */
	public final static int NOTIFICATION_INTENT_REQUEST_CODE = 2;
	
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
        
    }
 
    @Override
    protected void onRegistered(Context context, String deviceId ) {
        String deviceName = H.getDeviceName();
        H.registerDeviceWithServer(deviceId, deviceName);
    }
 
    @Override
    protected void onUnregistered(Context context, String deviceId) {
        H.unregisterDevice();
    }
 
    @Override
    protected void onError(Context context, String errorId) {
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {
    	// A missing or non-numeric id extra makes parseInt throw NumberFormatException, ending
    	// onMessage before anything is shown. The parsed value becomes the notification id and is
    	// embedded in every intent action and category below.
    	int id = Integer.parseInt(intent.getStringExtra("id"));
    	String message = intent.getStringExtra("message");
    	if (!H.allStringsFilled(message)) {
    		// When H.allStringsFilled rejects the message, the app name is used instead, so the
    		// notification text is never left empty.
    		message = getString(R.string.app_name);
    	}
    	String category = intent.getStringExtra("category");
    	if (!H.allStringsFilled(category)) {
    		// Normalised to an empty string because the switch on category below would throw
    		// NullPointerException on a null String; the empty string falls through to default and
    		// yields no button.
    		category = "";
    	}
    	        
    	JSONObject payload;
    	String payload_str = intent.getStringExtra("goalify");
    	String goalid = "", muteid = "";
    	// An absent or empty payload becomes an empty object, and malformed JSON is caught and
    	// also replaced by an empty object, so the JSBridge call always receives a JSONObject.
    	// goalid and muteid stay empty unless the matching keys are present.
    	try {
			if (payload_str != null && payload_str.length() > 0) {
				payload = new JSONObject(payload_str);
			}
			else {
				payload = new JSONObject();
			}
			if (payload.has("mute")) {
				muteid = payload.getString("mute");
			}
			if (payload.has("goal")) {
				goalid = payload.getString("goal");
			}
		} catch (JSONException e) {
			payload = new JSONObject();
		}
    	
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// While the activity is visible no notification is posted; the web layer is asked to
		// display the message itself.
		if (MainActivity.isActivityVisible()) {
			JSBridge.executeFunction("WebApp.handleRemoteNotification", message, payload, C.ERemoteMessageAction.JSRemoteActionDisplay.getValue());
		}
		else {
			//activity is not visible, create a notification
	    	
		    Intent intentlaunch = new Intent(this, MainActivity.class)
	    		.addCategory("notification_clicked" + id)	    		 
	    		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
	    		.putExtra("notificationid", id)
	    		.putExtra("id", id + "_c")
	    		.putExtra("message", message)
	    		.putExtra("payload", payload_str)
	    		.putExtra("category", category)
	    		.putExtra("action", C.ERemoteMessageAction.JSRemoteActionAuto.getValue());
		    
		    // Backs the optional action button, whose "action" extra is filled in by the category
		    // switch below. Its "action_clicked" category keeps it distinct from intentlaunch, so
		    // the two PendingIntents do not collapse into one.
		    Intent intentviewgoal = new Intent(this, MainActivity.class)
	    		.addCategory("action_clicked" + id)	    		 
	    		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
	    		.putExtra("notificationid", id)
	    		.putExtra("id", id + "_a")
	    		.putExtra("message", message)
	    		.putExtra("payload", payload_str)
	    		.putExtra("category", category);
		    
		    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_INTENT_REQUEST_CODE, intentlaunch,
		            PendingIntent.FLAG_UPDATE_CURRENT);
		    // Fired when the user dismisses the notification. It carries action -1 and the "_d" id
		    // suffix, where the mute broadcast below carries 1 and "_m".
		    PendingIntent deleteintent = PendingIntent.getBroadcast(context, NOTIFICATION_INTENT_REQUEST_CODE,
	        	new Intent(context, NotificationBroadcastReceivers.class)
	        		.setAction("notification_cancelled" + id)
	        		.addCategory("notification_deleted" + id)
	        		.putExtra("action", -1)
		    		.putExtra("id", id + "_d")
	        		.putExtra("notificationid", id),
	        	PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	        .setPriority(Notification.PRIORITY_HIGH)
	        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
	        .setAutoCancel(true)
	        .setSmallIcon(R.drawable.ic_notification_white)
	        .setContentTitle(getString(R.string.app_name))
	        .setContentText((message.length() > 50 ? message.substring(0, 50) : message))
	        .setContentIntent(contentIntent)
	        .setDeleteIntent(deleteintent)
	        .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(message));
		    
		    // The switch picks the buttons: each known category sets the action value, icon and
		    // label. MUTE only enables the mute button, while MUSPOND and MUSKIP enable mute and
		    // also add the respond or skip button.
		    boolean mute = false;
		    int action_icon = -1, action_string = -1;
		    switch (category) {
	        	case "RESPOND":
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionRespond.getValue());
			        action_icon = R.drawable.ic_icon_respond;
			        action_string = R.string.action_respond;
	        		break;
	        	case "SKIP":
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionSkip.getValue());
			        action_icon = R.drawable.ic_icon_skip;
			        action_string = R.string.action_skip;
	        		break;
	        	case "VIEW":
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionView.getValue());
			        action_icon = R.drawable.ic_icon_view;
			        action_string = R.string.action_view;
	        		break;
	        	case "DETAIL":
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionDetail.getValue());
			        action_icon = R.drawable.ic_icon_detail;
			        action_string = R.string.action_detail;
	        		break;
	        	case "ACTIVATE":
	        		mute = false;
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionActivate.getValue());
			        action_icon = R.drawable.ic_icon_activate;
			        action_string = R.string.action_activate;
	        		break;
	        	case "GOAL":
	        		mute = false;
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionGoal.getValue());
			        action_icon = R.drawable.ic_icon_goal;
			        action_string = R.string.action_goal;
	        		break;
	        	case "MUTE":
	        		mute = true;
	        		break;
	        	case "MUSPOND":
	        		mute = true;
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionRespond.getValue());
			        action_icon = R.drawable.ic_icon_respond;
			        action_string = R.string.action_respond;
	        		break;
	        	case "MUSKIP":
	        		mute = true;
			        intentviewgoal.putExtra("action", C.ERemoteMessageAction.JSRemoteActionSkip.getValue());
			        action_icon = R.drawable.ic_icon_skip;
			        action_string = R.string.action_skip;
	        		break;
	        	default:
	        		break;
		    }
		    // only set mute if both muteid and goalid are set
		    if (mute && H.allStringsFilled(muteid, goalid)) {
		    	PendingIntent pimute = PendingIntent.getBroadcast(context, NOTIFICATION_INTENT_REQUEST_CODE,
	        		new Intent(context, NotificationBroadcastReceivers.class)
	        			.setAction("notification_muted" + id)
	        			.addCategory("notification_muted" + id)
	        			.putExtra("action", 1)
	        			.putExtra("id", id + "_m")
	        			.putExtra("goalid", goalid)
	        			.putExtra("nodeid", muteid),
	        		PendingIntent.FLAG_UPDATE_CURRENT);
	        	mBuilder.addAction(R.drawable.ic_icon_mute, getString(R.string.action_mute) , pimute);
		    }
		    // Icon and label start at -1, so MUTE, an empty category or an unknown one skip this.
		    // The notification can end up with two buttons: mute first, then the category action.
		    if (action_icon > 0 && action_string > 0) {
		    	PendingIntent action_intent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_INTENT_REQUEST_CODE, intentviewgoal, PendingIntent.FLAG_UPDATE_CURRENT);
		    	mBuilder.addAction(action_icon, getString(action_string), action_intent);
		    }
		    
		    Notification notification = mBuilder.build();
	    		    
			// Posting under id means a later push with the same id replaces this notification, and
			// cancel with that id removes it.
			mNotificationManager.notify(id, notification);
		}
    }
}
