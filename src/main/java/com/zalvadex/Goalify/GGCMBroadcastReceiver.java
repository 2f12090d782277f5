package com.zalvadex.Goalify;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Points GCM at the GCMIntentService in this app's own package.
 */
public class GGCMBroadcastReceiver extends GCMBroadcastReceiver {
	/**
	 * The service must sit in the Java package equal to the app's package name.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
