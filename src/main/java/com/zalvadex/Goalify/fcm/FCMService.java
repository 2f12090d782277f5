/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications, or hands
 * them to the web app through JSBridge while MainActivity is visible. onMessageReceived builds a
 * GNotification from the message. Messages carrying "$autumnCPL" go to the chat handler, which
 * accumulates messages per chat channel in one MessagingStyle notification; messages carrying
 * "goalify" or "$goalifyCPL" go to the plain handler. Both handlers end in displayNotification or
 * cancelMessage. The static notificationManager and YOU are set by initNotifications, which entry
 * points call lazily while the manager is null, and getMessageId maps a tag to a stable id so
 * posting and cancelling the same tag hit the same notification.
 */
package com.zalvadex.Goalify.fcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.bridges.JSBridge;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.GCallback;
import com.zalvadex.Goalify.helpers.H;
import com.zalvadex.Goalify.system.PermissionManager;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends com.google.firebase.messaging.FirebaseMessagingService{
    public static final String CHANNEL_ID_GOALIFY = "goalify";
    public static final String CHANNEL_ID_AUTUMN = "autumn";
    public static final String CHANNEL_ID_NETWORKINDICATOR = "network";
    /**
     * Source of ids for untagged notifications; it starts at the lower request bound and
     * getMessageId resets it to that bound when it reaches the upper one.
     */
    private static final AtomicInteger messageid = new AtomicInteger(C.NOTIFICATION_REQUEST_LOWER);
    /**
     * The local user, used as the owner of new MessagingStyle conversations; each
     * initNotifications call rebuilds it with a new random key.
     */
    private static Person YOU = null;
    /**
     * Name given to status-line senders: empty from Android 10 on, a zero-width space on older
     * versions.
     */
    private static final String BOTNAME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "" : "\u200B";

    public static NotificationManager notificationManager = null;

    public static boolean initNotifications(Context context){
        try {
            // YOU is built before the permission check, so it is set even when this method returns
            // false for lack of permission.
            YOU = new Person.Builder()
                    .setName(context.getString(R.string.you))
                    .setBot(false)
                    .setIcon(null)
                    .setKey(UUID.randomUUID().toString())
                    .build();
            if (!PermissionManager.checkPermissions(Manifest.permission.POST_NOTIFICATIONS))
                return false;

            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The three channel ids are the constants above; displayNotification uses the chat
            // channel for chat messages and the main channel for everything else.
            NotificationChannel mainChannel = new NotificationChannel(CHANNEL_ID_GOALIFY, "Goalify", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel autumnChannel = new NotificationChannel(CHANNEL_ID_AUTUMN, "Goalify Chat", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel networkChannel = new NotificationChannel(CHANNEL_ID_NETWORKINDICATOR, "Goalify Sync", NotificationManager.IMPORTANCE_LOW);
            // The sync channel is low importance, with its sound and vibration cleared.
            networkChannel.setSound(null, null);
            networkChannel.setVibrationPattern(null);

            notificationManager.createNotificationChannel(mainChannel);
            notificationManager.createNotificationChannel(autumnChannel);
            notificationManager.createNotificationChannel(networkChannel);

            return (notificationManager != null);
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * On Android 13 and later the notification permission is requested first. When
     * requestPermission returns true the success path runs at once; otherwise registration waits
     * for the callback's success, and cancel or error do nothing. Older versions register
     * directly.
     */
    public static void registerDevice(final Context context){
        GCallback callback = new GCallback() {
            @Override
            public void success(Object... args) {
                registerDeviceInternal(context);
            }

            @Override
            public void cancel(Object... args) {
            }

            @Override
            public void error(Object... args) {
            }
        };
        HashMap<String, String> permissions = new HashMap<String, String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.put(Manifest.permission.POST_NOTIFICATIONS, context.getString(R.string.reason_notification));
            if (PermissionManager.requestPermission(permissions, callback)) {
                callback.success();
                return;
            } else {
                return;
            }
        } else {
            registerDeviceInternal(context);
        }

    }

    /**
     * Registers the device's FCM messaging token with the server when notifications are enabled,
     * otherwise unregisters the device.
     */
    private static void registerDeviceInternal(final Context context){
        try {
            NotificationManagerCompat compat = NotificationManagerCompat.from(context);
            FirebaseMessaging fb = FirebaseMessaging.getInstance();
            if (compat.areNotificationsEnabled()){
                // Auto init is switched back on here because the disabled-notifications branch
                // below turns it off.
                if (!fb.isAutoInitEnabled())
                    fb.setAutoInitEnabled(true);
            } else {
                //remove messaging token from server
                H.unregisterDevice();
                //disable firebase autoinit
                fb.setAutoInitEnabled(false);
                return;
            }

            // The token arrives asynchronously; a failed task, a null token or an exception inside
            // the listener all lead to unregistering instead of registering.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        H.unregisterDevice();
                    } else {
                        H.registerDeviceWithServer(task.getResult(), H.getDeviceModel());
                    }
                } catch (Exception ignored) {
                    //could not retrieve token, so remove token
                    H.unregisterDevice();
                }
            });
        } catch (Exception err){
            //could not retrieve push notification status from Android, so remove token
            H.unregisterDevice();
        }
    }

    /**
     * Lazily initialises the manager first and gives up quietly when that fails, as when the
     * permission is missing.
     */
    public static void cancelAllNotifications(Context context){
        try {
            if (notificationManager == null){
                if (!initNotifications(context))
                    return;
            }
            notificationManager.cancelAll();
        } catch (Exception err){
        }
    }

    public static void cancelNotification(Context context, String tag){
        try {
            if (notificationManager == null){
                if (!initNotifications(context))
                    return;
            }
            // An empty tag is ignored, since the id needed for cancelling is derived from the tag.
            if (!H.allStringsFilled(tag))
                return;
            int id = getMessageId(tag);
            notificationManager.cancel(tag, id);
        } catch (Exception err){
        }
    }

    /**
     * A filled tag always yields the same id from its hash code, which is what lets
     * cancelNotification and cancelMessage reach a notification posted under that tag.
     * Non-negative hashes below the upper bound are shifted up by that bound, so they land at or
     * above it, outside the counter's range.
     */
    public static int getMessageId(String tag) {
        if (H.allStringsFilled(tag)){
            int hash = tag.hashCode();
            if (hash < C.NOTIFICATION_REQUEST_UPPER)
                hash += C.NOTIFICATION_REQUEST_UPPER;
            return hash;
        }
        // Untagged notifications take the next counter value; once it reaches the upper bound the
        // counter resets, so the next id is the lower bound plus one.
        int m = messageid.incrementAndGet();
        if (m >= C.NOTIFICATION_REQUEST_UPPER) {
            messageid.set(C.NOTIFICATION_REQUEST_LOWER);
            m = messageid.incrementAndGet();
        }
        return m;
    }
    @NonNull
    private CharSequence fromHtml(String html) {
        CharSequence text;
        // FROM_HTML_MODE_LEGACY exists only from Android 7 on; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }
        return text;
    }

    private Uri getSoundFromNotification(GNotification gnotification) {
        Uri notificationSoundUri = null;
        try {
            if (H.allStringsFilled(gnotification.getSound())) {
                // The sound name is resolved as a raw resource. A missing name or a failed lookup
                // returns null, which makes displayNotification fall back to the default sound.
                notificationSoundUri = H.getURIforResource(this, gnotification.getSound(), "raw");
                return notificationSoundUri;
            }
        } catch (Exception err) {}
        return notificationSoundUri;
    }

    private int getIconFromNotification(GNotification gNotification, int defaultIcon){
        if (H.allStringsFilled(gNotification.getIcon())) {
            // The icon name is resolved as a drawable in this package; getIdentifier returns 0 for
            // unknown names, which keeps the default icon.
            int resourceId = this.getResources().getIdentifier(gNotification.getIcon(), "drawable", this.getPackageName());
            if (resourceId != 0)
                defaultIcon = resourceId;
        }
        return defaultIcon;
    }

    private StatusBarNotification getActiveNotification(String tag){
        if (notificationManager != null && H.allStringsFilled(tag)) {
            // Compares tags ignoring case and returns the first match. Returns null when the
            // manager is not initialised or the tag is empty.
            for (StatusBarNotification sbn : notificationManager.getActiveNotifications()){
                if (tag.equalsIgnoreCase(sbn.getTag()))
                    return sbn;
            }
        }
        return null;
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Without the notification permission the message is dropped entirely, including the
        // hand-off to a visible app.
        if (!PermissionManager.checkPermissions(Manifest.permission.POST_NOTIFICATIONS))
            return;
        Map<String, String> data = message.getData();

        if (notificationManager == null){
            if (!initNotifications(this))
                return;
        }

        // In debug, write some values to the log.
        if (GoalifyApplication.isDebuggable()) {
            // Both times are in whole seconds: a message sent at 1000 s and received at 1003 s
            // logs a diff of 3.
            long msgtime = message.getSentTime()/1000;
            long ntime = System.currentTimeMillis()/1000;
            appendToMessageLog(String.format("sent: %d    received: %d   diff: %d \n", msgtime, ntime, ntime - msgtime));
        }

        //get notification data
        GNotification gnotification = null;
        if (data.containsKey("$notification")) {
            // A "$notification" JSON entry in the data takes priority over the FCM notification
            // block.
            gnotification = GNotification.FromJSON(data.get("$notification"));
            //no need to carry this is the Map so remove it
            data.remove("$notification");
        } else {
            gnotification = GNotification.FromNotification(message.getNotification(), data);
        }

        //no gnotification data? nothing to do then disappear
        if (gnotification == null)
            return;

        //See if this message has additional autumn data (content is in notification)
        if (data.containsKey("$autumnCPL")) {
            // Chat messages are handled exclusively: a message that also carries Goalify keys
            // never reaches the Goalify handler.
            handleAutumnMessage(gnotification, data);
            return;
        }

        //See if this message has Goalify data (content is in notification)
        if (data.containsKey("goalify") || data.containsKey("$goalifyCPL")) {
            handleGoalifyMessage(gnotification, data);
        }
    }

    private void handleAutumnMessage(GNotification gnotification, Map<String, String> data) {
        final String body = H.coalesceS(gnotification.getBody(), "");
        final String title = H.coalesceS(gnotification.getTitle(), this.getString(R.string.app_name));
        final int icon = getIconFromNotification(gnotification, R.drawable.ic_autumn);
        final String messageCPL = data.get("$autumnCPL");
        final JSONObject messageJSON;
        final String channelId;
        final String channelName;
        final String user;
        final String channelTemplate;
        final boolean dm;
        final boolean statusLine;
        final String botImageURL;
        final String senderId;
        final String key;
        try {
            messageJSON = new JSONObject(messageCPL);
            channelId = messageJSON.has("channelId") ? H.coalesceS(messageJSON.getString("channelId"), "") : "";
            user = messageJSON.has("senderName") ? messageJSON.getString("senderName") : "";
            channelName = messageJSON.has("channelName") ? messageJSON.getString("channelName") : "";
            channelTemplate = messageJSON.has("channelTemplate") ? messageJSON.getString("channelTemplate") : "";
            // A conversation counts as direct when its template is "private" in any case or it has
            // no channel name. Template "group" named "Team" is a group chat, while template
            // "group" with an empty name counts as direct.
            dm = (("private".equalsIgnoreCase(channelTemplate) || !H.allStringsFilled(channelName)));
            statusLine = messageJSON.optBoolean("statusMessage", false);
            botImageURL = messageJSON.optString("senderImage", "");
            // senderId falls back to the sender name and key to the channel name when those fields
            // are absent.
            senderId = messageJSON.optString("senderId", user);
            key = messageJSON.optString("channelId", channelName);
        } catch (JSONException e){
            // Malformed chat JSON drops the message without showing anything.
            return;
        }

        // While the app is in front, the body goes to the web app's handler and any notification
        // already shown for this channel is removed instead of posting a new one.
        if (MainActivity.isActivityVisible()) {
            if (H.allStringsFilled(body)) {
                JSBridge.executeFunctionNoSignal("WebApp.handleAutumnRemoteNotification", body, messageJSON, C.ERemoteMessageAction.JSRemoteActionDisplay.getValue());
            }
            cancelMessage(channelId);
        } else {
            // Group chats are titled with the channel name; direct or nameless conversations use
            // the sender name, then the notification title.
            final String conversationTitle = (H.allStringsFilled(channelName)  && !dm) ? channelName : (H.allStringsFilled(user) ? user : title);
            // An active notification for this channel has its MessagingStyle extracted and
            // extended, so successive messages pile up in one notification. Otherwise a new style
            // owned by YOU is started.
            StatusBarNotification sbn = getActiveNotification(channelId);
            NotificationCompat.MessagingStyle messagingStyle = sbn != null
                    ? NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification())
                    : new NotificationCompat.MessagingStyle(YOU).setConversationTitle(conversationTitle).setGroupConversation(!dm);

            // Status lines come from a bot person keyed by the channel and using the notification
            // image as icon. Normal messages use the sender's id, name and sanitized avatar URL.
            Person sender = new Person.Builder()
                    .setBot(statusLine)
                    .setKey(statusLine ? key : senderId)
                    .setIcon(AvatarCache.getIcon(this, statusLine ? gnotification.getImage() : H.sanitizeUrl(botImageURL)))
                    .setName(statusLine ? BOTNAME : user)
                    .build();

            // Status-line text is wrapped in italics and rendered from HTML; normal message bodies
            // are added as plain text.
            messagingStyle.addMessage(statusLine ? fromHtml(String.format("<i>%s</i> ", body)) : body, System.currentTimeMillis(), sender);
            // The channel id serves as the tag, so this post replaces the channel's earlier
            // notification; the notification image also becomes the large icon.
            displayNotification(C.ENotificationType.autumn, body, body, messagingStyle, conversationTitle, messageCPL, icon, null, channelId,  AvatarCache.getBitmap(this, gnotification.getImage()));
        }
    }

    private void handleGoalifyMessage(GNotification gnotification, Map<String, String> data){
        final String body = H.coalesceS(gnotification.getBody(), "");
        final String title = H.coalesceS(gnotification.getTitle(), this.getString(R.string.app_name));
        final Uri sound = getSoundFromNotification(gnotification);
        final int icon = getIconFromNotification(gnotification, R.drawable.ic_notification_white);
        final String tag = gnotification.getTag();
        JSONObject messageJSON = null;
        // The "goalify" key wins over "$goalifyCPL" when both are present.
        String messageCPL = data.get(data.containsKey("goalify") ? "goalify" : "$goalifyCPL");

        try {
            // Missing, empty or unparsable payloads become an empty JSON object, so the web app
            // handler always receives an object.
            if (messageCPL == null || messageCPL.length()< 1){
                messageJSON = new JSONObject();
            } else {
                messageJSON = new JSONObject(messageCPL);
            }
        } catch (JSONException err){
            messageJSON = new JSONObject();
        }
        if (MainActivity.isActivityVisible()) {
            if (H.allStringsFilled(body)) {
                JSBridge.executeFunctionNoSignal("WebApp.handleRemoteNotification", body, messageJSON, C.ERemoteMessageAction.JSRemoteActionDisplay.getValue(), gnotification.getTitle());
            }
            cancelMessage(tag);
        } else {
            // No style and no separate display text are passed, so the body is shown as a plain
            // single notification.
            displayNotification(C.ENotificationType.goalify, body, null, null, title, messageCPL, icon, sound, tag, AvatarCache.getBitmap(this, gnotification.getImage()));
        }
    }

   @Override
    public void onNewToken(@NonNull String s) {
    }

    private void displayNotification(C.ENotificationType notificationType, String text, CharSequence notificationText, NotificationCompat.Style style, String title, String data, int icon, Uri sound, String tag, Bitmap bmpicon) {
        // An empty body cancels any notification with this tag instead of posting a blank one.
        if (!H.allStringsFilled(text)) {
            cancelMessage(tag);
            return;
        }
        String channelId = CHANNEL_ID_GOALIFY;
        switch (notificationType){
            case autumn:
                channelId = CHANNEL_ID_AUTUMN;
                break;
            default:
        }
        // Create a pending intent to get triggered when the user taps the notification
        int id = getMessageId(tag);
        Intent startupIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startupIntent.putExtra(C.DATA_NOTIFICATION_GOALIFY, "true");
        startupIntent.putExtra("notificationtype", notificationType.getValue());
        startupIntent.putExtra("message", text);
        startupIntent.putExtra("messagetitle", title);
        startupIntent.putExtra("payload", data);

        // The notification id doubles as the request code, so each id gets its own PendingIntent
        // and FLAG_UPDATE_CURRENT refreshes the extras when the same tag is posted again.
        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), id, startupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // When notificationText is given it replaces text as the displayed content; text itself
        // still goes into the intent extras.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSmallIcon(icon)
                .setContentText(notificationText != null ? notificationText : text);
        if (style != null)
            mBuilder.setStyle(style);
        // A custom sound replaces only the default sound; vibration stays on the default in both
        // branches.
        if (sound != null) {
            mBuilder.setSound(sound);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }

        if (bmpicon != null) {
            mBuilder.setLargeIcon(bmpicon);
        }

        // Display the notification
        if (H.allStringsFilled(tag)) {
            // Tagged notifications are posted under the tag plus its derived id, matching what
            // cancelMessage and getActiveNotification look for.
            notificationManager.notify(tag, id, mBuilder.build());
        } else {
            notificationManager.notify(id, mBuilder.build());
        }
    }

    /**
     * Relies on notificationManager already being set, which holds on the onMessageReceived path
     * after its lazy initialisation.
     */
    private void cancelMessage(String tag){
        if (H.allStringsFilled(tag)) {
           int id = getMessageId(tag);
           notificationManager.cancel(tag, id);
        }
    }

    private void appendToMessageLog(String message){
        try {
            // Appends to messagelog.txt in app-private storage; any write error is ignored.
            FileOutputStream f = openFileOutput("messagelog.txt", MODE_APPEND);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(f);
            outputStreamWriter.write(message);
            outputStreamWriter.flush();
            outputStreamWriter.close();

        } catch (Exception e) {}
    }
}
