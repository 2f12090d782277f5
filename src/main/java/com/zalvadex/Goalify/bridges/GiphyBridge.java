/*
 * Lets web content open a GIF picker dialog and receive the pick through named JavaScript
 * functions. start records the success, cancel and error function names and opens the dialog. The
 * picker's outcome arrives through success, cancel or error, which all funnel into callback; it
 * calls the matching function and then clears all three names. The picker settings are fixed when
 * the class loads, and init must configure the SDK with the key from metadata before a dialog is
 * shown.
 */
package com.zalvadex.Goalify.bridges;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.models.enums.RenditionType;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.Giphy;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import com.google.gson.JsonObject;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.helpers.H;

import java.util.Objects;

public class GiphyBridge {
    private static String APIKEY = "";
    /**
     * Shared by every dialog: G rating, only the gif and recents tabs, downsized renditions, and
     * no confirmation screen after a pick.
     */
    private static final GPHSettings giphysettings = new GPHSettings();
    private static String _success;
    private static String _cancel;
    private static String _error;

    static {
        giphysettings.setRating(RatingType.g);
        giphysettings.setMediaTypeConfig(new GPHContentType[]{GPHContentType.gif, GPHContentType.recents}); // only show gifs and recents
        giphysettings.setRenditionType(RenditionType.downsized); // render content as downsized
        giphysettings.setShowConfirmationScreen(false);
    }

    public static void init() {

        APIKEY = H.getMetaData("giphy_apikey");

        Context context = H.Context();

        Giphy.INSTANCE.configure(context, APIKEY, false);
    }

    private static void showDialog() {
        try {
            MainActivity activity = MainActivity.getActivity();
            if (activity == null) {
                return;
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            GiphyDialogFragment gif = GiphyDialogFragment.Companion.newInstance(giphysettings, APIKEY, false);
            gif.show(manager, "giphy_dialog");
        } catch (Exception e) {
            // A dialog that fails to open is reported through error, which also clears the stored
            // names.
            error();
        }
    }

    /**
     * The success result sent to JavaScript has the shape {id, title, images: {fixed_width: {url,
     * webp, mp4, width, height}, fixed_width_still: {url, width, height}}}. A missing rendition
     * makes requireNonNull throw, which lands in the catch and calls the error function instead.
     */
    private static void callback(String mode, Media gif) {
        try {
            if ("success".equalsIgnoreCase(mode) && H.allStringsFilled(_success) && gif != null) {
                JsonObject result = new JsonObject();
                JsonObject width = new JsonObject();
                Image fixed_width = Objects.requireNonNull(gif.getImages().getFixedWidth());
                width.addProperty("url", fixed_width.getGifUrl());
                width.addProperty("webp", fixed_width.getWebPUrl());
                width.addProperty("mp4", fixed_width.getMp4Url());
                width.addProperty("width", fixed_width.getWidth());
                width.addProperty("height", fixed_width.getHeight());
                JsonObject still = new JsonObject();
                Image fixed_width_still = Objects.requireNonNull(gif.getImages().getFixedWidthStill());
                still.addProperty("url", fixed_width_still.getGifUrl());
                still.addProperty("width", fixed_width_still.getWidth());
                still.addProperty("height", fixed_width_still.getHeight());
                result.add("fixed_width", width);
                result.add("fixed_width_still", still);
                JsonObject selected = new JsonObject();
                selected.addProperty("id", gif.getId());
                selected.addProperty("title", gif.getTitle());
                selected.add("images", result);
                JSBridge.executeFunction(_success, selected);
            } else if ("cancel".equalsIgnoreCase(mode) && H.allStringsFilled(_cancel)) {
                JSBridge.executeFunction(_cancel);
            } else {
                if (H.allStringsFilled(_error)) {
                    JSBridge.executeFunction(_error);
                }
            }
        } catch (Exception ignore) {
            if (H.allStringsFilled(_error)) {
                JSBridge.executeFunction(_error);
            }
        }

        // Runs on every path, ending the request so the next start is accepted.
        _error = _cancel = _success = null;
    }

    public static void success(Media gif) {
        callback("success", gif);
    }

    public static void cancel() {
        callback("cancel", null);
    }

    public static void error() {
        callback("error", null);
    }

    public static void start(String onSuccess, String onCancel, String onError) {
        // While a request is pending, judged by _success, a new start reports through its own
        // onError and leaves the pending names in place.
        if (H.allStringsFilled(_success)) {
            JSBridge.executeFunction(onError);
            return;
        }
        _success = onSuccess;
        _cancel = onCancel;
        _error = onError;
        showDialog();
    }
}
