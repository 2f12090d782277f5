/*
 * Connects script callbacks to Android media features: picking or capturing photos with optional
 * cropping and EXIF carry-over, scanning QR codes from live preview frames or still images,
 * capturing part of the web view, playing short sounds, and queuing file downloads. Results go
 * back through JSBridge.executeFunction, using callback names the caller supplies. Only one photo
 * request is pending at a time, held in cameraCallback_. pickImage stores it before starting the
 * camera or picker, and executeCameraCallback reads it when the activity result arrives. A crop
 * step re-enters executeCameraCallback through the cropper's callback, so the request is kept
 * alive across that second pass. Download names and types are kept by enqueue ID so that a later
 * completion notice can open the file.
 */
package com.zalvadex.Goalify.bridges;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.GCallback;
import com.zalvadex.Goalify.helpers.H;
import com.zalvadex.Goalify.system.Location;
import com.zalvadex.Goalify.system.PermissionManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

//noinspection SpellCheckingInspection
public class MediaBridge {

    /**
     * Holds selected EXIF tag values keyed by tag name, plus a latitude/longitude pair. valid is
     * set by extractExif only when at least one tag was stored in the map, so a location alone
     * does not make it true.
     */
    private static class ExifData extends HashMap<String, String> {
        double[] location = null;
        boolean valid = false;
    }

    /**
     * State of one pending photo request, filled in by pickImage. quality is a JPEG quality from 0
     * to 100. size is the longest allowed edge in pixels, and 0 makes convertImage choose a
     * default.
     */
    private static class CameraCallback {
        String callbackSuccess = "";
        String callbackCancel = "";
        Uri fileUri = null;
        boolean usecamera = false;
        C.ECameraOperation operation = C.ECameraOperation.undef;
        int size = 0;
        int quality = 80;
        C.ECropOperation crop = C.ECropOperation.none;
        boolean withlocation = false;
        ExifData exif = new ExifData();
    }

    /**
     * Receives camera preview frames and decodes at most one frame every 250 ms. The first
     * non-empty QR result goes to the success callback, and then the preview is closed.
     */
    private static class QRPreviewCallback implements CameraBridge.GPreviewCallback {

        /**
         * Earliest wall-clock time in milliseconds at which the next frame may be decoded. It
         * starts at 0, so the first frame is always processed.
         */
        long nextcall = 0;

        String success;
        String error;

        QRPreviewCallback(String success_, String error_) {
            success = success_;
            error = error_;
        }

        void reset() {
            success = null;
            error = null;
        }

        /**
         * Runs the callback given as the second constructor argument, which scanBarcode supplies
         * from its own cancel name.
         */
        public void cancel() {
            JSBridge.executeFunction(error);
        }

        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                // Frames that arrive before the throttle time are dropped without any work, which
                // keeps decoding to about four frames per second.
                if (System.currentTimeMillis() < nextcall) {
                    return;
                }
                nextcall = System.currentTimeMillis() + 250;
                // The preview size and format are read from the camera on every frame, so YuvImage
                // always gets the layout that produced these bytes.
                Camera.Parameters parameters = camera.getParameters();
                int height = parameters.getPreviewSize().height;
                int width = parameters.getPreviewSize().width;
                int pformat = parameters.getPreviewFormat();
                // Raw preview bytes cannot be handed to the detector directly, so they are
                // compressed to a full-quality JPEG and decoded back into a Bitmap for
                // decodeBarcode.
                YuvImage yuv = new YuvImage(data, pformat, width, height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuv.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
                byte[] jImg = baos.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(jImg, 0, jImg.length);
                JSONArray result = decodeBarcode(bmp);
                // The bitmap is only needed for detection, so its pixel memory is freed at once
                // because frames keep arriving.
                bmp.recycle();
                // A null or empty result leaves the preview open, and later frames keep being
                // tried. Any exception in this method only skips the current frame.
                if (result != null && result.length() > 0) {
                    JSBridge.executeFunction(success, result);
                    reset();
                    CameraBridge.closeCameraPreview(false);
                }
            } catch (Exception e) {
                // no code
            }
        }
    }

    /**
     * Name and MIME type recorded when a download is queued, so that openAppChooser(long) can show
     * the name and open the file with the right type.
     */
    private static class Download {
        String filename;
        String contentType;

        Download(String _filename, String _contentType) {
            filename = _filename;
            contentType = _contentType;
        }
    }

    /**
     * The single pending photo request. A new pickImage replaces it, and executeCameraCallback
     * clears it unless a crop is still pending.
     */
    private static CameraCallback cameraCallback_;
    /**
     * QR detector built on first use by decodeBarcode and reused afterwards. It is rebuilt
     * whenever it reports that it is not operational.
     */
    private static BarcodeDetector detector_;
    /**
     * Maps DownloadManager enqueue IDs to their Download record. Entries are added on the download
     * worker thread and removed by openAppChooser(long).
     */
    private final static LongSparseArray<Download> downloads_ = new LongSparseArray<>();

    /**
     * EXIF tags copied from the source photo into the resized output. TAG_DATETIME_ORIGINAL is
     * filled from fallbacks by extractExif when the photo lacks it.
     */
    private static final List<String> EXIFTAGS = Arrays.asList(
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_IMAGE_UNIQUE_ID,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP);

    /**
     * Adds a leading dot when one is missing, so "jpg" becomes ".jpg", while an empty extension
     * stays empty. It then returns a FileProvider URI for that file in the app's private files
     * directory. The authority must match a provider declared for it, or getUriForFile throws.
     */
    private static Uri createContentUri(Context context, String filename, String fileExtension) {
        if (fileExtension.length() > 0 && !fileExtension.startsWith(".")) {
            fileExtension = "." + fileExtension;
        }
        File imagePath = new File(context.getFilesDir(), filename + fileExtension);
        String authority = "com.zalvadex.Goalify.fileprovider";
        return FileProvider.getUriForFile(context, authority, imagePath);
    }

    // deletes files older than one day, except persisted app event logs
    public static void deleteSavedMediaFiles() {
        Context ctx = GoalifyApplication.getAppContext();
        try {
            Calendar instance = Calendar.getInstance();
            // Despite its name, timeNow is the cutoff 24 hours ago (86,400,000 ms). Files last
            // modified at or before it are removed.
            long timeNow = instance.getTimeInMillis() - (1000 * 60 * 60 * 24);
            // listFiles returns null when the directory cannot be read, so requireNonNull throws
            // and the catch leaves every file in place.
            for (File file : Objects.requireNonNull(ctx.getFilesDir().listFiles())) {
                if (file.lastModified() <= timeNow) {
                    // The name check is done on the lowercased name, so the protected event log is
                    // kept whatever its letter case.
                    if (!file.getName().toLowerCase().contains("appeventslogger.persistedevents")) {
                        ctx.deleteFile(file.getName());
                    }
                }
            }
        } catch (Exception e) {
            // no code
        }
    }

    /**
     * Writes the text using the platform default charset into a private file and returns the
     * FileProvider URI built for the same name. It returns null on any I/O failure.
     */
    static Uri saveTextToInternal(String text, String filename, String fileExtension) {
        Context ctx = GoalifyApplication.getAppContext();
        try {
            Uri uri = createContentUri(ctx, filename, fileExtension);
            if (uri == null) {
                return null;
            }
            FileOutputStream out = ctx.openFileOutput(filename + fileExtension, Context.MODE_PRIVATE);
            out.write(text.getBytes());
            out.close();
            return uri;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean saveBitmapToUri(Bitmap bitmap, Uri uri, int quality) {
        return saveBitmapToUri(bitmap, uri, quality, false);
    }

    /**
     * With delete set, any existing target is removed first: a file scheme deletes the file, and a
     * content scheme deletes through the resolver. Any failure there, including a URI with no
     * scheme, returns false before anything is written. The bitmap is then written as JPEG at the
     * given quality.
     */
    static boolean saveBitmapToUri(Bitmap bitmap, Uri uri, int quality, boolean delete) {
        Context ctx = GoalifyApplication.getAppContext();
        if (delete) {
            try {
                if (uri.getScheme().startsWith(ContentResolver.SCHEME_FILE)) {
                    File file = new File(new URI(uri.toString()));
                    if (file.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                } else if (uri.getScheme().startsWith(ContentResolver.SCHEME_CONTENT)) {
                    ctx.getContentResolver().delete(uri, null, null);
                }
            } catch (Exception io) {
                return false;
            }
        }
        OutputStream out = null;
        try {
            out = ctx.getContentResolver().openOutputStream(uri);
            if (out != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.close();
                return true;
            }
            // openOutputStream can return null, and that case is reported as a failed save.
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // Closes the stream on the exception path as well. A second close after the normal
            // path is harmless for streams that allow it.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception io2) {
                    // no code
                }
            }
        }
    }

    /**
     * Treats the argument as base64 image data and saves it under a timestamp name with a .jpg
     * extension.
     */
    static Uri saveImageToInternal(String name) {
        return saveImageToInternal(name, null, null);
    }

    static Uri saveImageToInternal(String blob, String filename, String fileExtension) {
        try {
            // A data URL carries its base64 payload after the comma
            if (blob.startsWith("data:image/")) {
                // Index 11 is the length of "data:image/", so the search for the comma starts
                // after the scheme. For example, "data:image/png;base64,AAAA" leaves "AAAA".
                int i = blob.indexOf(',', 11);
                blob = blob.substring(i + 1);
            }
            // Malformed base64 makes Base64.decode throw IllegalArgumentException, which the catch
            // turns into null.
            byte[] decoded = Base64.decode(blob, Base64.DEFAULT);
            return saveImageToInternal(decoded, filename, fileExtension);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the bytes exactly as given, with no re-encoding, so the extension only names the file
     * and does not change its format. An empty name becomes the current timestamp and an empty
     * extension becomes ".jpg". It returns null when the URI or stream cannot be opened.
     */
    static Uri saveImageToInternal(byte[] blob, String filename, String fileExtension) {
        Context ctx = GoalifyApplication.getAppContext();
        try {
            if (!H.allStringsFilled(filename)) {
                filename = H.getCurrentTimeStamp();
            }
            if (!H.allStringsFilled(fileExtension)) {
                fileExtension = ".jpg";
            }
            Uri uri = createContentUri(ctx, filename, fileExtension);
            if (uri == null) {
                return null;
            }
            OutputStream out = ctx.getContentResolver().openOutputStream(uri);
            if (out != null) {
                BufferedOutputStream bos = new BufferedOutputStream(out);
                bos.write(blob);
                bos.flush();
                bos.close();
                return uri;
            }
        } catch (IOException | IllegalArgumentException e) {
            // no code
        }
        return null;
    }

    private static Uri copyImageIfNecessary(Uri sUri, boolean camera) {
        Context ctx = GoalifyApplication.getAppContext();
        String dFilename = null;
        try {
            dFilename = H.getCurrentTimeStamp() + ".jpg";
            try (InputStream in = ctx.getContentResolver().openInputStream(sUri)) {
                if (in == null) {
                    return null;
                }
                try (FileOutputStream out = ctx.openFileOutput(dFilename, Context.MODE_PRIVATE)) {
                    int len;
                    byte[] buf = new byte[1024];
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // The returned URI uses the file scheme, so saveBitmapToUri can later delete
                    // it through the File path branch.
                    return Uri.fromFile(ctx.getFileStreamPath(dFilename));
                }
            } catch (IOException e) {
                // no code
            }
        } catch (Exception e) {
            // no code
        }
        return null;
    }

    /**
     * Builds the object {image, metadata}. metadata gets "Location" as [latitude, longitude] and
     * one entry per stored EXIF tag, but only when the pending request's EXIF is valid; otherwise
     * it stays empty. It returns null if JSON building fails.
     */
    private static JSONObject createImageCallbackObject(String image) {
        JSONObject data = new JSONObject();
        JSONObject metadata = new JSONObject();
        try {
            data.put("image", image);
            data.put("metadata", metadata);
            if (cameraCallback_.exif != null && cameraCallback_.exif.valid) {
                if (cameraCallback_.exif.location != null) {
                    JSONArray location = new JSONArray();
                    location.put(cameraCallback_.exif.location[0]);
                    location.put(cameraCallback_.exif.location[1]);
                    metadata.put("Location", location);
                }
                for (String key : cameraCallback_.exif.keySet()) {
                    metadata.put(key, cameraCallback_.exif.get(key));
                }
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handles the activity result of a photo request, and is also called again by the cropper
     * callbacks with the cropped image's URI. The success callback runs only for an actual result.
     * Every other outcome, including RESULT_CANCELED, runs the cancel callback when its name is
     * set.
     */
    public static void executeCameraCallback(int resultCode, Intent data) {
        boolean success = false;
        boolean delete = true;
        if (resultCode == RESULT_OK && cameraCallback_ != null) {
            switch (cameraCallback_.operation) {
                default:
                case undef:
                    break;
                case getimage:
                    // The camera wrote to the fileUri passed as EXTRA_OUTPUT, while the picker
                    // returns the chosen URI in the result intent.
                    Uri uri = cameraCallback_.usecamera ? cameraCallback_.fileUri : data.getData();
                    // EXIF is read from the original image before any crop or resize, because
                    // re-encoding later drops it.
                    extractExif(uri);
                    // When a crop is requested, the cropper is started and the operation switches
                    // to cropimage. delete stays false, so the request survives until the cropper
                    // re-enters this method. If the cropper cannot start, success stays false and
                    // the cancel callback runs.
                    if (cameraCallback_.crop != C.ECropOperation.none) {
                        uri = cameraCallback_.usecamera ? cameraCallback_.fileUri : data.getData();
                        if (callCropImage(uri)) {
                            cameraCallback_.operation = C.ECameraOperation.cropimage;
                            success = true;
                            delete = false;
                        }
                        break;
                    }
                    if (!cameraCallback_.usecamera) {
                        cameraCallback_.fileUri = data.getData();
                    }
                    // setExif deletes and rewrites the file at fileUri, so a picked image with
                    // EXIF is first copied into private storage and only the copy is rewritten.
                    // Without valid EXIF, setExif writes nothing, so no copy is made.
                    if (cameraCallback_.exif.valid && !cameraCallback_.usecamera) {
                        cameraCallback_.fileUri = copyImageIfNecessary(cameraCallback_.fileUri, false);
                    }
                    String strImg = convertImage(data, cameraCallback_.size);
                    if (strImg != null) {
                        JSONObject result = createImageCallbackObject(strImg);
                        if (result != null) {
                            JSBridge.executeFunction(cameraCallback_.callbackSuccess, result);
                            success = true;
                        }
                    }
                    break;
                // On this second pass, fileUri already points to the private copy that
                // callCropImage made and the cropper worked on.
                case cropimage:
                    strImg = convertImage(data, cameraCallback_.size);
                    if (strImg != null) {
                        JSONObject result = createImageCallbackObject(strImg);
                        if (result != null) {
                            JSBridge.executeFunction(cameraCallback_.callbackSuccess, result);
                            success = true;
                        }
                    }
                    break;
                // Decodes the whole still image. An empty array counts as failure, so the cancel
                // callback runs instead.
                case barcode:
                    Uri imageUri = cameraCallback_.usecamera ? cameraCallback_.fileUri : data.getData();
                    JSONArray result = decodeBarcode(imageUri);
                    if (result != null && result.length() > 0) {
                        JSBridge.executeFunction(cameraCallback_.callbackSuccess, result);
                        success = true;
                    }
            }
        }
        if (!success && cameraCallback_ != null && H.allStringsFilled(cameraCallback_.callbackCancel)) {
            JSBridge.executeFunction(cameraCallback_.callbackCancel);
        }
        // Keeps the request only while a crop is pending, so the cropper's re-entry still finds
        // it.
        if (delete) {
            cameraCallback_ = null;
        }
    }

    /**
     * Converts qual, a fraction, to a JPEG quality by rounding qual × 100, so 0.8 gives 80. Camera
     * permission is requested only for a capture, since picking needs none here. When
     * requestPermission returns true, the success path runs at once.
     */
    public static void pickImage(
            final boolean usecam, final int size, final float qual, final C.ECropOperation crop,
            final C.ECameraOperation operation, final boolean withLocation, final String success, final String cancel) {
        if (usecam && !H.hasCamera()) {
            JSBridge.executeFunction(cancel);
            return;
        }
        GCallback callback = new GCallback() {
            @Override
            public void success(Object... args) {
                final CameraCallback cb = new CameraCallback();
                cb.callbackSuccess = success;
                cb.callbackCancel = cancel;
                cb.fileUri = null;
                cb.usecamera = usecam;
                cb.operation = operation;
                cb.size = size;
                cb.quality = Math.round(qual * 100);
                cb.crop = crop;
                cb.withlocation = withLocation;
                if (usecam && withLocation) {
                    // The current location is cached before capture, so extractExif can use it
                    // when the new photo has no GPS tags.
                    Location.cacheCurrentLocation();
                }
                MainActivity activity = MainActivity.getActivity();
                if (activity == null) {
                    cameraCallback_ = null;
                    JSBridge.executeFunction(cb.callbackCancel);
                    return;
                }
                // Set before the camera or picker starts, so executeCameraCallback finds the
                // request when the result comes back.
                cameraCallback_ = cb;
                if(usecam) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app writes the full-size photo to this private content URI. The
                    // read and write grant flags let it open the URI.
                    cb.fileUri = createContentUri(activity, H.getCurrentTimeStamp(), ".jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cb.fileUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        activity.startIntentForResult(intent, C.CAMERA_REQUEST);
                    } catch (Exception e) {
                        cameraCallback_ = null;
                        JSBridge.executeFunction(cb.callbackCancel);
                    }
                } else {
                    // startMediaPicker reports failure through its return value, and then the
                    // request is dropped and the cancel callback runs.
                    if (!activity.startMediaPicker()) {
                        cameraCallback_ = null;
                        JSBridge.executeFunction(cb.callbackCancel);
                    }
                }
            }

            @Override
            public void cancel(Object... args) {
                JSBridge.executeFunction(cancel);
            }

            @Override
            public void error(Object... args) {
                JSBridge.executeFunction(cancel);
            }
        };

        Context ctx = GoalifyApplication.getAppContext();
        HashMap<String, String> perms = new HashMap<>();
        if (usecam) {
            perms.put(Manifest.permission.CAMERA, ctx.getString(R.string.reason_camera_pic));
        }
        if (PermissionManager.requestPermission(perms, callback)) {
            callback.success();
        }
    }

    /**
     * Copies the source into a private file, points the pending request at the copy, and shows the
     * cropper on it. Each cropper outcome re-enters executeCameraCallback: success passes the
     * copy's URI as result data, while cancel or error passes RESULT_CANCELED. It returns whether
     * the cropper was shown.
     */
    private static boolean callCropImage(final Uri sUri) {
        try {
            Uri dUri = copyImageIfNecessary(sUri, cameraCallback_ != null && cameraCallback_.usecamera);
            if (dUri == null) {
                return false;
            }
            cameraCallback_.fileUri = dUri;
            GCallback callback = new GCallback() {
                @Override
                public void success(Object... args) {
                    final Intent data = new Intent();
                    data.setData(dUri);
                    executeCameraCallback(RESULT_OK, data);
                }

                @Override
                public void cancel(Object... args) {
                    executeCameraCallback(RESULT_CANCELED, null);
                }

                @Override
                public void error(Object... args) {
                    executeCameraCallback(RESULT_CANCELED, null);
                }
            };
            return ImageCropper.showCropper(dUri, cameraCallback_.crop, callback);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills the pending request's EXIF from the image: GPS location, the tags in EXIFTAGS, and a
     * TAG_DATETIME_ORIGINAL built from fallbacks when it is missing. Dates use the EXIF form
     * yyyy:MM:dd HH:mm:ss with Locale.US, so the digits stay ASCII.
     */
    private static void extractExif(Uri imageUri) {
        try {
            Context ctx = GoalifyApplication.getAppContext();
            InputStream inputStream = ctx.getContentResolver().openInputStream(imageUri);
            ExifInterface exifInterface = new ExifInterface(inputStream);
            inputStream.close();
            cameraCallback_.exif.location = exifInterface.getLatLong();
            // The cached device location is used only for a camera capture with location
            // requested, because a picked photo's place is unknown.
            if (cameraCallback_.withlocation && cameraCallback_.exif.location == null && cameraCallback_.usecamera) {
                cameraCallback_.exif.location = Location.getCachedLocation();
            }
            for (String key : EXIFTAGS) {
                String value = exifInterface.getAttribute(key);
                if (H.allStringsFilled(value)) {
                    cameraCallback_.exif.put(key, value);
                }
            }
            if (!cameraCallback_.exif.containsKey(ExifInterface.TAG_DATETIME_ORIGINAL)) {
                String val = null;
                if (cameraCallback_.usecamera) {
                    // A camera capture was just taken, so the current time stands in for the
                    // capture time.
                    val = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
                }
                // The fallbacks are tried in order: the current time for a capture, then DATETIME,
                // DATETIME_DIGITIZED, the provider's DATE_TAKEN column, a last_modified column,
                // and finally the file's modification time. The first non-empty value wins.
                if (!H.allStringsFilled(val) && cameraCallback_.exif.containsKey(ExifInterface.TAG_DATETIME)) {
                    val = cameraCallback_.exif.get(ExifInterface.TAG_DATETIME);
                }
                if (!H.allStringsFilled(val) && cameraCallback_.exif.containsKey(ExifInterface.TAG_DATETIME_DIGITIZED)) {
                    val = cameraCallback_.exif.get(ExifInterface.TAG_DATETIME_DIGITIZED);
                }
                if (!H.allStringsFilled(val)) {
                    for (String[] projection : new String[][] {
                            new String[]{MediaStore.Images.Media.DATE_TAKEN},
                            new String[]{"last_modified"}})
                    {
                        try {
                            ContentResolver resolver = ctx.getContentResolver();
                            Cursor cursor;
                            try {
                                // A provider without the column, or a null cursor, throws here.
                                // The catch then moves on to the next projection.
                                cursor = resolver.query(imageUri, projection, null, null, null, null);
                                while(cursor.moveToNext()) {
                                    long timeInMillis = cursor.getLong(0);
                                    if (timeInMillis > 0) {
                                        val = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",
                                                Locale.US).format(new Date(timeInMillis));
                                    }
                                    // Only the first row is read. A value of zero or less leaves
                                    // val empty so that later fallbacks still apply.
                                    break;
                                }
                                cursor.close();
                                if (H.allStringsFilled(val)) {
                                    break;
                                }
                            } catch (Exception e) {
                                // no code
                            }
                        } catch (Exception e) {
                            // no code
                        }
                    }
                }
                if (!H.allStringsFilled(val)) {
                    // The DATA column gives a file path, and that file's modification time is used
                    // as the last fallback.
                    String[] projection = new String[]{MediaStore.Images.Media.DATA};
                    try {
                        ContentResolver resolver = ctx.getContentResolver();
                        Cursor cursor = resolver.query(imageUri, projection, null, null, null, null);
                        while(cursor.moveToNext()) {
                            String fullFilename = cursor.getString(0);
                            File file = new File(fullFilename);
                            long timeInMillis = file.lastModified();
                            if (timeInMillis > 0) {
                                val = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",
                                        Locale.US).format(new Date(timeInMillis));
                            }
                            break;
                        }
                        cursor.close();
                    } catch (Exception e) {
                        // no code
                    }
                }
                if (H.allStringsFilled(val)) {
                    cameraCallback_.exif.put(ExifInterface.TAG_DATETIME_ORIGINAL, val);
                }
            }
        } catch (Exception e) {
            // no code
        } finally {
            // valid is computed even after an exception, so tags gathered before the failure still
            // count.
            if (cameraCallback_.exif != null) {
                cameraCallback_.exif.valid = cameraCallback_.exif.size() > 0;
            }
        }
    }

    /**
     * Re-encodes the bitmap as JPEG over the target, deleting the old file first, then opens it
     * read-write and writes back the stored tags and location. A bitmap re-encoded by compress
     * carries no EXIF, so this restores the metadata. It returns false, writing nothing, when no
     * valid EXIF was collected.
     */
    private static boolean setExif(Bitmap bitmap, Uri uri) {
        if (!cameraCallback_.exif.valid) {
            return false;
        }
        try {
            if (!saveBitmapToUri(bitmap, uri, cameraCallback_.quality, true)) {
                return false;
            }
            Context ctx = GoalifyApplication.getAppContext();
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "rw", null);
            FileDescriptor fileDescriptor = pfd.getFileDescriptor();
            ExifInterface exifInterface = new ExifInterface(fileDescriptor);
            if (cameraCallback_.exif.location != null) {
                exifInterface.setLatLong(cameraCallback_.exif.location[0], cameraCallback_.exif.location[1]);
            }
            for(String key : cameraCallback_.exif.keySet()) {
                exifInterface.setAttribute(key, cameraCallback_.exif.get(key));
            }
            exifInterface.saveAttributes();
            pfd.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static String convertImage(Intent data, int size) {
        try {
            // A result with no URI but a "data" extra carries only a thumbnail bitmap, so that
            // bitmap is saved to fileUri before scaling.
            if (data != null && data.getData() == null && data.getExtras() != null) {
                Bitmap pic = data.getExtras().getParcelable("data");
                if (!saveBitmapToUri(pic, cameraCallback_.fileUri, cameraCallback_.quality)) {
                    return null;
                }
            }
            if (size == 0) {
                // The default edge length is 512 pixels when GoalifyApplication.MEMORY_SIZE is at
                // least 1500, otherwise 256.
                size = GoalifyApplication.MEMORY_SIZE >= 1500 ? 512 : 256;
            }
            Bitmap bmp = fitBitmapIntoRectangle(cameraCallback_.fileUri, size, size);
            // When EXIF was written, the rewritten file is encoded so the metadata travels with
            // it. Otherwise the scaled bitmap itself is encoded.
            boolean success = setExif(bmp, cameraCallback_.fileUri);
            if (success) {
                return H.encodeFileAsBase64(cameraCallback_.fileUri);
            } else {
                return H.encodeBitmapAsBase64(bmp);
            }
        } catch (Exception e) {
            // no code
        }
        return null;
    }

    /**
     * Scales by the larger of the two ratios so that both edges fit while the aspect ratio is
     * kept. For a 2048×1536 image into 512×512, dw = 4 and dh = 3, so dx = 4 and the result is
     * 512×384. It never scales up and returns null on any failure.
     */
    private static Bitmap fitBitmapIntoRectangle(Uri uri, int maxWidth, int maxHeight) {
        Context ctx = GoalifyApplication.getAppContext();
        try {
            Bitmap loadedBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
            int w = loadedBitmap.getWidth();
            int h = loadedBitmap.getHeight();
            double dw = w / (double)maxWidth;
            double dh = h / (double)maxHeight;
            double dx = Math.max(dw, dh);
            if (dx <= 1) {
                return loadedBitmap;
            }
            return Bitmap.createScaledBitmap(
                    loadedBitmap, (int)(w / dx), (int)(h / dx), false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Plays a raw resource found by name and does nothing when no such resource exists.
     */
    static void effectSound(String name) {
        Context ctx = GoalifyApplication.getAppContext();
        Uri soundUri = H.getURIforResource(ctx, name, "raw");
        if (soundUri == null) {
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            // Each call creates its own player, which is released when playback completes.
            player.setOnCompletionListener((mp) -> mp.release());
            // Returning false from the error listener makes MediaPlayer call the completion
            // listener, so the player is released after an error too.
            player.setOnErrorListener((mp, what, extra) -> false);
            player.setDataSource(ctx, soundUri);
            player.prepare();
            player.setLooping(false);
            player.start();
        } catch (IOException e) {
            // no code
        }
    }

    /**
     * rect holds left, top, right and bottom as fractions of the web view's size, and it is scaled
     * in place, which changes the caller's array. For a 1000×800 view, [0.25, 0, 0.75, 0.5] gives
     * x 250, y 0, w 500, h 400. Any region outside the view, or a result of the wrong length, goes
     * to the error callback.
     */
    static void takeScreenShot(double[] rect, String success, String error) {
        try {
            if (rect.length != 4) {
                JSBridge.executeFunction(error);
                return;
            }

            View view = Objects.requireNonNull(MainActivity.getWebview());
            int dw = view.getWidth();
            int dh = view.getHeight();
            rect[0] *= dw;
            rect[2] *= dw;
            rect[1] *= dh;
            rect[3] *= dh;
            int x = (int)rect[0];
            int y = (int)rect[1];
            int w = (int)(rect[2] - rect[0]);
            int h = (int)(rect[3] - rect[1]);
            if (x < 0 || x > dw || y < 0 || y > dh || w < 0 || w > dw || h < 0 || h > dh ||
                    x + w > dw || y + h > dh) {
                JSBridge.executeFunction(error);
                return;
            }

            // The drawing cache supplies the view's rendered bitmap and is turned off again right
            // after the crop.
            view.setDrawingCacheEnabled(true);
            Bitmap screenshot = Bitmap.createBitmap(view.getDrawingCache(), x, y, w, h);
            view.setDrawingCacheEnabled(false);
            // The image is encoded as PNG, which is lossless, so the quality value of 90 has no
            // effect on it.
            JSBridge.executeFunction(success, H.encodeBitmapAsBase64(screenshot, Bitmap.CompressFormat.PNG, 90));
        } catch (Exception e) {
            JSBridge.executeFunction(error);
        }
    }

    /**
     * The callback names are routed differently by outcome. No camera or a refused permission runs
     * error. A preview that fails to open runs cancel, and the preview callback also receives
     * cancel as its own error name.
     */
    static void scanBarcode(final String success, final String cancel, final String error) {
        if (!H.hasCamera()) {
            JSBridge.executeFunction(error);
            return;
        }
        GCallback callback = new GCallback() {
            @Override
            public void success(Object... args) {
                try {
                    CameraBridge.showCameraPreview(new QRPreviewCallback(success, cancel));
                } catch (Exception e) {
                    JSBridge.executeFunction(cancel);
                }
            }

            @Override
            public void cancel(Object... args) {
                JSBridge.executeFunction(error);
            }

            @Override
            public void error(Object... args) {
                JSBridge.executeFunction(error);
            }
        };

        Context ctx = GoalifyApplication.getAppContext();
        HashMap<String, String> perms = new HashMap<>();
        perms.put(Manifest.permission.CAMERA, ctx.getString(R.string.reason_camera_qr));
        if (PermissionManager.requestPermission(perms, callback)) {
            callback.success();
        }
    }

    /**
     * Loads the full-size image from the URI and returns null if it cannot be read.
     */
    private static JSONArray decodeBarcode(Uri uri) {
        Context ctx = GoalifyApplication.getAppContext();
        try {
            Bitmap bmp = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
            return decodeBarcode(bmp);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the display value of each QR code found, in detector order. It returns an empty
     * array when none are found, and null when the detector is unavailable or fails.
     */
    private static JSONArray decodeBarcode(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        try {
            // The detector is rebuilt when it is missing or reports itself not operational, and is
            // checked once more below before use.
            if (detector_ == null || !detector_.isOperational()) {
                BarcodeDetector.Builder builder = new BarcodeDetector.Builder(GoalifyApplication.getAppContext());
                detector_ = builder.setBarcodeFormats(Barcode.QR_CODE).build();
            }
            if (!detector_.isOperational()) {
                return null;
            }
            Frame frame = new Frame.Builder().setBitmap(bmp).build();
            SparseArray<Barcode> barcodes = detector_.detect(frame);
            JSONArray result = new JSONArray();
            for (int i = 0; i < barcodes.size(); i++) {
                Barcode thisCode = barcodes.valueAt(i);
                result.put(thisCode.displayValue);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the file in any app that can view its type, granting that app read access to the URI.
     * When no app can handle it, a toast naming the file is shown.
     */
    private static void openAppChooser(Uri uri, String origFilename, String contentType) {
        try {
            MainActivity mainActivity = MainActivity.getActivity();
            if (mainActivity == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, contentType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String msg = String.format(mainActivity.getString(R.string.activity_not_found), origFilename);
                Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
            }
        } catch (NullPointerException ignored) {
            // no code
        }
    }

    /**
     * Called with a finished download's ID. IDs that were not queued here are ignored, and each
     * entry is removed on first use, so later calls with the same ID do nothing.
     */
    public static void openAppChooser(long id) {
        try {
            Download download = downloads_.get(id);
            if (download == null) {
                return;
            }
            downloads_.remove(id);
            Context ctx = GoalifyApplication.getAppContext();
            DownloadManager downloadManager = (DownloadManager)Objects.requireNonNull(ctx.getSystemService(Context.DOWNLOAD_SERVICE));
            Uri uri = downloadManager.getUriForDownloadedFile(id);
            String msg = String.format(ctx.getString(R.string.download_success), download.filename);
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            openAppChooser(uri, download.filename, download.contentType);
        } catch (Exception e) {
            // no code
        }
    }

    /**
     * The GCallback is created and its success method run at once. The header lookup and
     * DownloadManager calls run on a new thread, not the caller's. The success callback fires once
     * the download is queued, not when it finishes.
     */
    static void downloadFileWithCallback(final String url, String origFilename, String contentType, final String success, final String error) {
        new GCallback() {
            @Override
            public void success(Object... args) {
                new Thread(() -> {
                    String mimeType = contentType;
                    String filename = origFilename;
                    Context ctx = GoalifyApplication.getAppContext();
                    if (!H.allStringsFilled(mimeType) || !H.allStringsFilled(filename)) {
                        Map<String, List<String>> headers = H.GetHeaders(url);
                        if (headers != null) {
                            try {
                                if (!H.allStringsFilled(mimeType) && headers.containsKey("Content-Type")) {
                                    // Only the first Content-Type header value is used, and only
                                    // when the caller gave no type.
                                    mimeType = Objects.requireNonNull(headers.get("Content-Type")).get(0);
                                }
                            } catch (Exception e) {
                                // no code
                            }
                            try {
                                // The server's name header replaces the given name when none was
                                // given or when the given name appears in the URL. It is
                                // URL-decoded as UTF-8.
                                if ((!H.allStringsFilled(filename) || url.contains(filename)) && headers.containsKey("x-amz-meta-name")) {
                                    String ofn = Objects.requireNonNull(headers.get("x-amz-meta-name")).get(0);
                                    if (H.allStringsFilled(ofn)) {
                                        filename = URLDecoder.decode(ofn, "UTF-8");
                                    }
                                }
                            } catch (Exception e) {
                                // no code
                            }
                        }
                    }
                    // With no name from the page or the server, the name comes from the URL.
                    if (!H.allStringsFilled(filename)) {
                        filename = URLUtil.guessFileName(url, null, mimeType);
                    }
                    DownloadManager downloadManager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                    try {
                        // Earlier successful downloads whose description matches this name,
                        // ignoring case, are removed from DownloadManager, so repeating a download
                        // replaces the old entry.
                        ArrayList<Long> queuedDownloads = new ArrayList<>();
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));
                        while (cursor.moveToNext()) {
                            String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                            if (H.allStringsFilled(description) && description.equalsIgnoreCase("Goalify - " + filename)) {
                                queuedDownloads.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                            }
                        }
                        cursor.close();
                        for (Long downloadID : queuedDownloads) {
                            downloadManager.remove(downloadID);
                        }
                    } catch (Exception ignored) {
                        // no code
                    }
                    // Keeps only word characters, dots, spaces and hyphens, so "report:v2?.pdf"
                    // becomes "reportv2.pdf". The description below uses the cleaned name, which
                    // is the name later matched against for removal.
                    filename = filename.replaceAll("[^\\w\\. -]", "");
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                            .setTitle(filename)
                            .setDescription("Goalify - " + filename);
                    request.allowScanningByMediaScanner();
                    long enqueueID = downloadManager.enqueue(request);
                    // Recorded so that openAppChooser(long) can name and open the file when the
                    // download completes.
                    downloads_.put(enqueueID, new Download(filename, mimeType));
                    JSBridge.executeFunction(success);
                }).start();
            }

            @Override
            public void cancel(Object... args) {
                JSBridge.executeFunction(error);
            }

            @Override
            public void error(Object... args) {
                JSBridge.executeFunction(error);
            }
        }.success();
    }
}
