/*
 * Shows a second WebView with a cancel button as an overlay pane on the activity's root layout,
 * and removes it again. For online URLs, openModalBrowserView first resolves HTTP redirects on the
 * calling thread and then posts the view building to the main looper. The pane's presence in the
 * view tree, found by its id, is the only state. It keeps a second pane from being added and lets
 * resizeModalBrowserView and closeModalBrowserView find the pane. Closing is refused while a file
 * selection started from the pane is still pending.
 */
package com.zalvadex.Goalify.bridges;

import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.FileOpenHelper;
import com.zalvadex.Goalify.helpers.H;

import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("WeakerAccess")
public class ModalBrowser {
    /**
     * Margins in units converted by C.L; on tablets the side margin is replaced by a quarter of
     * the screen width.
     */
    private static final int LRMARGIN = 0;
    private static final int TOPMARGIN = 0;
    private static final int BOTTOMMARGIN = 5;

    /// If modal browser is active
    public static boolean isActive() {
        MainActivity activity = MainActivity.getActivity();
        return (activity != null) && (activity.findViewById(R.id.modalbrowserpane) != null);
    }

    /// Open modal browser view
    static void openModalBrowserView(final String url, final boolean offlineUrl, final boolean allowFileChooser) {
        MainActivity activity = MainActivity.getActivity();
        if (activity == null) return;

        // The redirect lookup is a network round trip that blocks the caller. On any failure it
        // gives null, and finalURL falls back to the original url.
        final String resolvedURL = offlineUrl ? url : getRedirectedUrl(url, 0);
        final String finalURL = H.allStringsFilled(resolvedURL) ? resolvedURL : url;

        // Posted to the main looper because views must be built on the UI thread.
        new Handler(activity.getMainLooper()).post(() -> openModalBrowserViewInternal(finalURL, offlineUrl, allowFileChooser));
    }

    /// Follow redirections and return final URL (recursive)
    private static String getRedirectedUrl(final String url, final int recursion_level) {
        // Sends a GET without automatic redirects. A code below 300 makes the URL final, and 300
        // to 400 follows Location recursively. Any other code, an error, or a redirect at level 5
        // gives null, so at most five hops are followed and a sixth redirect returns null.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL(url).openConnection());
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            final int responseCode = connection.getResponseCode();

            if (responseCode >= 300) {
                // Redirect (tail call)
                if (responseCode <= 400 && recursion_level <= 4) {
                    final String head = connection.getHeaderField("Location");
                    connection.disconnect();
                    // Set to null so finally does not disconnect this connection a second time.
                    connection = null;
                    // A relative Location is resolved against this URL. A missing Location header
                    // gives null, new URL then throws, and the result is null.
                    return getRedirectedUrl(new URL(new URL(url), head).toString(), recursion_level + 1);
                } else {
                    return null;
                }
            } else {
                return url;
            }
        } catch (Exception ignore) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds only when no pane exists and the root FrameLayout is found, so repeated calls add at
     * most one pane. withNavigation carries the caller's offlineUrl flag.
     */
    private static void openModalBrowserViewInternal(final String url, final boolean withNavigation, final boolean allowFileChooser) {
        MainActivity activity = MainActivity.getActivity();
        if (activity == null) return;

        FrameLayout mRelativeLayout = activity.findViewById(R.id.RelativeLayout1);
        if ((!isActive()) && (mRelativeLayout != null)) {
            int lrmargin = C.L(LRMARGIN);
            if (GoalifyApplication.isTablet()) {
                // A 1600 px wide tablet gets 400 px of padding per side, which leaves an 800 px
                // wide page.
                lrmargin = C.SCREEN_WIDTH / 4;
            }

            LinearLayout mPane = new LinearLayout(activity);
            mPane.setId(R.id.modalbrowserpane);
            mPane.setOrientation(LinearLayout.VERTICAL);
            mPane.setBackgroundColor(ContextCompat.getColor(activity, R.color.goalify_anthracite));
            mPane.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mPane.setPadding(lrmargin, C.L(TOPMARGIN), lrmargin, C.L(BOTTOMMARGIN));

            WebView mWebview = new WebView(activity);
            mWebview.setId(R.id.modalwebview);
            // Height 0 with weight 1 gives the WebView all vertical space the button leaves.
            mWebview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            mWebview.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true cancels each navigation the page starts, so online pages stay
                    // on the loaded URL while offline ones may follow links.
                    return !withNavigation;
                }
            });
            // Without this client, file inputs in the page get no chooser. With it, a selection
            // goes through FileOpenHelper tagged modal, which closeModalBrowserView checks.
            if (allowFileChooser) {
                mWebview.setWebChromeClient(new WebChromeClient() {
                    // Open second Activity for file selection
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                        return FileOpenHelper.createCallback(filePathCallback, fileChooserParams, FileOpenHelper.EFileOpenSource.modal);
                    }
                });
            }
            // Enables JavaScript, DOM storage and databases, plus zoom with on-screen controls,
            // starting zoomed out to the page width.
            final WebSettings ws = mWebview.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setBuiltInZoomControls(true);
            ws.setDatabaseEnabled(true);
            ws.setDisplayZoomControls(true);
            ws.setSupportZoom(true);
            ws.setLoadWithOverviewMode(true);
            mWebview.loadUrl(url);

            final TextView mButton = new TextView(activity);
            mButton.setId(R.id.modalcancelbutton);
            mButton.setText(R.string.cancel);
            mButton.setTextSize(18f);
            mButton.setTextColor(ContextCompat.getColor(activity, R.color.goalify_white));
            mButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.rounded_border));
            mButton.setPadding(C.L(10), C.L(4), C.L(10), C.L(4));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, C.L(5), 0, 0);
            mButton.setLayoutParams(params);

            mPane.addView(mWebview);
            mPane.addView(mButton);
            // Pane and button share one listener, so a tap on the pane's background closes it as
            // well as the button does.
            View.OnClickListener paneClick = view -> ModalBrowser.closeModalBrowserView();
            mPane.setOnClickListener(paneClick);
            mButton.setOnClickListener(paneClick);

            // Adding the pane is what makes isActive() return true.
            mRelativeLayout.addView(mPane);
        }
    }

    /**
     * Resize modal browser view to conform with current keyboard offset
     *
     * @param keyboardHeight Height of the keyboard, 0 if not displayed
     */
    public static void resizeModalBrowserView(final int keyboardHeight) {
        MainActivity activity = MainActivity.getActivity();
        if (activity == null) return;

        LinearLayout mPane = activity.findViewById(R.id.modalbrowserpane);
        View mButton = activity.findViewById(R.id.modalcancelbutton);
        // With no open overlay there is nothing to adjust.
        if ((mPane == null) || (mButton == null)) return;

        ViewGroup.LayoutParams params = mPane.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        int lrmargin = C.L(LRMARGIN);
        if (GoalifyApplication.isTablet()) {
            lrmargin = C.SCREEN_WIDTH / 4;
        }

        final int height;
        // With a 2000 px screen and an 800 px keyboard, the pane becomes 1200 px tall with no
        // vertical padding and no button. A height of 0 or less restores full size, padding and
        // button.
        if (keyboardHeight <= 0) {
            // Remove keyboard height adjustment
            mPane.setPadding(lrmargin, C.L(TOPMARGIN), lrmargin, C.L(BOTTOMMARGIN));
            mButton.setVisibility(View.VISIBLE);
            height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            // Remove top and bottom padding and hide the cancel button while the keyboard is shown
            mPane.setPadding(lrmargin, 0, lrmargin, 0);
            mButton.setVisibility(View.GONE);
            height = C.SCREEN_HEIGHT - keyboardHeight;
        }
        // This runs on every global layout, so only a new height lays the pane out again
        if (params.height != height) {
            params.height = height;
            mPane.setLayoutParams(params);
        }
    }

    public static boolean closeModalBrowserView() {
        MainActivity activity = MainActivity.getActivity();
        // Returns false without closing while FileOpenHelper waits for a file chosen from this
        // pane.
        if ((activity == null) || FileOpenHelper.isWaiting(FileOpenHelper.EFileOpenSource.modal)) {
            return false;
        }

        FrameLayout mRelativeLayout = activity.findViewById(R.id.RelativeLayout1);
        LinearLayout mPane = activity.findViewById(R.id.modalbrowserpane);

        // false here also means there was no pane to close.
        if ((mPane == null) || (mRelativeLayout == null)) {
            return false;
        }

        WebView mWebview = activity.findViewById(R.id.modalwebview);
        if (mWebview != null) {
            // The page is cleared and blanked before removal, and destroy runs only after the
            // WebView is detached from the layout.
            mWebview.clearHistory();
            mWebview.clearCache(true);
            mWebview.loadUrl("about:blank");
        }
        mPane.removeAllViews();
        mRelativeLayout.removeView(mPane);
        if (mWebview != null) mWebview.destroy();
        return true;
    }
}
