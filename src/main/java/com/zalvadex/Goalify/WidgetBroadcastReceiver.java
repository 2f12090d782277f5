/*
 * Reacts to every broadcast it receives by logging it and starting a widget update through
 * initUpdateWithGetData with false.
 */
package com.zalvadex.Goalify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvadex.Goalify.widget.GoalifyAppWidgetProviderBase;

public class WidgetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("WidgetBroadcastReceiver", "receive");
        GoalifyAppWidgetProviderBase.initUpdateWithGetData(context, false);
    }
}
