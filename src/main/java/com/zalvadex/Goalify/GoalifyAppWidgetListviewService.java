/*
 * Supplies the list view's RemoteViews factory, built from the application context and the
 * requesting intent.
 */
package com.zalvadex.Goalify;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class GoalifyAppWidgetListviewService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListviewRemoteViewsFactory(GoalifyApplication.GetAppContext(), intent);
	}
}
