/*
 * Hands FCM data messages straight to FCMService.onMessageReceived and checks what the app does
 * with them, depending on whether the activity is in the foreground. In the background it posts a
 * notification on a channel chosen by the payload key. When visible, it passes the message to the
 * page and removes its notification. Notification permission is granted before each test, and the
 * activity's state is set through the harness controller, so the order of pause, stop, restart and
 * resume decides which path runs. The tests also cover cancelling by tag from the page, failed
 * device registration, and local notifications.
 */
package com.zalvadex.Goalify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvadex.Goalify.fcm.FCMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Push messages as Firebase delivers them: shown, handed to the page, opened. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Notification part of a message: title, body and a collapse key; the cancel test shows that
     * the collapse key is the tag the page cancels by.
     */
    private static final String GOALIFY_MESSAGE = "{\"title\":\"Goalify\",\"body\":\"Time to run\",\"collapsekey\":\"run\"}";
    private static final String CHAT_PAYLOAD = "{\"channelId\":\"c1\",\"channelName\":\"Runners\",\"senderName\":\"Bob\",\"senderId\":\"b\"}";

    private AppHarness app;

    @Before
    public void startWithNotificationsAllowed() {
        app = AppHarness.start().pageReady();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Each delivery sets up a new service, so nothing kept in a service instance survives between
     * deliveries. The notification JSON travels under $notification and the payload under the
     * given key.
     */
    private static void deliver(String notification, String key, String payload) {
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(new RemoteMessage.Builder("goalify@fcm").addData("$notification", notification).addData(key, payload).build());
    }

    private List<Notification> shown() {
        ShadowNotificationManager nm = shadowOf(app.activity.getSystemService(NotificationManager.class));
        return nm.getAllNotifications();
    }

    @Test
    public void inTheBackgroundAGoalifyMessageIsShownAndItsTapReachesThePage() {
        // Pausing and stopping puts the app in the background, so the delivery posts a
        // notification instead of calling the page.
        app.controller.pause().stop();
        deliver(GOALIFY_MESSAGE, "goalify", "{\"goal\":\"g1\"}");
        List<Notification> shown = shown();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("goalify", n.getChannelId());
        assertEquals("Time to run", n.extras.getString(Notification.EXTRA_TEXT));

        // The PendingIntent's saved intent is what a tap would launch. Passing it as a new intent
        // and resuming must hand the message to the page with 32768 as the third argument, unlike
        // the 2 seen when the app is visible.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        app.controller.newIntent(tap).restart().start().resume();
        assertNotNull(app.awaitScript("WebApp.handleRemoteNotification('Time to run', {\"goal\":\"g1\"}, 32768, 'Goalify');"));
    }

    @Test
    public void inTheBackgroundAChatMessageIsShownInChatStyle() {
        app.controller.pause().stop();
        // The $autumnCPL key routes the message to the autumn channel and a MessagingStyle built
        // from the chat payload.
        deliver("{\"title\":\"Runners\",\"body\":\"See you at 7\"}", "$autumnCPL", CHAT_PAYLOAD);
        Notification n = shown().get(0);
        assertEquals("autumn", n.getChannelId());
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals("Runners", style.getConversationTitle().toString());
        assertEquals("Bob", style.getMessages().get(0).getPerson().getName().toString());
        assertEquals("See you at 7", style.getMessages().get(0).getText().toString());
    }

    @Test
    public void whenVisibleTheMessageGoesToThePageAndItsNotificationIsCancelled() {
        app.controller.pause().stop();
        deliver(GOALIFY_MESSAGE, "goalify", "{}");
        assertEquals(1, shown().size());
        // Resuming first makes the app visible, so the second message goes to the page, and the
        // notification posted earlier is cancelled as well, leaving none.
        app.controller.restart().start().resume();
        deliver(GOALIFY_MESSAGE, "goalify", "{\"goal\":\"g2\"}");
        assertNotNull(app.awaitScript("WebApp.handleRemoteNotification('Time to run', {\"goal\":\"g2\"}, 2, 'Goalify');"));
        assertEquals(0, shown().size());
    }

    @Test
    public void thePageCancelsAMessageByItsTagAsSent() {
        app.controller.pause().stop();
        // The collapse key is Run with a capital R, and the page cancels with exactly that string.
        deliver("{\"title\":\"Goalify\",\"body\":\"Time to run\",\"collapsekey\":\"Run\"}", "goalify", "{}");
        assertEquals(1, shown().size());
        app.call("cancelNotification(\"Run\")");
        assertEquals(0, shown().size());
    }

    @Test
    public void registeringWithoutGooglesTokenServerUnsubscribesTheDevice() {
        // Firebase started from the app's own resources, so the token request is what fails
        assertEquals("goalify-app", FirebaseApp.getInstance().getOptions().getProjectId());
        // The token request fails, and the page must end up told to unsubscribe the device.
        app.call("registerDevice()");
        assertNotNull(app.awaitScript("WebApp.unsubscribeDevice()"));
    }

    @Test
    public void localNotificationsShowAndGoOnResume() {
        // Turning the loading indicator on posts one notification on the network channel, which
        // resuming removes.
        app.call("setLoadingIndicatorTo(true)");
        StatusBarNotification[] active = app.activity.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals("network", active[0].getNotification().getChannelId());
        app.controller.pause().resume();
        assertTrue(shown().isEmpty());

        // an upload still waiting when the app is left is told in a notification, gone on return
        app.call("enqueueUpload('{\"uploadId\":\"w1\",\"fileName\":\"a\",\"mimeType\":\"text/plain\",\"expires\":\"2099-01-01T00:00:00.000Z\",\"base64\":\"aGk=\"}', \"onEnqueued\", \"onFailed\")");
        // Pausing the upload at once keeps it waiting when the activity pauses; 5.5 s of looper
        // time lets the waiting-upload notification be posted.
        app.call("pauseUpload(\"w1\", \"onPaused\", \"onPauseFailed\")");
        app.controller.pause();
        app.run(5500);
        assertEquals("network", shown().get(0).getChannelId());
        app.controller.resume();
        assertTrue(shown().isEmpty());
    }
}
