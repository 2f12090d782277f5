/*
 * Bridges a WebView file-chooser request to an activity-for-result launch and hands the picked
 * URIs back to the WebView. createCallback starts the chooser intent with C.FILE_OPEN_REQUEST and
 * stores the WebView's callback together with the requesting view (main or modal) in static
 * fields. checkActivityResult later answers that stored callback and clears it. cancel answers it
 * with null. These static fields are the only shared state, so only one chooser can be pending at
 * a time, and every path that answers the callback also clears the stored reference.
 */
package com.zalvadex.Goalify.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.zalvadex.Goalify.MainActivity;

import java.util.Objects;

public class FileOpenHelper {
    public enum EFileOpenSource {
        main, modal, none
    }

    private static ValueCallback<Uri[]> fileChooserCallback;
    private static EFileOpenSource sourceView;

    /**
     * True only while a callback is pending and it was opened by the given view, letting each view
     * ask about its own chooser.
     */
    public static boolean isWaiting(EFileOpenSource source) {
        return fileChooserCallback != null && source == sourceView;
    }

    /**
     * Always returns true. When nothing is pending, it does nothing. A non-OK result or a null
     * intent leaves results null, which the WebView treats as a cancelled choice.
     */
    public static boolean checkActivityResult(int resultCode, Intent intent) {
        if (fileChooserCallback == null) return true;

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            try {
                ClipData clip = intent.getClipData();
                // A multi-select result arrives as ClipData with no single data URI. Example:
                // three picked files give a three-element array built from clip items 0 to 2.
                // Otherwise the single data URI is wrapped in a one-element array.
                if (intent.getData() == null && clip != null) {
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
                } else {
                    results = new Uri[]{intent.getData()};
                }
            } catch (Exception ignored) {
            }
        }
        // The callback is answered before the fields are cleared, so a failing parse still reaches
        // the WebView, just with a null result.
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
        sourceView = EFileOpenSource.none;
        return true;
    }

    public static void cancel(EFileOpenSource source) {
        try {
            // Only the view that opened the pending chooser can cancel it. A cancel from the other
            // view leaves the callback waiting.
            if (sourceView != source) return;
            if (fileChooserCallback == null) return;
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        } catch (Exception ignored) {
        }
    }

    public static boolean createCallback(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params, EFileOpenSource source) {
        return createCallback(callback, params, source, null);
    }

    public static boolean createCallback(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params, EFileOpenSource source, String action) {
        try {
            MainActivity act = Objects.requireNonNull(MainActivity.getActivity());
            // One pending chooser at a time, from either view, so none is left unanswered.
            if (fileChooserCallback != null) return false;

            // The GCallback's success is invoked directly, so the launch runs synchronously on the
            // calling thread. Its error and cancel paths answer the WebView with null.
            new GCallback() {
                @Override
                public void success(Object... data) {
                    try {
                        Intent intent = params.createIntent();
                        act.startIntentForResult(intent, C.FILE_OPEN_REQUEST);
                        // The callback is stored only after startIntentForResult returns without
                        // throwing. If the launch fails, the WebView is answered with null at once
                        // and nothing stays pending.
                        fileChooserCallback = callback;
                        sourceView = source;
                    } catch (Exception e) {
                        callback.onReceiveValue(null);
                        fileChooserCallback = null;
                        sourceView = EFileOpenSource.none;
                    }
                }

                @Override
                public void error(Object... data) {
                    callback.onReceiveValue(null);
                }

                @Override
                public void cancel(Object... data) {
                    callback.onReceiveValue(null);
                }
            }.success();

            return true;
        } catch (Exception e) {
            fileChooserCallback = null;
            sourceView = EFileOpenSource.none;
        }
        return false;
    }
}
