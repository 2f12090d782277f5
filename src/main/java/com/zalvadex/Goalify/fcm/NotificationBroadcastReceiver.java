/*
 * Handles notification action broadcasts: when the intent's "action" extra is 1, it runs the tree
 * node named by the "nodeid" and "goalid" extras on a new thread, passing an empty JSON object. A
 * missing or different action does nothing, and any exception is swallowed.
 */
package com.zalvadex.Goalify.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    public NotificationBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //no action intent received? Do nothing
        try {
            if (intent.getIntExtra("action", -1) == 1){
                String goalid = intent.getStringExtra("goalid");
                String nodeid = intent.getStringExtra("nodeid");
                H.executeTreeNode(nodeid, goalid, new JSONObject(), C.ERunnerThread.newthread, null, null);
            }
        } catch (Exception err){
            //dont do anything, probably a malformed intent
        }
    }
}
