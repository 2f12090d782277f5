/*
 * Central constants and shared screen metrics for the app: enums with fixed integer codes, intent
 * action strings, activity request codes, and mutable static fields holding screen size, density
 * and system bar heights. calculateScreen fills these metric fields from the activity's display
 * and window insets, choosing a method by API level. L and other callers then read them. Until
 * calculateScreen has run, every metric field holds -1.
 */
package com.zalvadex.Goalify.helpers;

import android.app.PendingIntent;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.zalvadex.Goalify.MainActivity;

public class C {

    public enum EMediaType {
        image, video, directory, textinfo;
    }

    public enum ECameraOperation {
        getimage, cropimage, barcode, undef;
    }

    public enum ECropOperation {
        none, square, rectangle
    }

    public static String REST_API_VERSION = "1.0.1";

    /**
     * Each constant carries a fixed int that getValue returns. Unlike EGoalType, there is no
     * lookup here from an int back to a constant.
     */
    public enum EAccessType {
        at_showgoalid(111), at_activategoals(112);

        private final int value;

        private EAccessType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final String OPEN_URL_ACTION = "com.zalvadex.Goalify.OPEN_URL_ACTION";
    public static final String OPEN_GOAL_ACTION = "com.zalvadex.Goalify.OPEN_GOAL_ACTION";
    public static final String ACTIVATE_GOAL_ACTION = "com.onebytezer.Goalify.ACTIVATE_GOAL_ACTION";
    public static final String EXTRA_ITEM = "com.zalvadex.Goalify.EXTRA_ITEM";
    public static final String LOCAL_NOTIFICATION_TYPE_UPLOAD = "upload";
    public static final String LOCAL_NOTIFICATION_TYPE_SYNC = "sync";
    public static final String LOCAL_NOTIFICATION_TYPE_PENDING_UPLOAD = "pending-upload";
    public static final String REFRESH_WIDGET_ACTION = "com.zalvadex.Goalify.REFRESH_WIDGET_ACTION";
    public static final String TOGGLE_COLORS_ACTION = "com.zalvadex.Goalify.TOGGLE_COLORS_ACTION";
    public static final String DATA_NOTIFICATION_GOALIFY = "datanotificationgoalify";
    public static final String WIDGET_IDS_KEY = "goalifyappwidgetproviderwidgetids";

    public enum ERunnerThread {
        samethread, newthread, mainthread, undefined
    }

    public enum EGoalType {
        /**
         * The ints are stable codes, so getEnum can map a stored number back to its constant.
         * goal_undef (99) is the fallback for any unknown code.
         */
        goal_max(-1), goal_exact(0), goal_min(1), goal_succeedy(2), goal_succeedn(3), goal_succeedyn(4), goal_faily(5), goal_undef(99);

        private final int value;

        private EGoalType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Reverses getValue for every defined code. getEnum(-1) gives goal_max and getEnum(4)
         * gives goal_succeedyn. Any other int, such as 6 or 42, falls to default and gives
         * goal_undef. getEnum(99) also lands in default, so goal_undef still round-trips.
         */
        public static EGoalType getEnum(int val) {
            return switch (val) {
                case -1 -> goal_max;
                case 0 -> goal_exact;
                case 1 -> goal_min;
                case 2 -> goal_succeedy;
                case 3 -> goal_succeedn;
                case 4 -> goal_succeedyn;
                case 5 -> goal_faily;
                default -> goal_undef;
            };

        }
    }

    static final int UPLOAD_NOTIFICATIONID = 78914788;
    static final int SYNC_NOTIFICATIONID = 78914789;
    static final int PENDING_UPLOAD_NOTIFICATIONID = 78914787;

    public static final int WIDGET_INTENT_OPEN_APP = 987968425;
    public static final int WIDGET_INTENT_OPEN_GOAL = 987968426;
    public static final int WIDGET_INTENT_TOGGLE_COLOR = 987968430;
    public static final int WIDGET_INTENT_REFRESH = 987968431;

    public static final int CHROME_MIN_VERSION = 54;

    /**
     * These are compared with the value the system reports for config_navBarInteractionMode in
     * calculateScreen's pre-R branch.
     */
    private static final int NAVBAR_INTERACTION_MODE_THREE_BUTTON = 0;
    private static final int NAVBAR_INTERACTION_MODE_TWO_BUTTON = 1;
    private static final int NAVBAR_INTERACTION_MODE_GESTURE = 2;

    /**
     * -1 marks "not yet calculated". L relies on SCREEN_DENSITY staying at -1 until it is set.
     */
    public static int SCREEN_HEIGHT = -1;
    public static int SCREEN_WIDTH = -1;
    public static double SCREEN_DENSITY = -1;
    public static int NAVBAR_HEIGHT = -1;
    public static int STATUSBAR_HEIGHT = -1;
    public static int NAVBAR_HEIGHT_DIP = -1;
    public static int STATUSBAR_HEIGHT_DIP = -1;

    public static final int MUTABLE_FLAG = PendingIntent.FLAG_MUTABLE;
    public static final int IMMUTABLE_FLAG = PendingIntent.FLAG_IMMUTABLE;

    /**
     * Request codes are distinct, so a single result handler can tell the flows apart.
     * FILE_OPEN_REQUEST is the code FileOpenHelper starts its chooser with.
     */
    public static final int CAMERA_REQUEST = 34464;
    public static final int EMAIL_REQUEST = 9882;
    public static final int GOOGLE_SIGNIN_REQUEST = 12883;
    public static final int CUSTOM_OAUTH_REQUEST = 13248;
    public static final int PERMISSION_REQUEST = 44464;
    public static final int FILE_OPEN_REQUEST = 13247;
    public static final int BIOMETRICS_ENROLL_REQUEST = 13249;
    public static final int BUY_REQUEST = 59361;

    public static final int NOTIFICATION_REQUEST_LOWER = 54464;
    public static final int NOTIFICATION_REQUEST_UPPER = 64464;
    public static int TRANSACTION_SIZE = 10;

    /**
     * Detects soft keys by checking whether the app's usable display area is smaller than the
     * physical display. With a real size of 1080x2340 and a usable size of 1080x2214, the height
     * differs by 126, so it returns true. Any exception leaves the result false.
     */
    private static boolean hasSoftKeys(MainActivity act) {
        var ret = false;
        try {
            Display display = act.getWindowManager().getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
           
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            ret = realWidth - displayWidth > 0 || realHeight - displayHeight > 0;
        } catch (Exception e) {
        }

        return ret;
    }

    public static void calculateScreen(MainActivity act) {
        // Heights are reset before any branch, so a failed or early path leaves them at 0 rather
        // than at a stale value.
        STATUSBAR_HEIGHT = 0;
        NAVBAR_HEIGHT = 0;

        // Before Q, only the content view's size and the density are taken. The bar heights stay
        // 0, and the early return skips the dip update at the end. If the view is null, all three
        // screen fields keep their previous values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            var view = act.findViewById(android.R.id.content);
            if (view != null) {
                SCREEN_HEIGHT = view.getHeight();
                SCREEN_WIDTH = view.getWidth();
                SCREEN_DENSITY = act.getResources().getDisplayMetrics().density;
            }
            return;
        }

        var displayMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        SCREEN_HEIGHT = displayMetrics.heightPixels;
        SCREEN_WIDTH = displayMetrics.widthPixels;
        SCREEN_DENSITY = displayMetrics.density;

        // On Q only (below R), bar heights are estimated from framework resources, looked up by
        // name, because root window insets by type are unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Resources resources = act.getResources();
            int navBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int navBarModeId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
            int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");

            // If the framework exposes no interaction-mode resource, three-button mode is assumed.
            int navigationMode = navBarModeId > 0 ? resources.getInteger(navBarModeId) : NAVBAR_INTERACTION_MODE_THREE_BUTTON;
            boolean softkeys = C.hasSoftKeys(act);

            // Fallback is 24 dp rounded up. At density 2.75 this gives ceil(66.0) = 66 px.
            STATUSBAR_HEIGHT = (statusBarHeightId > 0 ? resources.getDimensionPixelSize(statusBarHeightId) : (int) (Math.ceil(24 * C.SCREEN_DENSITY)));
            // Gesture mode gets a fixed 16 dp strip, truncated. At density 2.625 this gives 42 px.
            if (navigationMode == NAVBAR_INTERACTION_MODE_GESTURE) {
                NAVBAR_HEIGHT = (int) (16 * SCREEN_DENSITY);
            } else if (navigationMode == NAVBAR_INTERACTION_MODE_THREE_BUTTON && !softkeys) {
                NAVBAR_HEIGHT = 0;
            } else {
                // Fallback is 48 dp rounded up when the framework dimension is missing.
                NAVBAR_HEIGHT = (navBarHeightId > 0 ? resources.getDimensionPixelSize(navBarHeightId) : (int) (Math.ceil(48 * SCREEN_DENSITY)));
            }
        } else {
            // From R onward, heights come from the decor view's root insets. Each height takes the
            // larger of the system-bar inset and the cutout's safe inset, so a notch taller than
            // the status bar still counts. Any exception, for example when no insets are available
            // yet, leaves both heights at 0.
            try {
                WindowInsets rInsets = act.getWindow().getDecorView().getRootWindowInsets();
                DisplayCutout cutout = rInsets.getDisplayCutout();

                Insets insets = rInsets.getInsets(WindowInsets.Type.systemBars());

                STATUSBAR_HEIGHT = Math.max(insets.top, (cutout == null ? 0 : cutout.getSafeInsetTop()));
                NAVBAR_HEIGHT = Math.max(insets.bottom, (cutout == null ? 0 : cutout.getSafeInsetBottom()));
            } catch (Exception e) {
            }

        }

        // Converts pixels to dp with truncation. A 126 px navbar at density 2.625 becomes 48 dp.
        // The check skips the division while density is unset.
        if (C.SCREEN_DENSITY > 0) {
            C.NAVBAR_HEIGHT_DIP = (int) (C.NAVBAR_HEIGHT / C.SCREEN_DENSITY);
            C.STATUSBAR_HEIGHT_DIP = (int) (C.STATUSBAR_HEIGHT / C.SCREEN_DENSITY);
        }
    }

    /**
     * Scales a dp value to pixels, truncating. L(10) at density 2.75 gives 27. Before
     * calculateScreen has set a positive density, the input is returned unchanged.
     */
    public static int L(int l) {
        return (C.SCREEN_DENSITY > 0) ? (int) (l * C.SCREEN_DENSITY) : l;
    }

    public enum ERemoteMessageAction {

        /**
         * Every constant except None is a single distinct bit, so values can be OR-ed into a mask
         * and tested with AND. Bit 0 is not used, and Auto sits at bit 15 (32768).
         */
        JSRemoteActionNone(0), JSRemoteActionDisplay(1 << 1), JSRemoteActionMute(1 << 2), JSRemoteActionRespond(1 << 3), JSRemoteActionDetail(1 << 4), JSRemoteActionGoal(1 << 5), JSRemoteActionSkip(1 << 6), JSRemoteActionView(1 << 7), JSRemoteActionActivate(1 << 8), JSRemoteActionAuto(1 << 15);

        private final int value;

        private ERemoteMessageAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ENotificationType {
        goalify(1), autumn(2);

        private final int value;

        private ENotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
