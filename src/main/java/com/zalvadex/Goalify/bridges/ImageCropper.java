/*
 * Shows a full-screen crop editor over the main layout for an image at a URI, lets the user rotate
 * it and crop in square or free mode, and writes the cropped bitmap back to the same URI.
 * showCropper stores the URI and callback in static fields and builds the pane on the main thread
 * in loadCropView; the pane's buttons lead to rotate or closeCrop. closeCrop reports success only
 * when the cropped bitmap was saved, otherwise cancel, then clears the fields and removes the
 * pane. A view with id croppane in the activity marks an open session.
 */
package com.zalvadex.Goalify.bridges;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.GCallback;

@SuppressWarnings("UnusedReturnValue")
public final class ImageCropper {
    /**
     * Session state shared by showCropper, the button handlers and closeCrop; both are reset to
     * null when the crop closes.
     */
    private static Uri pictureUri_ = null;
    private static GCallback callback_ = null;
    /**
     * Sizes passed through C.L when the pane is built; BHEIGHT - 5 becomes the cancel button's
     * left margin.
     */
    private static final int BHEIGHT = 45;
    private static final int PADDING = 10;
    private static final int BMARGIN = 5;
    private static final int RSIZE = 40;
    private static final int LRMARGIN = PADDING;
    private static final int TOPMARGIN = PADDING + 10;
    private static final int BOTTOMMARGIN = PADDING - 5;

    private ImageCropper() {
    }

    /**
     * Checks for the pane, which loadCropView adds with id croppane and closeCrop removes.
     */
    private static boolean isActive() {
        MainActivity activity = MainActivity.getActivity();
        return activity != null && activity.findViewById(R.id.croppane) != null;
    }

    static boolean showCropper(Uri pictureUri, C.ECropOperation crop, GCallback callback) {

        MainActivity activity = MainActivity.getActivity();
        // Refuses a second cropper while a pane is showing.
        if (isActive() || activity == null) {
            return false;
        }
        callback_ = callback;
        pictureUri_ = pictureUri;

        boolean ret = true;
        // Without a callback nothing is shown and false is returned; true only means that building
        // the pane was posted to the main thread.
        if (callback_ == null) {
            ret = false;
        } else {
            // Posting to the main looper lets showCropper be called from any thread, since the
            // views are built and attached there.
            new Handler(activity.getMainLooper()).post(() -> loadCropView(pictureUri_, crop));
        }
        return ret;
    }

    /**
     * Maps the button tags: 1 turns the image 90 degrees clockwise and -1 counterclockwise; other
     * values do nothing.
     */
    private static void rotate(int degrees) {
        MainActivity activity = MainActivity.getActivity();
        CropImageView v = activity == null ? null : activity.findViewById(R.id.cropview);
        if (v != null) {
            switch (degrees) {
                case 1:
                    v.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    break;
                case -1:
                    v.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    break;
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean closeCrop(boolean apply) {
        MainActivity activity = MainActivity.getActivity();
        // Callbacks fire only for an open session. Saving needs apply, the crop view and a
        // non-null cropped bitmap; the bitmap is written over pictureUri_ with 80 passed to
        // MediaBridge.saveBitmapToUri, and that result picks success or cancel.
        if (callback_ != null && pictureUri_ != null) {
            boolean success;
            if (apply) {
                Bitmap resized = null;
                CropImageView v = activity == null ? null : activity.findViewById(R.id.cropview);
                if (v != null) {
                    resized = v.getCroppedBitmap();
                }
                success = false;
                if (resized != null) {
                    success = MediaBridge.saveBitmapToUri(resized, pictureUri_, 80);
                }
            } else {
                success = false;
            }
            if (success) {
                callback_.success();
            } else {
                callback_.cancel();
            }
        }
        // Cleared before the views are checked, so a later showCropper starts fresh even when the
        // pane cannot be found.
        callback_ = null;
        pictureUri_ = null;

        if (activity == null) {
            return false;
        }
        FrameLayout layout = activity.findViewById(R.id.RelativeLayout1);
        LinearLayout pane = activity.findViewById(R.id.croppane);
        CropImageView view = activity.findViewById(R.id.cropview);
        if (pane == null || layout == null || view == null) {
            return false;
        }
        // Drops the view's image before the pane and its children are detached from the main
        // layout.
        view.setImageBitmap(null);
        pane.removeAllViews();
        layout.removeView(pane);
        return true;
    }

    private static void loadCropView(Uri source, C.ECropOperation crop) {

        MainActivity activity = MainActivity.getActivity();
        if (activity == null) {
            return;
        }
        FrameLayout layout = activity.findViewById(R.id.RelativeLayout1);
        if (layout == null) {
            return;
        }

        // The local LRMARGIN is the C.L value of PADDING and supplies the left and right padding.
        int LRMARGIN = C.L(PADDING);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setId(R.id.croppane);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.goalify_anthracite));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(lp);
        linearLayout.setPadding(LRMARGIN, C.L(TOPMARGIN), LRMARGIN, C.L(BOTTOMMARGIN));

        CropImageView cropView = new CropImageView(activity);
        cropView.setId(R.id.cropview);
        // Height 0 with weight 1 lets the crop view take the height left over after the button
        // row.
        cropView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (crop == C.ECropOperation.square) {
            cropView.setCropMode(CropImageView.CropMode.SQUARE);
        } else {
            cropView.setCropMode(CropImageView.CropMode.FREE);
        }
        cropView.setBackgroundColor(ContextCompat.getColor(activity, R.color.goalify_anthracite));
        cropView.setOverlayColor(ContextCompat.getColor(activity, R.color.goalify_widget_background_dark));
        cropView.setGuideShowMode(CropImageView.ShowMode.NOT_SHOW);
        cropView.setFrameColor(ContextCompat.getColor(activity, R.color.goalify_anthracite));
        // The crop frame starts at three quarters of the image instead of covering all of it.
        cropView.setInitialFrameScale(0.75f);
        linearLayout.addView(cropView);
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.goalify_transparent));
        buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.addView(buttonRow);

        ImageView actionRotateLeft = new ImageView(activity);
        actionRotateLeft.setPadding(C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN));
        actionRotateLeft.setImageResource(R.drawable.ic_rotate_90_degrees);
        // Tags drive the shared click listener below: Integer tags rotate, and Boolean tags close
        // with that apply flag.
        actionRotateLeft.setTag(-1);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(C.L(RSIZE), C.L(RSIZE), 0);
        actionRotateLeft.setLayoutParams(p);
        p.gravity = Gravity.CENTER_VERTICAL;
        // 1.2 × C.NAVBAR_HEIGHT_DIP rounded up, e.g. 48 gives 57.6, then 58 dip, in pixels by C.L.
        p.setMargins(C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN), C.L((int) Math.ceil(1.2 * C.NAVBAR_HEIGHT_DIP)));
        buttonRow.addView(actionRotateLeft);

        //rotate 90 degrees right
        ImageView actionRotateRight = new ImageView(activity);
        actionRotateRight.setPadding(C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN));
        actionRotateRight.setImageResource(R.drawable.ic_rotate_90_degrees);
        // The same drawable, mirrored horizontally, serves as the clockwise button.
        actionRotateRight.setScaleX(-1f);
        actionRotateRight.setTag(1);
        p = new LinearLayout.LayoutParams(C.L(RSIZE), C.L(RSIZE), 0);
        p.setMargins(C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN), C.L((int) Math.ceil(1.2 * C.NAVBAR_HEIGHT_DIP)));
        p.gravity = Gravity.CENTER_VERTICAL;
        actionRotateRight.setLayoutParams(p);
        buttonRow.addView(actionRotateRight);

        ImageView actionCancel = new ImageView(activity);
        actionCancel.setTag(false);
        actionCancel.setPadding(C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN));
        actionCancel.setImageResource(R.drawable.ic_cancel);
        p = new LinearLayout.LayoutParams(C.L(RSIZE), C.L(RSIZE), 0);
        actionCancel.setLayoutParams(p);
        p.gravity = Gravity.CENTER_VERTICAL;
        // The larger left margin sets the cancel and save pair apart from the rotate buttons.
        p.setMargins(C.L(BHEIGHT - 5), C.L(BMARGIN), C.L(BMARGIN), C.L((int) Math.ceil(1.2 * C.NAVBAR_HEIGHT_DIP)));
        buttonRow.addView(actionCancel);

        ImageView actionSave = new ImageView(activity);
        actionSave.setTag(true);
        actionSave.setPadding(C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN));
        actionSave.setImageResource(R.drawable.ic_save);
        p = new LinearLayout.LayoutParams(C.L(RSIZE), C.L(RSIZE), 0);
        actionSave.setLayoutParams(p);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.setMargins(C.L(BMARGIN), C.L(BMARGIN), C.L(BMARGIN), C.L((int) Math.ceil(1.2 * C.NAVBAR_HEIGHT_DIP)));
        buttonRow.addView(actionSave);

        // One listener serves all buttons and dispatches on the tag type; the pane itself has no
        // tag, so taps on it do nothing, but because it is clickable they do not reach views
        // underneath.
        View.OnClickListener buttonListener = v -> {
            Object o = v.getTag();
            if (o instanceof Boolean) {
                closeCrop((Boolean) v.getTag());
            } else if (o instanceof Integer) {
                rotate((Integer) v.getTag());
            }
        };
        actionSave.setOnClickListener(buttonListener);
        actionCancel.setOnClickListener(buttonListener);
        actionRotateLeft.setOnClickListener(buttonListener);
        actionRotateRight.setOnClickListener(buttonListener);
        linearLayout.setOnClickListener(buttonListener);

        layout.addView(linearLayout);

        // A load failure closes the pane with apply false, so the caller's cancel fires; success
        // needs no action.
        cropView.loadAsync(source, new LoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable e) {
                closeCrop(false);
            }
        });
    }
}
