/*
 * Handles notification broadcasts. For action 1 it clears the widget notification with the given
 * id, then runs the tree node named by the intent's nodeid and goalid, passing an empty JSON
 * object and C.ERunnerThread.newthread. Other action values are ignored, and any exception is
 * dropped.
 */
package com.zalvadex.Goalify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;
import com.zalvadex.Goalify.widget.GoalifyAppWidgetProviderBase;

import org.json.JSONObject;

public class NotificationBroadcastReceivers extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            int action = intent.getIntExtra("action", -1);
            switch (action) {

                case 1: {
                    int id = intent.getIntExtra("id", -1);
                    // Ids of 0 or less, including the -1 default, skip the clearing step.
                    if (id > 0) {
                        GoalifyAppWidgetProviderBase.clearNotifications(context, ""+id);
                    }

                    String nodeid = intent.getStringExtra("nodeid");
                    String goalid = intent.getStringExtra("goalid");

                    H.executeTreeNode(nodeid, goalid, new JSONObject(), C.ERunnerThread.newthread, null, null);
                    break;
                }
            }
        }
        catch (Exception e) { }
    }
}
