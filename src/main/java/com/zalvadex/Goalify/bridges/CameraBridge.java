/*
 * Shows a full-screen camera preview with zoom, cancel and a pulsing scanning indicator, and hands
 * the open camera a frame callback supplied by the caller. init builds the single bridge and
 * registers it for the preview surface's lifecycle. showCameraPreview stores the callback and
 * makes the surface visible on the main thread, which makes Android create the surface and call
 * surfaceCreated, where the camera is opened on a dedicated looper thread. closeCameraPreview
 * hides the views, and surfaceDestroyed then releases the camera and clears the callback. The
 * fields camera and previewCallback are shared by these paths, and a non-null camera marks a
 * preview in use.
 */
package com.zalvadex.Goalify.bridges;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraBridge implements SurfaceHolder.Callback {
    /**
     * Created on the first surfaceCreated and reused afterwards; its looper runs the camera
     * opening and the delayed autofocus.
     */
    private CameraHandlerThread mThread = null;
    private static CameraBridge instance_ = null;
    private Camera camera;
    private GPreviewCallback previewCallback;
    private SurfaceHolder surfaceHolder;
    private Animation fader;

    /**
     * Creates the singleton once but reruns initInstance on every call, so the handlers are bound
     * to the current activity's views; when no activity exists, initInstance does nothing.
     */
    public static void init() {
        if (instance_ == null) {
            instance_ = new CameraBridge();
        }
        instance_.initInstance();
    }

    /**
     * Returns false when there is nothing to close: no activity or bridge, or the preview is
     * already hidden. A shown preview closes even when its camera failed to open. A true result
     * means hiding was scheduled on the main thread. The camera itself is released later, when the
     * hidden surface is destroyed.
     */
    public static boolean closeCameraPreview(boolean cancelCallback) {

        MainActivity activity = MainActivity.getActivity();

        CameraBridge bridge = CameraBridge.instance_;
        if (activity == null || bridge == null) {
            return false;
        }

        View surfaceView = activity.findViewById(R.id.surfaceView);
        if (surfaceView == null || surfaceView.getVisibility() == View.GONE) {
            return false;
        }

        // The callback is cancelled right away on the calling thread, before the views are
        // actually hidden.
        if (cancelCallback && bridge.previewCallback != null) {
            (bridge.previewCallback).cancel();
        }
        // Hiding the surface view is what leads to surfaceDestroyed and the camera release;
        // clearAnimation stops the endless scanning pulse so it does not keep running on a hidden
        // view.
        new Handler(activity.getMainLooper()).post(() -> {
            List<Integer> views = new ArrayList<>();
            views.add(R.id.surfaceView);
            views.add(R.id.cameraZoomMinus);
            views.add(R.id.cameraZoomPlus);
            views.add(R.id.cameraCancel);
            views.add(R.id.cameraScanning);
            for (Integer r : views) {
                View v = activity.findViewById(r);
                v.setVisibility(View.GONE);
                v.clearAnimation();
            }
        });
        return true;
    }

    /**
     * Only starts when no camera is held and the surface is hidden, so a call while a preview is
     * shown or still closing is ignored and its callback is not stored.
     */
    static void showCameraPreview(GPreviewCallback _callback) {
        MainActivity activity = MainActivity.getActivity();
        CameraBridge bridge = CameraBridge.instance_;
        if (activity == null || bridge == null) {
            return;
        }

        View surfaceView = activity.findViewById(R.id.surfaceView);
        if (bridge.camera != null || surfaceView == null || surfaceView.getVisibility() != View.GONE) {
            return;
        }
        // Stored before the surface appears because openCameraInternal reads it when the camera
        // opens.
        bridge.previewCallback = _callback;
        new Handler(activity.getMainLooper()).post(() -> {
            activity.findViewById(R.id.surfaceView).setVisibility(View.VISIBLE);

            List<Integer> views = new ArrayList<>();
            views.add(R.id.cameraCancel);
            views.add(R.id.cameraZoomPlus);
            views.add(R.id.cameraZoomMinus);
            for (Integer r : views) {
                View v = activity.findViewById(r);
                try {
                    // Lifts the buttons off the bottom edge: the bottom margin is 20 ×
                    // C.SCREEN_DENSITY + C.NAVBAR_HEIGHT cast to int, e.g. 2.0 and 96 give 136. A
                    // view whose params are not margin params skips this but is still shown.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    params.setMargins(
                            params.leftMargin,
                            params.topMargin,
                            params.rightMargin,
                            (int) (20.0 * C.SCREEN_DENSITY + C.NAVBAR_HEIGHT)
                    );
                } catch (Exception ignore) {
                }
                v.setVisibility(View.VISIBLE);
            }
            View scanner = activity.findViewById(R.id.cameraScanning);
            scanner.setVisibility(View.VISIBLE);
            // Starts the fader built in initInstance, so init must have run before a preview is
            // shown.
            scanner.startAnimation(bridge.fader);
        });
    }

    public interface GPreviewCallback extends Camera.PreviewCallback {
        void cancel();
    }

    private void initInstance() {
        MainActivity activity = MainActivity.getActivity();
        if (activity == null) {
            return;
        }
        SurfaceView sv = activity.findViewById(R.id.surfaceView);

        surfaceHolder = sv.getHolder();

        // Registers this bridge for the surface's created, changed and destroyed events, which
        // drive opening and releasing the camera.
        surfaceHolder.addCallback(this);
        this.previewCallback = null;

        activity.findViewById(R.id.cameraCancel).setOnClickListener(v -> closeCameraPreview(true));
        activity.findViewById(R.id.cameraZoomPlus).setOnClickListener(v -> changeZoom(1));
        activity.findViewById(R.id.cameraZoomMinus).setOnClickListener(v -> changeZoom(-1));
        // An empty click listener still makes the surface clickable, so taps on the preview are
        // consumed rather than passed to views beneath it.
        sv.setOnClickListener(v -> {
        });

        // Alpha pulses from 0.8 down to 0.1 and back, 1500 ms each way, repeating until cleared in
        // closeCameraPreview.
        fader = new AlphaAnimation(0.8f, 0.1f);
        fader.setRepeatCount(Animation.INFINITE);
        fader.setRepeatMode(Animation.REVERSE);
        fader.setDuration(1500);
    }

    /**
     * Runs on the camera thread. Picks the first camera whose facing matches, opens it, sets its
     * orientation, attaches the surface and starts the preview; any failure is swallowed, and the
     * waiting caller is notified either way.
     */
    private void openCameraInternal(int facing_requested) {
        try {
            int cameraId = -1;
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == facing_requested) {
                    cameraId = i;
                    break;
                }
            }
            // With no matching camera the first one is used, e.g. a request for the front camera
            // on a device with only a back camera opens camera 0.
            if (cameraId < 0) {
                cameraId = 0;
            }

            camera = Camera.open(cameraId);
            setCameraDisplayOrientation(camera, cameraId);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            (new Handler()).postDelayed(this::setAutofocus, 500);
            // Frames are routed to the callback stored by showCameraPreview.
            camera.setPreviewCallbackWithBuffer(previewCallback);

            //Webview disabled while camera active
            MainActivity activity = MainActivity.getActivity();
            if (activity != null) {
                activity.setWebviewEnabled(false);
                List<Integer> zoom = new ArrayList<>();
                zoom.add(R.id.cameraZoomMinus);
                zoom.add(R.id.cameraZoomPlus);
                // Zoom support is read here on the camera thread; only the resulting flag crosses
                // to the UI thread, where the zoom buttons are shown or hidden.
                boolean supported = this.camera != null && this.camera.getParameters().isZoomSupported();
                activity.runOnUiThread(() -> {
                    for (int id : zoom) {
                        activity.findViewById(id).setVisibility(supported ? View.VISIBLE : View.GONE);
                    }
                });
            }

        } catch (Exception ignore) {
        }
    }

    private void changeZoom(int dir) {
        try {
            if (camera != null) {
                Camera.Parameters p = camera.getParameters();
                int currentZoom = p.getZoom();
                int maxZoom = p.getMaxZoom();

                // Each press moves a tenth of the range, clamped to 0..maxZoom; e.g. maxZoom 30
                // gives steps of 3, so 29 plus one step becomes 30. With maxZoom below 10 the step
                // is 0 and presses change nothing.
                int ZOOM_STEP = maxZoom / 10;

                if (dir > 0) {
                    p.setZoom(Math.min(currentZoom + ZOOM_STEP, maxZoom));
                } else if (dir < 0) {
                    p.setZoom(Math.max(0, currentZoom - ZOOM_STEP));
                }
                camera.setParameters(p);
            }
        } catch (Exception ignore) {
         }
    }

    private void setAutofocus() {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();

                // prefer continuous picture focus, then continuous video focus;
                // otherwise keep the current focus mode
                List<String> flist = parameters.getSupportedFocusModes();
                if (flist.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (flist.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                camera.setParameters(parameters);
            }
        } catch (Exception ignore) {
        }
    }

    private void setCameraDisplayOrientation(Camera camera, int cameraId) {
        MainActivity activity = MainActivity.getActivity();
        if (activity == null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            // Convert rotation to degrees
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees;
            switch (rotation) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    degrees = 0;
            }

            // Front cameras are mirrored, so their sum is negated; e.g. sensor 270 with the
            // display at 90 gives (270+90)%360 = 0, then 0. A back camera at sensor 90 with the
            // display at 270 gives (90-270+360)%360 = 180.
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Created lazily on the first surface; later surfaces reuse the same thread.
        if (mThread == null) {
            mThread = new CameraHandlerThread();
        }
        // wait() inside openCamera needs this monitor. Holding it also keeps the posted task's
        // synchronized notifyCameraOpened from running until wait has released the monitor, so the
        // notify cannot be missed and this main-thread call blocks until the camera attempt ends.
        synchronized (mThread) {
            mThread.openCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MainActivity activity = MainActivity.getActivity();
        if (activity != null) {
            //Re-enable webview
            activity.setWebviewEnabled(true);
        }
        // Clears the frame callback and stops the preview before release; camera then becomes
        // null, so a later showCameraPreview can proceed and the next surfaceCreated opens a fresh
        // camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
        camera = null;
        // The callback belongs to one preview session; the next show must supply a new one.
        previewCallback = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // Restarts the preview on the changed surface and re-registers previewCallback with
        // setPreviewCallback; if camera is null, the resulting exception is swallowed.
        try {
            // stop preview before making changes
            camera.setPreviewCallback(null);
            camera.stopPreview();

            // start preview with new settings
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.setPreviewCallback(previewCallback);

        } catch (Exception ignore){
        }
    }

    /**
     * Owns a looper thread for camera work; openCamera posts the open to that looper and parks the
     * calling thread until the task signals.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler mHandler;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // start() must come before getLooper(), which waits for the started thread to prepare
            // its looper.
            start();
            mHandler = new Handler(getLooper());
        }

        synchronized void notifyCameraOpened() {
            notify();
        }

        void openCamera() {
            mHandler.post(() -> {
                int default_camera = Camera.CameraInfo.CAMERA_FACING_BACK;
                // On a debuggable build whose device info contains one specific model string, the
                // front camera is requested instead of the back one.
                if (GoalifyApplication.isDebuggable() && GoalifyApplication.getDeviceInfo().contains("HTC U11 life")) {
                    default_camera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                }
                openCameraInternal(default_camera);
                notifyCameraOpened();
            });
            try {
                // Called with the monitor held by surfaceCreated; wait releases it and returns
                // once notifyCameraOpened runs. An interrupt ends the wait early and is ignored.
                wait();
            } catch (InterruptedException ignore) {
            }
        }
    }
}
