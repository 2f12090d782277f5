/*
 * Runs the app against GoalifyServer on a loopback port, filled with users and goals, and checks
 * the jobs that talk to it. These are the home-screen widgets filled using the stored credentials,
 * the upload queue that presigns, uploads and records state in files under uploads, and the
 * notification action. Each test gets a new server and an app pointed at its port, and the server
 * is closed afterwards. Widget content is read back from the AppWidgetManager shadow, which holds
 * the views the providers last pushed, and list rows from the list service's factory. The jobs run
 * asynchronously, so results are polled with the harness's run.
 */
package com.zalvadex.Goalify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zalvadex.Goalify.fcm.NotificationBroadcastReceiver;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.GCallback;
import com.zalvadex.Goalify.helpers.H;
import com.zalvadex.Goalify.widget.GoalifyAppWidgetListviewService;
import com.zalvadex.Goalify.widget.GoalifyAppWidgetProviderBase;
import com.zalvadex.Goalify.widget.GoalifyAppWidgetProviderLarge;
import com.zalvadex.Goalify.widget.GoalifyAppWidgetProviderSmall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import stubserver.GoalifyServer;

/** Widgets, uploads and the notification action against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private GoalifyServer server;
    private AppHarness app;
    private Context ctx;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the server choose a free port; pointAt, called after the harness starts,
        // directs the app's later requests to it.
        server = new GoalifyServer(0);
        server.addUser("ada", "secret", "ada-token");
        // The third goal differs from the first two in having 1 in the slot after its name, and it
        // is absent from both the two list rows and the percent checked below.
        server.addGoal("ada", new GoalifyServer.Goal("g1", "run 5 km", 0, 3, 5, "km", 1, true));
        server.addGoal("ada", new GoalifyServer.Goal("g2", "read", 0, 20, 20, "pages", 1, true));
        server.addGoal("ada", new GoalifyServer.Goal("g9", "tomorrow's goal", 1, 0, 1, "x", 1, true));
        app = AppHarness.start().pageReady();
        AppHarness.pointAt(server.port());
        ctx = app.activity.getApplicationContext();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Runs the app until the widget's view passes the check. */
    private View awaitWidget(ShadowAppWidgetManager widgets, int id, java.util.function.Predicate<View> check) {
        // Up to 200 polls of 50 ms each, about 10 s of looper time, before failing with the
        // widget's id.
        for (int i = 0; i < 200; i++) {
            View v = widgets.getViewFor(id);
            if (v != null && check.test(v)) return v;
            app.run(50);
        }
        throw new AssertionError("widget " + id + " never got there");
    }

    /**
     * Compares the large widget's progress text with the expected percent as a plain string, with
     * no percent sign.
     */
    private static boolean shows(View widget, String percent) {
        return ((TextView) widget.findViewById(R.id.widget_large_todays_progress)).getText().toString().equals(percent);
    }

    /**
     * A widget counts as empty when its dashboard indicators are hidden.
     */
    private static boolean empty(View widget) {
        return widget.findViewById(R.id.widget_large_dashboard_indicators).getVisibility() == View.GONE;
    }

    /** The large widget's list rows, as its host gets them from the list service. */
    private RemoteViewsService.RemoteViewsFactory rowsOf(int large) {
        // The widget id goes in EXTRA_APPWIDGET_ID as a host would send it. onCreate and then
        // onDataSetChanged must run before getCount, in the order a host calls them.
        Intent svc = new Intent(ctx, GoalifyAppWidgetListviewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(GoalifyAppWidgetListviewService.class).onGetViewFactory(svc);
        rows.onCreate();
        rows.onDataSetChanged();
        return rows;
    }

    @Test
    public void widgetsShowTheServersGoalsForTheStoredCredentials() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int small = widgets.createWidget(GoalifyAppWidgetProviderSmall.class, R.layout.goalify_appwidget_small);
        int large = widgets.createWidget(GoalifyAppWidgetProviderLarge.class, R.layout.goalify_appwidget_large);
        // Both calls go through the page bridge; the widgets are then polled because the refresh
        // completes asynchronously.
        app.call("setCredentials(\"ada\", \"secret\")");
        app.call("setWidget(1)");

        // today's percent: (60 + 100) / 2
        awaitWidget(widgets, large, v -> shows(v, "80"));
        // The small widget shows the same 80 as its progress bar value.
        assertEquals(80, ((ProgressBar) widgets.getViewFor(small).findViewById(R.id.widget_small_progress)).getProgress());
        // resizing the small widget keeps its mood, also when the host shows the views the widget
        // manager keeps for it afresh
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Resizing with empty options while views are rebuilt from scratch on each update must
        // still leave the progress at 80.
        new GoalifyAppWidgetProviderSmall().onAppWidgetOptionsChanged(ctx, AppWidgetManager.getInstance(ctx), small, new Bundle());
        assertEquals(80, ((ProgressBar) widgets.getViewFor(small).findViewById(R.id.widget_small_progress)).getProgress());
        widgets.setAlwaysRecreateViewsDuringUpdate(false);

        RemoteViewsService.RemoteViewsFactory rows = rowsOf(large);
        // Two rows for the two goals checked above; the row shows the name with its first letter
        // capitalised.
        assertEquals(2, rows.getCount());
        View row = rows.getViewAt(0).apply(ctx, new FrameLayout(ctx));
        assertEquals("Run 5 km", ((TextView) row.findViewById(R.id.widget_row_goalname)).getText().toString());

        // the colour toggle redraws the large widget light
        new GoalifyAppWidgetProviderLarge().onReceive(ctx, new Intent(C_TOGGLE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large));
        // isLight reads the per-widget colour setting that the toggle has just flipped.
        assertTrue(GoalifyAppWidgetProviderLarge.isLight(ctx, large));

        // tapping a row opens the goal in the app, and the page is told
        new GoalifyAppWidgetProviderLarge().onReceive(ctx, new Intent("com.zalvadex.Goalify.OPEN_GOAL_ACTION").putExtra("com.zalvadex.Goalify.EXTRA_ITEM", "g1"));
        // The provider starts the activity from the application context, so the intent is found on
        // the application shadow, carrying the goal id as showgoalid.
        Intent open = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals("g1", open.getStringExtra("showgoalid"));
        // Passing it as a new intent to the running activity must make the page receive
        // WebApp.inject with the goal's URL.
        app.controller.pause().newIntent(open).resume();
        assertNotNull(app.awaitScript("WebApp.inject('http://app.example/goal/g1')"));

        // without credentials the refresh empties the widgets
        app.call("setCredentials(\"\", \"\")");
        // With the credentials emptied, the refresh must clear the widget rather than keep the old
        // data.
        new GoalifyAppWidgetProviderLarge().onReceive(ctx, new Intent("com.zalvadex.Goalify.REFRESH_WIDGET_ACTION"));
        awaitWidget(widgets, large, ServerJobsTest::empty);
    }

    /**
     * Action sent to the large provider to flip one widget between light and dark colours.
     */
    private static final String C_TOGGLE = "com.zalvadex.Goalify.TOGGLE_COLORS_ACTION";

    @Test
    public void withTwoLargeWidgetsTheFirstOnesButtonsStillWork() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int first = widgets.createWidget(GoalifyAppWidgetProviderLarge.class, R.layout.goalify_appwidget_large);
        int second = widgets.createWidget(GoalifyAppWidgetProviderLarge.class, R.layout.goalify_appwidget_large);
        app.call("setCredentials(\"ada\", \"secret\")");
        // Starts the widget refresh directly, not through the page, so both large widgets are
        // filled.
        GoalifyAppWidgetProviderBase.initUpdateWithGetData(ctx, true);
        awaitWidget(widgets, first, v -> shows(v, "80"));
        awaitWidget(widgets, second, v -> shows(v, "80"));

        // The first widget's refresh button must broadcast the refresh action with its own id, not
        // that of the widget created after it.
        widgets.getViewFor(first).findViewById(R.id.widget_button_forcerefresh).performClick();
        assertTrue(shadowOf(app.activity.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.zalvadex.Goalify.REFRESH_WIDGET_ACTION".equals(i.getAction())
                && i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == first));
        app.run(500);
        // The first widget's colour toggle must likewise act on the first widget.
        widgets.getViewFor(first).findViewById(R.id.widget_button_togglecolor).performClick();
        app.run(100);
        assertTrue(GoalifyAppWidgetProviderLarge.isLight(ctx, first));
    }

    @Test
    public void aLongGoalNameInAnyScriptReachesTheWidgetRowWhole() throws Exception {
        // 1000 euro signs take 3 bytes each in UTF-8, over 3000 bytes in all; the row must still
        // show the name unshortened.
        String name = "Lauf " + "\u20ac".repeat(1000);
        server.addUser("bea", "pw", "bea-token");
        server.addGoal("bea", new GoalifyServer.Goal("b1", name, 0, 1, 2, "km", 1, true));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int large = widgets.createWidget(GoalifyAppWidgetProviderLarge.class, R.layout.goalify_appwidget_large);
        app.call("setCredentials(\"bea\", \"pw\")");
        GoalifyAppWidgetProviderBase.initUpdateWithGetData(ctx, true);
        // Waits until the dashboard indicators are shown, meaning data has arrived.
        awaitWidget(widgets, large, v -> !empty(v));

        RemoteViewsService.RemoteViewsFactory rows = rowsOf(large);
        assertEquals(1, rows.getCount());
        View row = rows.getViewAt(0).apply(ctx, new FrameLayout(ctx));
        assertEquals(name, ((TextView) row.findViewById(R.id.widget_row_goalname)).getText().toString());
    }

    @Test
    public void dueDaysCountWholeDaysAcrossADaylightSavingChange() {
        // The default time zone is global to the JVM, so it is restored in finally for the tests
        // that follow.
        TimeZone was = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // clocks go forward on 28 March 2027, so that day has 23 hours
            Calendar c = Calendar.getInstance();
            // From 20:00 to 09:00 two calendar days later is normally 37 hours, but here 36.
            // Counted in whole elapsed 24-hour periods, 36 / 24 = 1.5 gives 1, while calendar days
            // give the expected 2.
            c.set(2027, Calendar.MARCH, 29, 9, 0);
            Date due = c.getTime();
            c.set(2027, Calendar.MARCH, 27, 20, 0);
            assertEquals(2, H.getDayOffset(due, c.getTime()));
        } finally {
            TimeZone.setDefault(was);
        }
    }

    @Test
    public void aRefusedLoginEmptiesTheWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int large = widgets.createWidget(GoalifyAppWidgetProviderLarge.class, R.layout.goalify_appwidget_large);
        app.call("setCredentials(\"ada\", \"secret\")");
        GoalifyAppWidgetProviderBase.initUpdateWithGetData(ctx, true);
        awaitWidget(widgets, large, v -> shows(v, "80"));

        // A wrong password must empty the widget that showed 80 a moment before.
        app.call("setCredentials(\"ada\", \"wrong\")");
        GoalifyAppWidgetProviderBase.initUpdateWithGetData(ctx, true);
        awaitWidget(widgets, large, ServerJobsTest::empty);
    }

    @Test
    public void anEnqueuedUploadIsPresignedPutAndComplete() throws Exception {
        // The base64 field holds the file content that the server stores, checked below as hello;
        // the expiry lies far in the future.
        String meta = "{\"uploadId\":\"u1\",\"absolutePath\":\"ada/photo.jpg\",\"fileName\":\"photo.jpg\",\"mimeType\":\"image/jpeg\","
                + "\"authorizerJWT\":\"ada-token\",\"expires\":\"2099-01-01T00:00:00.000Z\",\"base64\":\"aGVsbG8=\"}";
        app.call("enqueueUpload('" + meta + "', \"onEnqueued\", \"onFailed\")");
        // The enqueue callback comes first, then a script that reports state complete.
        assertNotNull(app.awaitScript("onEnqueued({"));
        assertNotNull(app.awaitScript("\"state\":\"complete\""));
        GoalifyServer.Upload stored = server.upload("ada/photo.jpg");
        assertEquals("hello", new String(stored.bytes()));
        assertEquals("image/jpeg", stored.contentType());
        // Once complete, the metadata json stays under uploads while the data file is removed.
        assertTrue(new File(ctx.getFilesDir(), "uploads/u1.json").exists());
        assertTrue(!new File(ctx.getFilesDir(), "uploads/u1.data").exists());

        // past its expiry a completed upload stays complete when the queue runs again
        String soon = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now().plusSeconds(3));
        // The same metadata with new ids and an expiry 3 s away; after 7 s of looper time, well
        // past the expiry, the stored json must still say complete.
        app.call("enqueueUpload('" + meta.replace("u1", "u2").replace("photo.jpg", "photo2.jpg").replace("2099-01-01T00:00:00.000Z", soon) + "', \"onEnqueued\", \"onFailed\")");
        assertNotNull(app.awaitScript("{\"uploadId\":\"u2\",\"state\":\"complete\""));
        app.run(7000);
        String json = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "uploads/u2.json").toPath()));
        assertTrue(json, json.contains("\"state\":\"complete\""));
    }

    @Test
    public void presignRefusedFailsTheUploadAndServerBusyRetriesIt() throws Exception {
        String meta = "{\"uploadId\":\"%s\",\"absolutePath\":\"ada/%s\",\"fileName\":\"f\",\"mimeType\":\"text/plain\","
                + "\"authorizerJWT\":\"%s\",\"expires\":\"2099-01-01T00:00:00.000Z\",\"base64\":\"aGVsbG8=\"}";
        // A token that does not belong to the path's user makes the presign fail, and the upload
        // reaches state failed.
        app.call("enqueueUpload('" + String.format(meta, "bad", "bad", "stolen-token") + "', \"onEnqueued\", \"onFailed\")");
        assertNotNull(app.awaitScript("\"state\":\"failed\""));

        // With no pending uploads allowed, the server turns the upload away; it goes back to ready
        // with an error count of 1 instead of failing.
        server.setMaxPendingUploads(0);
        app.call("enqueueUpload('" + String.format(meta, "busy", "busy", "ada-token") + "', \"onEnqueued\", \"onFailed\")");
        app.run(3000);
        String json = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "uploads/busy.json").toPath()));
        assertTrue(json, json.contains("\"state\":\"ready\"") && json.contains("\"errors\":1"));
    }

    @Test
    public void theNotificationActionPostsTheTreeNode() throws Exception {
        app.call("setCredentials(\"ada\", \"secret\")");
        // Action 1 with a node id and goal id makes the receiver post to the server for the stored
        // user; the loop polls until the server records the call.
        new NotificationBroadcastReceiver().onReceive(ctx, new Intent().putExtra("action", 1).putExtra("nodeid", "n7").putExtra("goalid", "g1"));
        for (int i = 0; i < 100 && server.nodeCalls.isEmpty(); i++) app.run(50);
        // The recorded call lists the user, node id, goal id and body, here an empty JSON object.
        assertEquals("ada n7 g1 {}", server.nodeCalls.get(0));

        // with the server out of reach a caller's callback hears of it
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Binding a socket and then closing it leaves a port nothing listens on, so the next
            // request is refused.
            AppHarness.pointAt(closed.getLocalPort());
        }
        String[] outcome = {null};
        // samethread for both runner arguments keeps the callbacks on the test thread, so outcome
        // is already set when executeTreeNode returns.
        H.executeTreeNode("n8", "g1", null, C.ERunnerThread.samethread, C.ERunnerThread.samethread, new GCallback() {
            public void success(Object... p) { outcome[0] = "success"; }
            public void error(Object... p) { outcome[0] = "error"; }
            public void cancel(Object... p) { outcome[0] = "cancel"; }
        });
        assertEquals("error", outcome[0]);
    }
}
