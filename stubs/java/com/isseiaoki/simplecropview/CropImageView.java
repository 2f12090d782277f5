// Stand-in for SimpleCropView (com.isseiaoki.simplecropview), which no registry serves: only the
// members this app calls. It loads an image from a Uri, rotates it in steps of 90 degrees and crops
// the centred frame (square, or free at the image's own proportions) scaled by the initial frame
// scale. The frame is not dragged by touch here.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.InputStream;

public class CropImageView extends ImageView {
    public enum CropMode { FREE, SQUARE }

    public enum ShowMode { SHOW_ALWAYS, NOT_SHOW }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }
    }

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.FREE;
    private float initialFrameScale = 1f;

    public CropImageView(Context context) {
        super(context);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    /**
     * This setter and the two below have empty bodies in this stub, so no overlay, frame colour or
     * guide lines are drawn. In SimpleCropView, these setters style the crop frame: the colour
     * shaded outside the frame, the colour of the frame's border, and when the guide lines show.
     */
    public void setOverlayColor(int color) {
    }

    public void setFrameColor(int color) {
    }

    public void setGuideShowMode(ShowMode mode) {
    }

    public void setInitialFrameScale(float scale) {
        initialFrameScale = Math.max(0.01f, Math.min(1f, scale));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void loadAsync(final Uri source, final LoadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap loaded = null;
            Throwable error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
                loaded = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = loaded;
            final Throwable failure = result == null && error == null ? new IllegalArgumentException("not an image: " + source) : error;
            main.post(() -> {
                if (result == null) {
                    callback.onError(failure);
                } else {
                    setImageBitmap(result);
                    callback.onSuccess();
                }
            });
        }).start();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.value);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int frameW = Math.max(1, Math.round(w * initialFrameScale));
        int frameH = Math.max(1, Math.round(h * initialFrameScale));
        if (cropMode == CropMode.SQUARE) {
            frameW = frameH = Math.min(frameW, frameH);
        }
        return Bitmap.createBitmap(bitmap, (w - frameW) / 2, (h - frameH) / 2, frameW, frameH);
    }
}
