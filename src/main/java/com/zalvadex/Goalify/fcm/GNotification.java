/*
 * Holds the displayable fields of an incoming push in one immutable form, whichever part of the
 * FCM message they came from. FromNotification reads the FCM notification block plus "image" and
 * "collapsekey" from the data map, while FromJSON parses a JSON string with the same keys. Both
 * return null on failure, which makes FCMService drop the message. The constructor turns unfilled
 * strings into empty ones and sanitizes the image into a URL, so the string getters never need
 * null checks.
 */
package com.zalvadex.Goalify.fcm;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvadex.Goalify.helpers.H;

import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

class GNotification {
    private final String title;
    private final String body;
    private final String icon;
    private final String sound;
    private final URL image;
    private final String tag;

    private GNotification(String title, String body, String icon, String sound, String image, String tag) {
        this.title = (!H.allStringsFilled(title) ? "" : title);
        this.body = (!H.allStringsFilled(body) ? "" : body);
        this.icon = (!H.allStringsFilled(icon) ? "" : icon);
        this.sound = (!H.allStringsFilled(sound) ? "" : sound);
        // Unlike the string fields, image is passed through sanitizeUrl as is; AvatarCache returns
        // null when given a null URL.
        this.image = H.sanitizeUrl(image);
        // The "collapsekey" value becomes the tag FCMService uses to replace or cancel a
        // notification.
        this.tag = (!H.allStringsFilled(tag) ? "" : tag);
    }

    static GNotification FromNotification(RemoteMessage.Notification notification, Map<String, String> data){
        // A message without an FCM notification block yields null.
        if (notification == null)
            return null;
        try {
            String image = data.getOrDefault("image", "");
            String tag = data.getOrDefault("collapsekey", "");
            return new GNotification(
                    notification.getTitle(),
                    notification.getBody(),
                    notification.getIcon(),
                    notification.getSound(),
                    image,
                    tag);
        } catch (Exception err){
            return null;
        }

    }

    static GNotification FromJSON(String notificationJSON){
        try {
            JSONObject notification = new JSONObject(notificationJSON);
            return new GNotification(
                    notification.has("title") ? notification.getString("title") : "",
                    notification.has("body") ? notification.getString("body") : "",
                    notification.has("icon") ? notification.getString("icon") : "",
                    notification.has("sound") ? notification.getString("sound") : "",
                    notification.has("image") ? notification.getString("image") : "",
                    notification.has("collapsekey") ? notification.getString("collapsekey") : "");
        } catch (Exception err){
            return null;
        }
    }

    String getBody() {
        return body;
    }

    String getTag() {
        return tag;
    }

    String getTitle() {
        return title;
    }

    String getIcon() { return icon; }

    String getSound() {return sound; }

    URL getImage() {return image; }

}
