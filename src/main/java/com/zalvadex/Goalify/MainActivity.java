/*
 * Hosts the app's single WebView, which runs a bundled HTML start page, and connects it to the
 * native bridges, result launchers and system callbacks. onCreate registers the bridges, the
 * download receiver, the result launchers and back handling. onAttachedToWindow and onRestart load
 * or reuse the page, and onResume and onPause resume it or schedule a delayed pause. Launch and
 * new intents are parsed into a notification queue and an injection queue, which
 * processStartupQueues drains into JavaScript on a background thread once the page has finished
 * loading and the activity is resumed. Static fields hold a weak reference to the current instance
 * and its visibility state for code outside the activity.
 */
package com.zalvadex.Goalify;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.preference.PreferenceManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.zalvadex.Goalify.bridges.AndroidBridge;
import com.zalvadex.Goalify.bridges.CameraBridge;
import com.zalvadex.Goalify.bridges.GiphyBridge;
import com.zalvadex.Goalify.bridges.ImageCropper;
import com.zalvadex.Goalify.bridges.JSBridge;
import com.zalvadex.Goalify.bridges.MediaBridge;
import com.zalvadex.Goalify.bridges.ModalBrowser;
import com.zalvadex.Goalify.bridges.StorageBridge;
import com.zalvadex.Goalify.bridges.UploadBridge;
import com.zalvadex.Goalify.fcm.AvatarCache;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.FileOpenHelper;
import com.zalvadex.Goalify.helpers.H;
import com.zalvadex.Goalify.social.SocialBridge;
import com.zalvadex.Goalify.system.BiometricManager;
import com.zalvadex.Goalify.system.PermissionManager;
import com.zalvadex.Goalify.system.SubscriptionPurchases;
import com.zalvadex.Goalify.widget.GoalifyAppWidgetProviderBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GIF selection listener so picks and dismissals from the GIF dialog are forwarded
 * to GiphyBridge.
 */
public class MainActivity extends AppCompatActivity implements GiphyDialogFragment.GifSelectionListener {
    // Activity reference
    private static boolean AlreadyStarted=false;
    /**
     * Static so other classes can reach the live instance through getActivity and getWebview, and
     * weak so a destroyed activity is not kept alive. It is set in onCreate and onResume and
     * cleared in onDestroy, and both getters return null while it is unset.
     */
    private static WeakReference<MainActivity> MainActivity_=null;
    /**
     * Set by activityResumed and cleared by activityPaused; isActivityVisible reports true only
     * while this is set and activityLocked is false.
     */
    private static boolean activityVisible=false;
    /**
     * Recomputed on each resume from the visibility of the lockscreen view, so a resume behind the
     * lock screen does not count as visible.
     */
    private static boolean activityLocked=false;

    // Status variables
    public boolean shouldStopWebView=true;
    /**
     * Set just before an external screen is launched (startIntentForResult, file chooser) so the
     * following onPause skips the pending-upload notification and passes true to
     * JSBridge.willResignActive. onPause and onResume both reset it.
     */
    public boolean preventLockscreen=false;
    /**
     * Set by resumeWebView and checked when a delayed pause from pauseWebView fires, so a resume
     * inside the delay cancels that pause.
     */
    public boolean cancelPause=false;
    /**
     * Decoded key/value pairs from the install referrer, filled asynchronously on first start;
     * LinkedHashMap keeps the referrer's parameter order.
     */
    public Map<String,String> referrerQuery=new LinkedHashMap<>();
    /**
     * Guard for processStartupQueues; compareAndSet lets only one drain thread run at a time, and
     * the thread clears it when done.
     */
    private final AtomicBoolean startUpQueue_=new AtomicBoolean(false);
    /**
     * Immutable record of one queued notification; processStartupQueues passes body, payload,
     * action and title to JavaScript in that order and uses type to pick the handler.
     */
    private static class NotificationData {
        private final JSONObject payload;
        private final int action;
        private final String body;
        private final int type;
        private final String title;

        private NotificationData(final String body,final int action,final JSONObject payload,final int type,final String title) {
            this.payload=payload;this.action=action;
            this.body=H.coalesceS(body,"");
            this.type=type;
            this.title=H.coalesceS(title,"");
        }

        JSONObject getPayload() {
            return payload;
        }

        int getAction() {
            return action;
        }

        String getBody() {
            return body;
        }

        int getType() {
            return type;
        }

        String getTitle() {
            return title;
        }
    }
    /**
     * Concurrent because checkStartupIntent fills it on the main thread while the drain thread
     * polls it.
     */
    private final ConcurrentLinkedQueue<NotificationData> notificationQueue_=new ConcurrentLinkedQueue<>();
    /**
     * Each entry is a string passed to WebApp.inject once the page is active.
     */
    private final ConcurrentLinkedQueue<String> injectionQueue_=new ConcurrentLinkedQueue<>();
    /**
     * loadStartpage(true) sets initializing and clears active, and onPageFinished reverses both.
     * resumeWebView marks the view active only when it is not initializing, so the queues are
     * never drained into a page that has not finished loading.
     */
    private boolean webviewActive_=false, webviewInitializing_=false;
    private WebView webview_=null;
    /**
     * Looks the view up by id on the current instance instead of reading webview_, and returns
     * null when no instance is registered.
     */
    public static WebView getWebview() { return (MainActivity_!=null && MainActivity_.get()!=null) ? (MainActivity_.get().<WebView>findViewById(R.id.webView1)) : null; }
    /**
     * Time of the last back press in ms; onResume resets it to 0 so the first press after resuming
     * never counts as a double press.
     */
    private long lastBackPress_=0L;

    // Splash screen
    public boolean showSplash_=true;

    // Downloader
    private final BroadcastReceiver onDownloadComplete=new BroadcastReceiver() {
        // Fires for every completed download in the system broadcast, not only this app's.
        @Override
        public void onReceive(final Context ctx,final Intent intent) {
            // -1 is the default when the extra is absent, so only real ids reach
            // MediaBridge.openAppChooser.
            final long downloadId=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1L);
            if ( downloadId >= 0L ) MediaBridge.openAppChooser(downloadId);
        }
    };

    // Billing
    public SubscriptionPurchases purchases=null;

    // Permission, activity and media launchers
    private final HashMap<Integer,ActivityResultLauncher<Intent>> launcherMap=new HashMap<>();
    /**
     * Null until registerLaunchers runs in onCreate; startMediaPicker turns that case into a false
     * return.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia=null;
    public static MainActivity getActivity() { return (MainActivity_!=null && MainActivity_.get()!=null) ? MainActivity_.get() : null; }
    /**
     * Keys without a launcher registered in registerLaunchers are ignored silently.
     * preventLockscreen is set before launch so the resulting onPause treats the external screen
     * as part of the app.
     */
    public void startIntentForResult(final Intent intent,final int key) {
        if ( !launcherMap.containsKey(key) ) return;
        preventLockscreen=true;
        Objects.requireNonNull(launcherMap.get(key)).launch(intent);
    }
    /**
     * Returns false when the launcher is unset or launch throws, otherwise true once the picker
     * for images and videos has been requested.
     */
    public boolean startMediaPicker() {
        try {
            Objects.requireNonNull(pickMedia).launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                    .build());
        } catch ( final Exception e ) { return false; }
        return true;
    }

    // Giphy
    @Override
    public void onGifSelected(@NonNull final Media media,final String searchTerm,@NonNull final GPHContentType contentType) { GiphyBridge.success(media); }
    /**
     * A dismissal without a selection is reported to GiphyBridge as a cancel.
     */
    @Override
    public void onDismissed(@NonNull final GPHContentType contentType) { GiphyBridge.cancel(); }
    /**
     * Search terms are not used.
     */
    @Override
    public void didSearchTerm(@NonNull final String term) { }

    //region Event sequence
    //region Activity events
    @Override
    public void onAttachedToWindow() {
        // Call superclass
        super.onAttachedToWindow();

        // Get screen specifications
        C.calculateScreen(this);

        // Load startpage
        loadStartpage(!AlreadyStarted);

        // Attach tree changes
        attachTreeObservers();
        // Set only after the first load, so loadStartpage above got reset=true on the first attach
        // in a process (or after onCreate cleared the flag); later attaches keep the page already
        // loaded.
        AlreadyStarted=true;
    }
    /**
     * finish=false here, so an app-link intent moves the task to the back instead of finishing.
     * Any queued items are replaced and are drained on the next activityResumed.
     */
    @Override
    protected void onNewIntent(@NonNull final Intent intent) {
        super.onNewIntent(intent);
        checkStartupIntent(intent,false);
    }

    /**
     * The reference must be updated first, because activityResumed and its UI-thread work find the
     * instance through getActivity.
     */
    @Override
    protected void onResume() {
        // Call superclass
        super.onResume();

        // Update activity reference
        updateMainActivityReference(this);

        // Resume webview
        resumeWebView();

        // 24HH
        checkTimeFormat();

        // Lockscreen
        shouldStopWebView=true;
        // Both flags are re-armed for the next pause: timers are paused too unless other code
        // clears shouldStopWebView, and the lock-screen exemption applies only to a launch made
        // after this resume.
        preventLockscreen=false;

        // Back press time
        lastBackPress_=0L;

        // Resume orientation
        try {
            // Tablets are held to landscape and other devices to portrait, as in onCreate; a
            // failure to set it is ignored.
            if ( GoalifyApplication.isTablet() ) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } catch ( final Exception ignored ) { }

        // Activity state
        activityResumed();

        // Get screen specifications
        C.calculateScreen(this);

        // Resume file upload
        UploadBridge.resumeQueue();

        // Check for upload bridge notification
        UploadBridge.removePendingNotification();
    }

    /**
     * Re-applies the WebView dark setting and status bar icons when the night mode changes.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        // Call super
        super.onConfigurationChanged(configuration);

        // Check dark mode
        checkDarkMode();
    }

    /**
     * Closes the camera preview, modal browser and cropper before the WebView is paused, so none
     * of them stays open over a paused page.
     */
    @Override
    protected void onPause() {
        // Call super
        super.onPause();

        // Show file upload
        if ( !preventLockscreen ) UploadBridge.showPendingNotification();

        // Pause camera
        CameraBridge.closeCameraPreview(true);

        // Close modal browser and cropper
        ModalBrowser.closeModalBrowserView();
        // The return values are ignored here; handleBackPressed uses them to decide whether back
        // was consumed.
        ImageCropper.closeCrop(false);

        // Pause JS
        if (webview_ != null) {
            // Pause JS timers
            JSBridge.willResignActive(preventLockscreen);
            // Consumed here after being passed to JSBridge.willResignActive, so the exemption
            // covers one pause only.
            preventLockscreen=false;

            // Pause functions
            pauseWebView(shouldStopWebView);
        }

        // Activity state
        activityPaused();

        // Cancel authentication
        BiometricManager.CancelAuthentication();
    }

    /**
     * Only C.PERMISSION_REQUEST results reach PermissionManager; other request codes are left to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,final String[] permissions,final int[] grantResults) {
        // Call superclass
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // Execute permission
        if (requestCode==C.PERMISSION_REQUEST) PermissionManager.executeCallback(permissions,grantResults);
    }

    /**
     * StorageBridge is stopped in onStop and restarted here. loadStartpage(false) keeps the
     * existing page and only makes sure the WebView is set up.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        StorageBridge.start();
        loadStartpage(false);
    }
    //endregion

    //region Tree
    private void attachTreeObservers() {
        // Get layout
        final View rl = findViewById(R.id.RelativeLayout1);
        // All three listeners below are attached to this layout's observer.
        final ViewTreeObserver tvo = rl.getViewTreeObserver();

        // Modify system gesture exclusion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runs on every draw but writes only while no exclusion rect is set, so the rect is
            // applied once per layout. It spans the full width and the top third of
            // C.SCREEN_HEIGHT, for example 0..800 px for a height of 2400, so edge swipes there
            // reach the page instead of system back gestures.
            tvo.addOnDrawListener(() -> {
                try {
                    if (ViewCompat.getSystemGestureExclusionRects(rl).isEmpty() && (C.SCREEN_HEIGHT >= 0) && (C.SCREEN_WIDTH >= 0) && (!(C.SCREEN_DENSITY < 0.0))) {
                        final List<Rect> list = new ArrayList<>();
                        list.add(new Rect(0, 0, C.SCREEN_WIDTH, (C.SCREEN_HEIGHT / 3)));
                        ViewCompat.setSystemGestureExclusionRects(rl, list);
                    }
                } catch (Exception ignored) {
                }
            });
        }

        // Modify view position
        tvo.addOnGlobalLayoutListener(() -> {
            // Modal browser resize
            if (ModalBrowser.isActive())
                ModalBrowser.resizeModalBrowserView(getKeyboardHeight());

                // Keyboard splits
            else if (getKeyboardHeight() > 0)
                JSBridge.executeJavascript("NativeApp.ensureInputVisible(WebApp.getActiveTop());");

                // No keyboard
            else
                scrollToVisible(0);
        });

        // Secure device while the window has no focus
        tvo.addOnWindowFocusChangeListener(hasFocus -> {
            // Gaining focus always clears the secured state; losing focus sets it only when
            // StorageBridge asks for it.
            if (hasFocus) BiometricManager.SetDeviceSecured(false);
            else if (StorageBridge.shouldDeviceSecured()) BiometricManager.SetDeviceSecured(true);
        });
    }
    //endregion

    //region Immediate life-cycle events
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Create splash screen
        final SplashScreen splashScreen=SplashScreen.installSplashScreen(this);

        // Call superclass
        super.onCreate(savedInstanceState);

        // Call WindowHelper
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WindowCompat.setDecorFitsSystemWindows(getWindow(),false);

        // Get activity reference
        updateMainActivityReference(this);

        // Reset start state if the process survived without a webview
        if ( AlreadyStarted && webview_ == null ) {
            // webview_ belongs to this new instance and is set only later by initWebview, so a
            // static AlreadyStarted left by an earlier instance is cleared here. The next attach
            // then reloads the page, and the JSBridge readiness flags start over.
            AlreadyStarted=false;
            JSBridge.readyForInteraction=false;
            JSBridge.readyForSignal=false;
        }

        // Check minimum webview version
        final int version=getWebviewVersion();
        // A version of -1 (undetectable) skips the warning, which is shown only on a fresh start.
        if (!AlreadyStarted && (version>0) && (version<C.CHROME_MIN_VERSION)) {
            Toast.makeText(this,R.string.update_chrome,Toast.LENGTH_LONG).show();
            Toast.makeText(this,R.string.update_chrome,Toast.LENGTH_LONG).show();
        }

        // Process intent
        if ( checkStartupIntent(getIntent(),true)) return;

        // Set orientation
        if ( GoalifyApplication.isTablet() ) {
            // Reached only when checkStartupIntent returned false. For an app-link intent it
            // returns true, and onCreate stops before the layout, bridges and launchers are set
            // up.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Set splash screen condition
        splashScreen.setKeepOnScreenCondition(() -> showSplash_);

        // Set content
        setContentView(R.layout.activity_main);

        // Initialize billing
        initBilling();

        // Initialize other bridges
        StorageBridge.start();
        CameraBridge.init();
        // false is passed to the widget initialisation as given; its meaning lies in the widget
        // class.
        GoalifyAppWidgetProviderBase.initUpdateWithGetData(this,false);
        WebView.setWebContentsDebuggingEnabled(GoalifyApplication.isDebuggable());
        SocialBridge.init();
        BiometricManager.init(this);
        // Unregistered in onDestroy, where an IllegalArgumentException from a receiver that is not
        // registered is ignored.
        registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),Context.RECEIVER_EXPORTED);

        // Init Giphy
        GiphyBridge.init();

        // Check for first start
        onFirstStart();

        // Register launchers
        registerLaunchers();

        // Initialize upload queue
        UploadBridge.init();

        // Back press: a quick second press moves the task to the background
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true) {
            // Registered with this activity as lifecycle owner, so the callback is active only
            // while the activity is started.
            @Override
            public void handleOnBackPressed() {
                // Back press threshold
                final long previousPress=lastBackPress_;
                // The timestamp is updated on every press, handled or not, so each press is
                // compared with the one just before it.
                lastBackPress_=System.currentTimeMillis();
                // Example: presses at 1000 and 1200 ms differ by 200 < 300, so the second press
                // sends the task to the background; a press 1000 ms after the last goes to
                // handleBackPressed. Math.abs also covers the wall clock moving backwards.
                if ( Math.abs(lastBackPress_-previousPress) < 300L ) {
                    moveTaskToBack(true);
                    return;
                }

                // Handle back press
                handleBackPressed();
            }
        });
    }

    /**
     * Clears the static reference first, so bridges stop reaching this instance while it is being
     * torn down.
     */
    @Override
    public void onDestroy() {
        // Call super
        super.onDestroy();

        // Activity reference
        updateMainActivityReference(null);

        // Unregister download receiver
        try {
            // Paired with the registration in onCreate.
            unregisterReceiver(onDownloadComplete);
        } catch ( final IllegalArgumentException ignored ) { }

        // Pause storage observer
        StorageBridge.stop();

        // Kill webview
        if ( webview_ != null ) {
            // History and cache are cleared and a blank page loaded before destroy, so no content
            // or pending timers survive into the next instance.
            webview_.clearHistory();
            webview_.clearCache(true);
            webview_.loadUrl("about:blank");
            webview_.pauseTimers();
            webview_.destroy();
            try {
                if (webview_.getParent() instanceof ViewManager) {
                    ((ViewManager)(webview_.getParent())).removeView(webview_);
                }
            } catch ( final Exception ignored ) { }
            // Nulling the field makes pauseWebView, resumeWebView and the other methods that check
            // webview_ skip a destroyed view.
            webview_=null;
        }
    }
    //endregion
    //endregion

    //region Permissions and startup intents
    private void checkTimeFormat() {
        // Stored as the strings "true"/"false" under "ampm", true meaning the device uses 12-hour
        // time, for whatever reads the default preferences.
        try {
            final boolean is24HourFormat=DateFormat.is24HourFormat(this);
            final SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("ampm",is24HourFormat ? "false" : "true");
            editor.apply();
        } catch ( final Exception ignored ) { }
    }

    /**
     * A new SubscriptionPurchases object is created on each onCreate and replaces the previous
     * one.
     */
    private void initBilling() {
        purchases=new SubscriptionPurchases();
    }

    /**
     * Clears both queues first, so only the newest intent's item is pending. Returns true only for
     * the app-link case, which makes onCreate stop early; every other path returns false.
     */
    private boolean checkStartupIntent(final Intent intent,final boolean finish) {
        // Clear queue
        notificationQueue_.clear();
        injectionQueue_.clear();

        // Check for facebook intent
        final String action=intent.getAction();
        // Matches only when the action starts with the app-link prefix and contains this app's
        // configured app id.
        if ( ((action!=null) && action.startsWith("com.facebook.application")) && (action.contains(getString(R.string.facebook_appid))) ) {
            try {
                final Uri appLinkData=Uri.parse(intent.getDataString());
                final Intent appLinkIntent=new Intent(Intent.ACTION_VIEW,appLinkData);
                final MainActivity activity=getActivity();
                // From onCreate (finish=true) the link is opened and this activity finishes; from
                // onNewIntent the task goes to the back first. With no registered instance nothing
                // is started, but true is still returned.
                if ((activity!=null) && finish) {
                    activity.startActivity(appLinkIntent);
                    finish();
                } else if ( activity!=null ) {
                    moveTaskToBack(true);
                    activity.startActivity(appLinkIntent);
                }
            } catch ( final Exception ignored ) { }
            return true;
        }
        // The extras are checked in order and only the first match is queued. A payload that is
        // absent or not valid JSON becomes an empty object instead of dropping the notification.
        if ( H.allStringsFilled(intent.getStringExtra(C.DATA_NOTIFICATION_GOALIFY)) ) {
            // Extract from intent
            JSONObject json;
            try {
                json=new JSONObject(Objects.requireNonNull(intent.getStringExtra("payload")));
            } catch ( final JSONException | NullPointerException ignored ) {
                json=new JSONObject();
            }
            // notificationtype defaults to 0 when absent, and processStartupQueues compares it
            // with the goalify type to choose the JavaScript handler.
            notificationQueue_.add(new NotificationData(intent.getStringExtra("message"),C.ERemoteMessageAction.JSRemoteActionAuto.getValue(),json,intent.getIntExtra("notificationtype",0),intent.getStringExtra("messagetitle")));
        } else if ( H.allStringsFilled(intent.getStringExtra("goalify")) ) {
            // Extract from intent
            JSONObject json;
            try {
                json=new JSONObject(Objects.requireNonNull(intent.getStringExtra("goalify")));
            } catch ( final JSONException | NullPointerException ignored ) {
                json=new JSONObject();
            }
            // This payload is tagged with the goalify type, so it goes to
            // WebApp.handleRemoteNotification with an empty title.
            notificationQueue_.add(new NotificationData(intent.getStringExtra("message"),C.ERemoteMessageAction.JSRemoteActionAuto.getValue(),json,C.ENotificationType.goalify.getValue(),""));
        } else if ( H.allStringsFilled(intent.getStringExtra("$autumnCPL")) ) {
            // Extract from intent
            JSONObject json;
            try {
                json=new JSONObject(Objects.requireNonNull(intent.getStringExtra("$autumnCPL")));
            } catch ( final JSONException | NullPointerException ignored ) {
                json=new JSONObject();
            }
            // Tagged with the goalify type as well, so it goes to the same JavaScript handler as
            // the branch above.
            notificationQueue_.add(new NotificationData(intent.getStringExtra("message"),C.ERemoteMessageAction.JSRemoteActionAuto.getValue(),json,C.ENotificationType.goalify.getValue(),""));
        } else if ( intent.getIntExtra("isinjection",-1) > 0 ) {
            injectionQueue_.add(intent.getStringExtra("inject"));
        } else if ( intent.getStringExtra("showgoalid") != null ) {
            // Forward to goal view
            injectionQueue_.add("http://app.example/goal/"+intent.getStringExtra("showgoalid"));
        } else if ( intent.getStringExtra("activategoals") != null ) {
            // Forward to goal activation
            injectionQueue_.add("http://app.example/activate");
        }
        // All non-app-link intents reach this point, including ones that matched none of the
        // branches above.
        return false;
    }
    //endregion

    //region Properties and startup methods
    private static void updateMainActivityReference(final MainActivity ref) {
        // A null argument clears the reference instead of wrapping null.
        MainActivity_=(ref==null) ? null : new WeakReference<>(ref);
    }

    /**
     * Called from activityResumed and from onPageFinished, so the queues drain after whichever of
     * the two happens last. If another drain is running the call returns at once, and items added
     * meanwhile wait for a later call.
     */
    private void processStartupQueues() {
        // Handle queues synchronized
        if (!startUpQueue_.compareAndSet(false,true)) return;

        // Launch thread for handling
        new Thread(() -> {
            // Determine startup queue
            if (webviewActive_) {
                // Signal activation
                JSBridge.didBecomeActive();
                UploadBridge.signalWebApp();

                // Notifications
                NotificationData notification;
                // While the page is not active the loop does not run and items stay queued. The
                // goalify type goes to WebApp.handleRemoteNotification, and any other type to
                // WebApp.handleAutumnRemoteNotification.
                while ((notification=notificationQueue_.poll()) != null) {
                    JSBridge.executeFunction((notification.getType()==C.ENotificationType.goalify.getValue()) ? "WebApp.handleRemoteNotification" : "WebApp.handleAutumnRemoteNotification",
                            notification.getBody(),notification.getPayload(),notification.getAction(),notification.getTitle());
                }

                // Injections
                String inj;
                while ((inj = injectionQueue_.poll()) != null) {
                    JSBridge.executeFunction("WebApp.inject", inj);
                }
                // UploadBridge is signalled both before and after the queued items are delivered.
                UploadBridge.signalWebApp();
            }

            // Finish handling
            startUpQueue_.set(false);
        }).start();
    }

    /**
     * The splash screen's keep-on-screen condition reads showSplash_, so the splash stays up until
     * this is called.
     */
    public void removeSplashScreen() {
        showSplash_=false;
    }
    //endregion

    //region Misc methods
    public void setStatusbarColor(final int color) {
        // Posted to the main looper because the window may only be changed on the UI thread, and
        // callers may come from the bridges.
        final Handler mainHandler=new Handler(getMainLooper());
        mainHandler.post(() -> {
            // Check for color contrast
            final int ref=getResources().getColor(R.color.goalify_white,null);
            final double contrastRatio=ColorUtils.calculateContrast(ref,color);
            // The color is applied only with a contrast above 4.5 against goalify_white. Pure
            // white gives a ratio of 1.0 and is ignored, leaving the previous color.
            if ( contrastRatio > 4.5 ) getWindow().setStatusBarColor(color);
        });
    }

    /**
     * dark=true clears the light-bar flags so icons are drawn light for a dark background; false
     * sets them for dark icons. The navigation bar flag is changed only on Q and later.
     */
    public void setStatusBarTextColor(final boolean dark) {
        final Handler mainHandler=new Handler(getMainLooper());
        mainHandler.post(() -> {
            int newFlags=getWindow().getDecorView().getSystemUiVisibility();
            if ( dark ) {
                newFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) newFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                newFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) newFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(newFlags);
        });
    }

    /**
     * True only between a resume and the next pause, and only while the lockscreen view was hidden
     * at the last resume.
     */
    public static boolean isActivityVisible() { return activityVisible && !activityLocked; }
    /**
     * Static so it can be called without an instance. The UI-thread block below undoes any
     * keyboard shift, tries to drain the startup queues and re-reads whether the lockscreen view
     * is visible.
     */
    public static void activityResumed() {
        activityVisible=true;
        final MainActivity activity=getActivity();
        if ( activity!=null ) {
            // Runs after the calls below have started, so activityLocked may still hold the
            // previous value for a moment after this method returns.
            activity.runOnUiThread(() -> {
                // Reset animation of WebView
                final WebView wv=activity.findViewById(R.id.webView1);
                if ( wv!= null ) wv.animate().translationY(0.0f);

                // Check for startup queue
                activity.processStartupQueues();

                // Update locked status
                activityLocked=activity.findViewById(R.id.lockscreen).getVisibility() == View.VISIBLE;
            });

            // Clean avatar cache
            AvatarCache.clean(activity);
        }

        // Remove sync notification
        H.removeLocalNotification(C.LOCAL_NOTIFICATION_TYPE_SYNC);

        // Delete saved media files
        MediaBridge.deleteSavedMediaFiles();
    }
    /**
     * Only the flag and the sync notification are touched; the lock state keeps its last value
     * until the next resume.
     */
    public static void activityPaused() {
        activityVisible=false;
        H.removeLocalNotification(C.LOCAL_NOTIFICATION_TYPE_SYNC);
    }
    /**
     * Below Q the height is the screen height minus the visible frame's height, from Q on minus
     * its bottom. A result under a tenth of the screen counts as no keyboard, and a real keyboard
     * gets 5 px extra. Example: screen 2000 and bottom 1200 give 800 ≥ 200, returned as 805;
     * bottom 1900 gives 100 < 200, returned as 0.
     */
    public int getKeyboardHeight() {
        // Get screen geometry
        if (C.SCREEN_HEIGHT<=0) C.calculateScreen(this);

        // Determine keyboard zone
        final View rl=findViewById(R.id.RelativeLayout1);
        if (C.SCREEN_HEIGHT>0) {
            final Rect r=new Rect();
            rl.getWindowVisibleDisplayFrame(r);
            int keyboard = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? (C.SCREEN_HEIGHT-r.height()) : (C.SCREEN_HEIGHT-r.bottom));
            if ( keyboard < (C.SCREEN_HEIGHT/10) ) keyboard=0;
            if ( keyboard > 0 ) keyboard+=5;
            return Math.max(0,keyboard);
        } else {
            return 0;
        }
    }
    /**
     * The argument is the input's vertical position in CSS pixels, scaled by C.SCREEN_DENSITY. It
     * is unboxed only when a keyboard is shown, so it must be non-null then; the layout listener
     * passes 0 when no keyboard is shown.
     */
    public void scrollToVisible(Integer jsInputScrollYNative) {
        // Get screen geometry
        if (C.SCREEN_HEIGHT<=0) C.calculateScreen(this);
        final int keyboardHeight = getKeyboardHeight();

        // Scroll WebView
        int scrollDiff = 0;
        if (keyboardHeight>0) {
            // Shift up when the input lies below the visible area
            final int scrollY = (int) (jsInputScrollYNative * C.SCREEN_DENSITY);
            final int vh=C.SCREEN_HEIGHT-keyboardHeight;
            // Example: screen 2000, keyboard 805, visible height 1195. An input at 500 CSS px with
            // density 3 is at 1500, so the view shifts by -305. An input at 3000 would need -1805
            // and is limited to -805, the keyboard height.
            if (scrollY > vh) scrollDiff = vh - scrollY;

            // Limit by keyboard height
            scrollDiff = Math.max(scrollDiff,-keyboardHeight);
        }

        // Move WebView
        final View wv=findViewById(R.id.webView1);
        if ( wv != null ) wv.animate().translationY(scrollDiff);
    }
    private int getWebviewVersion() {
        try {
            // Get user agent string
            final String ua=(new WebView(this)).getSettings().getUserAgentString();

            // Try to decide webview version
            final Pattern p = Pattern.compile("Chrom[^/]+/(\\d+)");
            final Matcher m = p.matcher(ua);

            // Determine version from pattern match
            return m.find() ? Integer.parseInt(Objects.requireNonNull(m.group(1))) : -1;
        } catch ( final Exception ignored ) { }

        // Return something
        return -1;
    }

    public void pauseWebView(final boolean pauseTimers) { pauseWebView(pauseTimers,false); }
    /**
     * The pause runs 5000 ms later, or 10 ms when dontPauseLonger is set. A resumeWebView inside
     * that window sets cancelPause and the delayed pause does nothing. Timers are paused only when
     * pauseTimers is true, and the page counts as inactive after the pause.
     */
    public void pauseWebView(final boolean pauseTimers,final boolean dontPauseLonger) {
        // CAN BE CALLED WHEN AVAILABLE, WILL ONLY PUT WEBVIEW IN SLEEP MODE WHEN IT IS NOT ACTIVE ANY MORE

        // Clear cancel resume flag
        cancelPause=false;

        // Check for WebView
        final WebView wv=webview_;
        if ( wv != null ) new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!cancelPause) {
                wv.onPause();
                if (pauseTimers) wv.pauseTimers();
                webviewActive_ = false;
            }
        },dontPauseLonger ? 10L : 5000L);
    }
    /**
     * Resumes the view and its timers at once; the page counts as active only after its first load
     * has finished.
     */
    public void resumeWebView() {
        // Clear cancel pause flag
        cancelPause=true;

        // Check for webview
        final WebView wv=webview_;
        if ( wv != null ) {
            wv.onResume();
            wv.resumeTimers();
            webviewActive_=!webviewInitializing_;
        }
    }
    /**
     * When disabled, a listener consumes every touch and calls performClick on release, so the
     * page gets no input; enabling removes the listener.
     */
    public void setWebviewEnabled(final boolean enabled) {
        if ( webview_ != null ) {
            webview_.setOnTouchListener(enabled ? null : (view, motionEvent) -> {
                if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) view.performClick();
                return true;
            });
        }
    }
    /**
     * Pairs without '=' are skipped, and keys and values are URL-decoded as UTF-8, so
     * "a=1&b=x%20y" gives a=1 and b="x y". A repeated key keeps its first position but takes the
     * last value. A null query throws, which the referrer callback catches.
     */
    private Map<String,String> splitQuery(final String query) {
        final Map<String,String> map=new LinkedHashMap<>();
        for ( final String query_pair:query.split("&")) {
            final int p=query_pair.indexOf("=");
            if ( p >= 0 ) {
                try {
                    map.put(URLDecoder.decode(query_pair.substring(0,p),"UTF-8"),URLDecoder.decode(query_pair.substring(p+1),"UTF-8"));
                } catch ( final UnsupportedEncodingException ignored ) { }
            }
        }
        return map;
    }
    /**
     * Runs on every onCreate but does its work only while the "firststart" preference is empty. It
     * then stores the current local time and asks the install referrer service for the referrer
     * once.
     */
    private void onFirstStart() {
        // Clear referral query
        referrerQuery.clear();

        // Check for first start
        final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        if ( !sp.getString("firststart","").equalsIgnoreCase("") ) return;

        // Save firststart
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
        sp.edit().putString("firststart",dateFormat.format(new Date())).apply();

        // Query referrer
        final InstallReferrerClient referrerClient=InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(final int responseCode) {
                    // The connection is ended on both the success and the error path, so it is not
                    // left open. A lost service connection is ignored.
                    if ( responseCode == InstallReferrerClient.InstallReferrerResponse.OK ) {
                        try {
                            try {
                                final ReferrerDetails response = referrerClient.getInstallReferrer();
                                // A null referrer string throws in splitQuery, and that
                                // NullPointerException ends in the catch below, leaving the query
                                // empty.
                                referrerQuery = splitQuery(response.getInstallReferrer());
                            } catch ( final RemoteException | NullPointerException ignored ) {
                                // Referrer query
                                referrerQuery.clear();
                            }
                        } finally {
                            // Always end connection to Google Play
                            referrerClient.endConnection();
                        }
                    } else {
                        // Always end connection to Google Play
                        referrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() { }
            }
        );
    }
    //endregion

    //region Permission and media launchers
    private void registerLaunchers() {
        // Result ignored
        launcherMap.put(C.EMAIL_REQUEST,registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> { }));

        // Biometic authentication
        launcherMap.put(C.BIOMETRICS_ENROLL_REQUEST,registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> BiometricManager.FinalizeEnrollment(result.getResultCode())));

        // Result ignored
        launcherMap.put(C.PERMISSION_REQUEST,registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // Nothing to do here
        }));

        // Result ignored
        launcherMap.put(C.BUY_REQUEST, registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // Nothing to do here
        }));

        // Camera result
        launcherMap.put(C.CAMERA_REQUEST, registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // The result callbacks below swallow exceptions from the bridges, so a failing handler
            // cannot crash the result dispatch.
            try {
                MediaBridge.executeCameraCallback(result.getResultCode(), result.getData());
            } catch ( final Exception ignored ) { }
        }));

        // Custom OAuth login
        launcherMap.put(C.CUSTOM_OAUTH_REQUEST, registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // A sign-in closed without result data still gets an empty intent, and RESULT_CANCELED
            // is passed as the cancel flag.
            try {
                // A sign-in left without result data (backed out) still ends the flow as a cancel
                SocialBridge.finishLoginFlow(result.getData() != null ? result.getData() : new Intent(), result.getResultCode() == Activity.RESULT_CANCELED);
            } catch ( final Exception ignored ) { }
        }));

        // File chooser
        launcherMap.put(C.FILE_OPEN_REQUEST, registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // FileOpenHelper receives the raw result code and data, which may be null when the
            // chooser was dismissed.
            try {
                FileOpenHelper.checkActivityResult(result.getResultCode(), result.getData());
            } catch ( final Exception ignored ) { }
        }));

        // Google login
        launcherMap.put(C.GOOGLE_SIGNIN_REQUEST, registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            try {
                // The canceled state is passed along with the parsed account task.
                SocialBridge.finishLoginFlow(GoogleSignIn.getSignedInAccountFromIntent(result.getData()), result.getResultCode() == Activity.RESULT_CANCELED);
            } catch ( final Exception ignored ) { }
        }));

        // Media picker
        pickMedia=registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), (Uri uri) -> {
            // A null URI means the picker was closed without a selection and is reported as a
            // canceled camera result.
            if ( uri == null ) {
                MediaBridge.executeCameraCallback(Activity.RESULT_CANCELED, null);
            } else {
                // The selected URI is wrapped as intent data so MediaBridge handles it like a
                // camera result.
                Intent urlIntent=new Intent();
                urlIntent.setData(uri);
                MediaBridge.executeCameraCallback(Activity.RESULT_OK,urlIntent);
            }
        });
    }
    //endregion

    //region Misc handlers
    @Override
    protected void onStop() {
        // Paired with StorageBridge.start in onRestart and onCreate.
        super.onStop();

        // Pause or observer
        StorageBridge.stop();
    }

    /**
     * Each close call returns true when it closed something, so back dismisses the frontmost
     * native overlay first (camera, modal browser, cropper) and only then reaches the page's
     * WebApp.back.
     */
    private void handleBackPressed() {
        // Frontmost surface should handle back button
        if ( CameraBridge.closeCameraPreview(true) ) return;
        if ( ModalBrowser.closeModalBrowserView() ) return;
        if ( ImageCropper.closeCrop(false) ) return;

        // Execute JS back
        JSBridge.executeJavascript("WebApp.back()");
    }

    /**
     * With reset=true the page is marked as initializing and the start page is loaded from the
     * basic.html asset. With reset=false only initWebview runs, which does nothing once the view
     * is set up.
     */
    public void loadStartpage(final boolean reset) {
        if (reset) {
            // Initialisiere Webview
            webviewActive_=false;
            webviewInitializing_=true;
        }

        // Start WebView
        final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        final String baseUrl = H.GetGoalifyBaseURL("");
        // The preference is stored as a string and compared case-insensitively; when unset it
        // defaults to hardware acceleration.
        final boolean hwacc = sp.getString("hwacceleration","true").compareToIgnoreCase("true") == 0;
        initWebview(hwacc);
        if (reset) {
            // Load Content
            final AssetManager assetMgr=getAssets();
            try {
                // A build timestamp and the status and navigation bar heights in dip are written
                // into placeholders in the asset before it is loaded.
                String filecontent = H.GetStringFromStream(assetMgr.open("basic.html"));
                filecontent = filecontent.replace("__BUILD_DATE__", "2025-06-25T13:46:27Z");
                filecontent = filecontent.replace("__SBHEIGHT__", Integer.toString(C.STATUSBAR_HEIGHT_DIP));
                filecontent = filecontent.replace("__NBHEIGHT__", Integer.toString(C.NAVBAR_HEIGHT_DIP));
                // Added before the page is loaded, so the page's scripts can use the Android
                // object from the start.
                webview_.addJavascriptInterface(new AndroidBridge(), "Android");
                // Loading from a string with the app base URL gives the page that origin, and
                // relative requests go through the interception in CustomWebViewClient.
                webview_.loadDataWithBaseURL(baseUrl, filecontent, "text/html", "UTF-8", baseUrl);
                // If the asset cannot be read nothing is loaded, and webviewInitializing_ stays
                // true, so resumeWebView does not mark the page active.
                webview_.setWebViewClient(new CustomWebViewClient(assetMgr));
            } catch (final IOException ignored) { }
        }
    }

    /**
     * Does nothing before the WebView exists. From TIRAMISU algorithmic darkening is turned off
     * and only the status bar icons follow night mode. On Q to S forced dark is used, switched to
     * AUTO with web-theme-only darkening when supported. Below Q nothing changes.
     */
    private void checkDarkMode() {
        // Check for webview
        if ( webview_ == null ) return;

        // Read config
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            // Night mode is read from the current configuration, so this gives the new value when
            // called from onConfigurationChanged.
            final boolean darkActive=(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;
            webview_.getSettings().setAlgorithmicDarkeningAllowed(false);
            setStatusBarTextColor(darkActive);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)&&(WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))) {
            final boolean darkActive=(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;
            final WebSettings ws=webview_.getSettings();
            int mode=darkActive ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF;
            if ( WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY) ) {
                WebSettingsCompat.setForceDarkStrategy(ws,WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
                mode=WebSettingsCompat.FORCE_DARK_AUTO;
            }
            WebSettingsCompat.setForceDark(ws,mode);
            setStatusBarTextColor(darkActive);
        }
    }
    //endregion

    //region Webview
    private void initWebview(final boolean hwacc) {
        // Returns early once set up, so the hwacc value is read only on the first call per
        // instance.
        if ( webview_ != null ) return;
        webview_=findViewById(R.id.webView1);
        if ( hwacc ) {
            webview_.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webview_.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        final WebSettings webSettings = webview_.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setTextZoom(100);
        // LOAD_NO_CACHE makes the page fetch resources fresh instead of using the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        final String userAgent=webSettings.getUserAgentString();
        // The app token is appended only if not already present, so repeated setup does not add it
        // twice.
        if ( !userAgent.contains("Goalify") ) {
            webSettings.setUserAgentString(userAgent+" WebViewApp Goalify/7.0.2");
        }
        checkDarkMode();
        // The top margin is removed only when the detected version is at least 69; an unknown
        // version (-1) keeps the layout margin.
        if ( getWebviewVersion() >= 69 ) {
            final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webview_.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, 0, mlp.rightMargin, mlp.bottomMargin);
            webview_.requestLayout();
        }
        webview_.setWebChromeClient(new CustomWebChromeClient());
    }

    /**
     * Serves bundled assets for dot-less hosts, turns link-host requests into injections, and
     * opens navigations away from the base URL outside the WebView.
     */
    private class CustomWebViewClient extends WebViewClient {
        private final AssetManager assetMgr;
        public CustomWebViewClient(final AssetManager assetMgr) {
            this.assetMgr=assetMgr;
        }

        @Override
        public void onReceivedSslError(final WebView view,final SslErrorHandler handler,final SslError error) {
            if (GoalifyApplication.isDebuggable() && error.toString().contains("dev.example")) handler.proceed();
        }

        /**
         * Marks the page active and then drains any intents queued before it finished loading.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            webviewActive_=true;
            webviewInitializing_=false;
            processStartupQueues();
        }

        /**
         * Hosts without a dot map to the asset folder of the same name, so host "img" with path
         * "/a.png" reads "img/a.png", with a lowercase retry. The type comes from the file
         * extension, with a fallback type. A missing asset still gets a 200 response with no body.
         * Link-host requests return 204. Every other host returns null, meaning a normal network
         * load.
         */
        @Nullable
        private WebResourceResponse interceptRequest(final Uri url) {
            // Return immediately for null url
            try {
                // Get host
                final String host = url.getHost();
                if (!H.allStringsFilled(host)) return null;

                // Local files
                if (!host.contains(".")) {
                    // Open stream
                    final String fileName = host + url.getPath();
                    InputStream inputStream = null;
                    try {
                        inputStream = assetMgr.open(fileName);
                    } catch ( final Exception ignored ) { }
                    if ( inputStream==null ) {
                        try {
                            inputStream = assetMgr.open(fileName.toLowerCase());
                        } catch ( final Exception ignored ) { }
                    }

                    // Determine content type
                    H.VPair<String,String> contentTypeCharset=H.getContentType(H.getFileExtension(fileName, true));
                    if (contentTypeCharset == null)
                        contentTypeCharset = new H.VPair<>("application/octet", "base64");

                    final Map<String, String> map = new HashMap<>();
                    map.put("Access-Control-Allow-Origin", "*");
                    if (inputStream != null) {
                        return new WebResourceResponse(contentTypeCharset.getFirst(), contentTypeCharset.getSecond(), 200, "OK", map, inputStream);
                    } else {
                        return new WebResourceResponse(contentTypeCharset.getFirst(), contentTypeCharset.getSecond(), 200, "OK", map, null);
                    }
                } else if (host.toLowerCase(Locale.ROOT).contains("link.example")) {
                    // Check for inject or value creation
                    if ( !url.getPathSegments().isEmpty() && !url.getPathSegments().get(0).equalsIgnoreCase("s") ) JSBridge.executeFunction("WebApp.inject", url.toString());

                    // Construct result
                    final Map<String, String> map = new HashMap<>();
                    map.put("Access-Control-Allow-Origin", "*");

                    // Return HTTP 204 to webview and webviewclient
                    return new WebResourceResponse("text/plain", "utf8", 204, "No Content", map, null);
                }
            } catch ( final Exception ignored ) { }
            return null;
        }

        /**
         * A null from interceptRequest, or an exception from it, lets the WebView load the request
         * normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
            WebResourceResponse response=null;
            try {
                response = interceptRequest(request.getUrl());
            } catch ( final Exception ignored ) { }
            return (response==null) ? super.shouldInterceptRequest(view,request) : response;
        }

        /**
         * Any URL that differs from the base URL, ignoring case, is opened with an ACTION_VIEW
         * intent and kept out of the WebView; only the exact base URL loads inside it.
         */
        private boolean shouldBlockUrl(final String url) {
            final boolean ret=url.compareToIgnoreCase(H.GetGoalifyBaseURL("")) != 0;
            if ( ret ) {
                final Intent browserIntent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                MainActivity.this.startActivity(browserIntent);
            }
            return ret;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,@NonNull WebResourceRequest request) { return shouldBlockUrl(request.getUrl().toString()); }
    }

    /**
     * Handles fullscreen video: the view supplied by the page is placed over the decor view in
     * immersive mode, and the old UI flags and orientation are restored when it is hidden.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        /**
         * Decoded once per client from a transparent drawable and returned as the poster for
         * videos that have none.
         */
        private final Bitmap DefaultVideoPoster=BitmapFactory.decodeResource(MainActivity.this.getApplicationContext().getResources(),R.drawable.transparent);
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return DefaultVideoPoster;
        }

        /**
         * Removes the fullscreen view, restores the saved UI flags and orientation, then tells the
         * WebView the view is hidden.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout)MainActivity.this.getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView=null;
            MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            MainActivity.this.setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback=null;
        }

        @Override
        public void onShowCustomView(View mCustomView, CustomViewCallback mCustomViewCallback) {
            // A second show request while one is showing hides the current view and ignores the
            // new one.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = mCustomView;
            this.mOriginalSystemUiVisibility = MainActivity.this.getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = MainActivity.this.getRequestedOrientation();
            this.mCustomViewCallback = mCustomViewCallback;
            ((FrameLayout)MainActivity.this.getWindow().getDecorView()).addView(this.mCustomView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            // Immersive flags hide the status and navigation bars, and the full sensor orientation
            // lets the video rotate freely.
            MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            return super.onJsAlert(view,url,message,result);
        }

        /**
         * Confirms leaving at once, so a page's before-unload prompt never shows a dialog.
         */
        @Override
        public boolean onJsBeforeUnload(final WebView view, final String url, final String message, final JsResult result) {
            result.confirm();
            return true;
        }

        /**
         * Returns false when no activity is registered, so the WebView cancels the chooser.
         * Otherwise preventLockscreen is set so the pause caused by the chooser is treated like an
         * in-app screen.
         */
        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
            if (MainActivity_ == null) return false;
            preventLockscreen=true;
            return FileOpenHelper.createCallback(filePathCallback, fileChooserParams, FileOpenHelper.EFileOpenSource.main);
        }
    }
    //endregion
}
