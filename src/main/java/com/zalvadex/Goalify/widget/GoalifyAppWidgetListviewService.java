/*
 * Gives the widget's list view its row factory, built from the application-wide context returned
 * by GoalifyApplication.getAppContext() and the intent of each request.
 */
package com.zalvadex.Goalify.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.zalvadex.Goalify.GoalifyApplication;

public class GoalifyAppWidgetListviewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListviewRemoteViewsFactory(
                GoalifyApplication.getAppContext(),
                intent);
    }
}
