/*
 * Bridges image picking, cropping and file saving between the JavaScript layer and Android
 * activities. PickImage obtains permissions, registers a CameraCallback in cameraCallbacks_ under
 * a random request code and starts a camera or gallery activity. The activity result must then be
 * routed to ExecuteCallback with that same code. For the avatar operation, a pick first starts a
 * crop activity, and the crop result is encoded as a 100x100 thumbnail for the success callback.
 * For the social operation, the image is scaled, buffered in SocialBridge and returned as a
 * 200x200 base64 preview. Files are created under a Goalify folder in public Pictures storage, and
 * their media-store entries are deleted once an image has been loaded.
 */
package com.zalvadex.Goalify;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MediaBridge {

    /**
     * Per-request state kept between starting an activity and handling its result; one object
     * serves both the camera or gallery result and the crop result that follows an avatar pick.
     */
    public static class CameraCallback {
        public String callbackSuccess = "";		//JS success callback
        public String callbackCancel = "";		//JS cancel callback
        public Uri fileUri = null;				//Uri of concerned file
        public boolean usecamera = false;		//Use camera or gallery
        /**
         * Counts results received for an avatar pick: 1 after the pick, which starts the crop, and
         * 2 after the crop returns.
         */
        public int step = 0;					//See ExecuteCallback
        /**
         * Only "avatar" and "social" are handled by ExecuteCallback; with any other value a
         * successful result is ignored.
         */
        public String operation = "avatar";   //pick user image for profile or social feed
    }

    /**
     * Pending picks keyed by activity request code (100000 to 109998 from PickImage); the final
     * step of each flow removes its entry.
     */
    public static SparseArray<CameraCallback> cameraCallbacks_ = new SparseArray<CameraCallback>();

    //**********************************************************
    // Create a file Uri for saving an image
    //**********************************************************
    public static Uri getOutputMediaFileUri(C.EMediaType type, String filename, String extension)
    {
        // Null comes back when the Pictures folder can't be created, or when a type outside the
        // switch arrives without a filename and extension.
        File f = getOutputMediaFile(type, filename, extension);
        if (f == null)
            return null;

        //Android Nougat CHANGES!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(GoalifyApplication.GetAppContext(), "com.zalvadex.Goalify.provider", f);
        else
            return Uri.fromFile(f);
    }

    public static Uri getOutputMediaFileUri(C.EMediaType type)
    {
        File f = getOutputMediaFile(type);
        if (f == null)
            return null;

        //Android Nougat CHANGES!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(GoalifyApplication.GetAppContext(), "com.zalvadex.Goalify.provider", f);
        else
            return Uri.fromFile(f);
    }

    // Create a File for saving an image
    public static File getOutputMediaFile(C.EMediaType type)
    {
        return getOutputMediaFile(type, null, null);
    }

    /**
     * Builds an unused file path in Pictures/Goalify, or returns the folder itself for the
     * directory type. Image and video ignore the given name and use IMG_ or VID_ plus a
     * second-resolution timestamp with .jpg or .mp4. Text keeps the caller's name and extension
     * unless H.allStringsFilled rejects them. A taken name gets a counter before the extension:
     * with notes.txt present the result is notes0.txt, then notes1.txt. The file itself is not
     * created.
     */
    public static File getOutputMediaFile(C.EMediaType type, String filename, String extension)
    {
        File mediaFile;

        //Create a directory to store images
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Goalify");
        // If the folder is missing and can't be created, null is returned, and the URI helpers
        // above return null as well.
        if (! mediaStorageDir.exists())
            if (! mediaStorageDir.mkdirs())
                return null;

        //Create a filename
        String timeStamp =  new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // Suffix counter for name collisions, starting at 0.
        int n = 0;

        //Now check if we can create a file name if the filename is empty
        switch (type) {
            case image:
                filename = "IMG_" + timeStamp;
                extension = ".jpg";
                break;

            case video:
                filename = "VID_" + timeStamp;
                extension = ".mp4";
                break;

            case textinfo:
                if (H.allStringsFilled(filename, extension) == false) {
                    filename = "TXT_" + timeStamp;
                    extension = ".txt";
                } else {
                    // Callers may pass "txt" or ".txt"; both end up as ".txt".
                    if (extension.startsWith(".") == false)
                        extension = ("."+extension);
                }
                break;

            default:
                break;
        }

        if (type == C.EMediaType.directory)
            mediaFile = mediaStorageDir;
        else if (H.allStringsFilled(filename, extension) == true) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename + extension);
            // Loops until an unused name is found, so two calls within the same second still get
            // distinct files.
            while (mediaFile.exists()) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename + (n++) + extension);
            }
        }
        else
            mediaFile = null;

        return mediaFile;
    }

    /**
     * Removes media-store image rows whose DATA path matches files in Pictures/Goalify. An empty
     * extension or "*" matches every file; otherwise the name must end with the extension,
     * compared case-insensitively, so ".JPG" matches photo.jpg. Any file last modified before the
     * current moment qualifies. All exceptions, including a null directory listing, are swallowed,
     * so the caller gets no result either way.
     */
    public static void DeleteSavedMediaFiles(String extension) {
        try {
            File mediaDirectory = getOutputMediaFile(C.EMediaType.directory);
            if (mediaDirectory != null) {
                File[] fileList = mediaDirectory.listFiles();
                Calendar now = Calendar.getInstance();
                long nowanddelta = now.getTimeInMillis();

                Context context = GoalifyApplication.GetAppContext();
                for (File f : fileList) {
                    if (extension.length() > 0 && extension.compareTo("*") != 0 && f.getName().toLowerCase().endsWith(extension.toLowerCase()) == false)
                        continue;

                    //delete old file
                    boolean delete = (f.lastModified() < nowanddelta);
                    if (delete)
                    {
                        // Deletes the image media-store row whose DATA column equals this file's
                        // absolute path.
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA+"=?", new String[] {f.getAbsolutePath()});
                    }
                }
            }
        } catch (Exception e) { }
    }

    //**********************************************************
    // Save Text
    //**********************************************************
    public static Uri saveTextToCard(String data, String filename, String extension)
    {
        // Writes data as text to a new file named by the textinfo rules of getOutputMediaFile and
        // returns its URI. It returns null when the stream can't be opened or writing fails. The
        // writer uses the platform default charset.
        Context context = GoalifyApplication.GetAppContext();

        try {
            Uri resultURI = MediaBridge.getOutputMediaFileUri(C.EMediaType.textinfo, filename, extension);
            OutputStream os = context.getContentResolver().openOutputStream(resultURI);
            if (os != null) {
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(data, 0, data.length());
                osw.flush();
                osw.close();
                return resultURI;
            }
        }
        catch (FileNotFoundException e) {}
        catch (IOException e) {}

        return null;
    }

    // Save the image to a file
    public static boolean saveBitmapToUri(Bitmap bitmap, Uri uri)
    {
        // Writes bitmap to uri as a JPEG at quality 100 and reports whether this succeeded.
        boolean success = false;
        Context context = GoalifyApplication.GetAppContext();

        OutputStream os = null;
        try {
            os = context.getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();

            // Cleared after a normal close so the finally block only closes the stream when
            // compress or close threw.
            os = null;
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) { }
        }

        return success;
    }

    //**********************************************************
    // BASE64 IMAGE
    //**********************************************************
    // Save the image to file
    public static Uri saveImageToCard(String base64image)
    {
        // Decodes a base64 image, plain or as a data URL, into a new IMG_ file and returns its
        // URI, or null when the output can't be opened or written.
        Context context = GoalifyApplication.GetAppContext();

        try
        {
            Uri resultURI = getOutputMediaFileUri(C.EMediaType.image);

            // A data URL carries its base64 payload after the comma
            if (base64image.startsWith("data:image/"))
            {
                // The search starts at index 11, the length of "data:image/", so for
                // "data:image/png;base64,AAAA" pos is the comma and only AAAA remains. Without a
                // comma indexOf gives -1 and the whole string is kept.
                int pos = base64image.indexOf(',',11);
                base64image = base64image.substring(pos + 1);
            }
            byte[] decodedString = Base64.decode(base64image, Base64.DEFAULT);

            OutputStream os = context.getContentResolver().openOutputStream(resultURI);
            if (os != null) {
                BufferedOutputStream bos = new BufferedOutputStream( os );
                bos.write(decodedString);
                bos.flush();
                bos.close();
                return resultURI;
            }
        }
        catch (FileNotFoundException e) {}
        catch (IOException e) {}
        return null;
    }

    //**********************************************************
    // Copy a gallery image to a local file
    //**********************************************************
    private static Uri copyImageIfNecessary(Uri picuri, boolean fromcamera)
    {
        // Returns a URI the app wrote itself. Camera shots already sit at the file the app
        // supplied, while gallery picks are copied into a new IMG_ file in 1 KB chunks. Null means
        // the copy couldn't be made, and a missing source also shows the filenotfound toast.
        Context context = GoalifyApplication.GetAppContext();

        try
        {
            if (fromcamera) {
                //already in files as we saved the camera image as a file.  Do nothing
                return picuri;
            }
            else
            {
                //get a safe file to use
                Uri newUri = getOutputMediaFileUri(C.EMediaType.image);

                //copy to a safe Content file
                OutputStream os = context.getContentResolver().openOutputStream(newUri);
                InputStream is = context.getContentResolver().openInputStream(picuri);

                if (os != null && is != null)
                {
                    BufferedOutputStream bos = new BufferedOutputStream( os );
                    BufferedInputStream bis = new BufferedInputStream( is );

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = bis.read(buf)) != -1)
                    {
                        bos.write(buf, 0, len);
                    }
                    // Closing the buffered streams flushes the last chunk and closes the resolver
                    // streams beneath them.
                    bos.close();
                    bis.close();

                    //set picuri to our safe path
                    return newUri;
                }
            }
        }
        catch (FileNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.filenotfound), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) { }

        //Unable to save the file for a non-camera image
        return null;
    }

    //**********************************************************
    // Activity Result
    //**********************************************************
    public static void ExecuteCallback (int requestCode, int resultCode, Intent data) {

        // Handles every activity result for picks started by PickImage, including the crop, which
        // reuses the same request code. Results other than RESULT_OK and RESULT_CANCELED, or codes
        // with no registered entry, do nothing.
        boolean fail = false;
        CameraCallback cb = cameraCallbacks_.get(requestCode);

        //Avatar and social operations are attached via this entry point
        if (resultCode == Activity.RESULT_OK)
        {
            if (cb != null && "avatar".equals(cb.operation)) {
                // The step tells which activity returned: 1 is the camera or gallery, 2 is the
                // crop started at step 1.
                cb.step++;

                if (cb.step == 1) {
                    //call crop with the correct URI
                    Uri uri = cb.usecamera ? cb.fileUri : data.getData();
                    // Camera results use the EXTRA_OUTPUT file kept in fileUri, while gallery
                    // picks take the URI from the result intent.
                    fail = ! callCropImage(uri, requestCode);
                } else if (cb.step == 2) {
                    //came back after crop image so save the image to a base64 string
                    fail = ! convertAndUploadImage(requestCode, data);
                }

                // Only failures are reported here. On step 2 success, convertAndUploadImage has
                // already called the success callback; on step 1 success, the crop result is still
                // awaited.
                if (fail)
                    JSBridge.executeFunction(cb.callbackCancel);

            } else if (cb != null && "social".equals(cb.operation)) {
                //Buffer the pictures for later upload
                String rv = null;
                Uri uri = cb.usecamera ? cb.fileUri : data.getData();
                // bufferActionImage stores a bitmap fitted into 960x960 in SocialBridge and
                // removes the entry. The preview sent to JavaScript is scaled again to fit
                // 200x200, so 960x720 becomes 200x150.
                if (bufferActionImage(uri, requestCode)) {
                    Bitmap bitmap = SocialBridge.GetBufferedActionImage();
                    bitmap = fitBitmapIntoRectangle(bitmap, 200, 200);
                    rv = H.encodeBitmapAsBase64(bitmap);
                }

                if (rv != null)
                    JSBridge.executeFunction(cb.callbackSuccess, rv);
                else
                    JSBridge.executeFunction(cb.callbackCancel);
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED && cb != null)
            JSBridge.executeFunction(cb.callbackCancel);
    }

    //**********************************************************
    // Start a bridged activity
    //**********************************************************
    public static void PickImage(final boolean usecam, final String operation, final String success, final String cancel) {

        //Check camera available
        PackageManager pmg = GoalifyApplication.GetAppContext().getPackageManager();
        // Camera picks on a device without a camera end at once with the cancel callback.
        if (usecam == true && pmg.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
            JSBridge.executeFunction(cancel);
            return;
        }

        //Make permission check for the camera
        String[] permissionlist;
        // Storage write permission is needed in both cases, because the camera photo and the
        // gallery copy are both written to public Pictures storage.
        if (usecam)
            permissionlist = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        else
            permissionlist = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // Runs once permissions are granted, either directly at the end of PickImage or later from
        // PermissionManager.executeCallback; a denial or cancel calls the JavaScript cancel
        // function.
        GCallback cb = new GCallback() {
            @Override public void error(Object... results) {
                JSBridge.executeFunction(cancel);
            }
            @Override public void success(Object... result) {

                // Picks a request code from 100000 to 109998 and redraws it while a pending pick
                // already holds it; PermissionManager uses codes from 110000 up.
                int n = (int) (100000 + (Math.random() * 9999));
                while (cameraCallbacks_.indexOfKey(n) >= 0) {
                    n = (int) (100000 + (Math.random() * 9999));
                }

                CameraCallback cb = new CameraCallback();
                cb.callbackSuccess = success;
                cb.callbackCancel = cancel;
                cb.fileUri = null;
                cb.usecamera = usecam;
                cb.operation = operation;

                Intent i;
                if (usecam) {
                    i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the photo to this URI, and ExecuteCallback later reads it
                    // back from fileUri.
                    cb.fileUri = getOutputMediaFileUri (C.EMediaType.image);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, cb.fileUri);
                    // The grant flags let the camera app write to the FileProvider URI.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                //Set the activity callback, so that we know what to do when activity is returned
                cameraCallbacks_.put(n, cb);
                H.Activity().startActivityForResult(i, n);
            }
            @Override public void cancel(Object... results) {
                JSBridge.executeFunction(cancel);
            }
        };

        // requestPermission returns true only when everything is already granted. Otherwise it
        // starts a request, and success or error arrives later through the callback.
        if (PermissionManager.requestPermission(permissionlist, cb))
            cb.success();
    }

    /**
     * Consumes the social pick entry, removing it before anything else. It copies gallery images
     * locally, fits the image into 960x960 and hands it to SocialBridge.SetBufferedActionImage.
     * Returns false when there is no entry, the copy fails or no bitmap can be loaded.
     */
    private static boolean bufferActionImage(Uri picUri, int requestCode) {
        boolean success = false;

        try {
            CameraCallback cb = cameraCallbacks_.get(requestCode);
            //Remove it from the array once we have used it
            cameraCallbacks_.remove(requestCode);
            if (cb == null)
                return false;

            picUri = copyImageIfNecessary(picUri, cb.usecamera);
            if (picUri != null) {
                // Fitting keeps the aspect ratio, so a 4000x3000 photo becomes 960x720.
                final int FitWidth = 960;
                final int FitHeight = 960;

                Bitmap bmp = fitBitmapIntoRectangle(picUri, FitWidth, FitHeight);
                if (bmp != null) {
                    SocialBridge.SetBufferedActionImage(bmp);
                    success = true;
                }

                //when image is loaded, should remove all saved media files for this app
                DeleteSavedMediaFiles("*");
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Starts the crop activity with the same request code, so its result returns to
     * ExecuteCallback as step 2 of the same entry. Gallery picks are copied first, and the
     * resulting URI is stored in fileUri as the save target for a crop that returns only a bitmap.
     * Returns false when the copy fails or any step throws, including when no activity handles the
     * crop action.
     */
    private static boolean callCropImage(Uri picUri, int requestcode) {

        boolean success = false;

        try {
            CameraCallback cb = cameraCallbacks_.get(requestcode);
            boolean usecam = (cb != null && cb.usecamera == true);

            picUri = copyImageIfNecessary(picUri, usecam);

            if (picUri != null) {

                // call the standard crop action intent (the user device may not support it)
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                //indicate image type and Uri
                cropIntent.setDataAndType(picUri, "image/*");
                //set crop properties
                cropIntent.putExtra("scale", "false");
                // Equal aspect values request a square crop.
                cropIntent.putExtra("aspectX", 100);
                cropIntent.putExtra("aspectY", 100);
                cropIntent.putExtra("scaleUpIfNeeded", true);
                //retrieve data on return
                cropIntent.putExtra("return-data", true);
                //add GRANT flags
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //reset the picUri
                cb.fileUri = picUri;

                H.Activity().startActivityForResult(cropIntent, requestcode);
                success = true;
            }
        } catch (Exception e) { }

        return success;
    }

    /**
     * Handles the crop result. It takes the entry out of cameraCallbacks_, gets the cropped image,
     * fits it into 100x100 and sends it base64-encoded to the success callback, then clears saved
     * media files. When data is null the success callback receives an empty string and true is
     * still returned.
     */
    private static boolean convertAndUploadImage(int requestcode, Intent data)
    {
        Bitmap thePic;
        String imageEncoded = "";
        boolean success = false;

        try {
            CameraCallback cb = cameraCallbacks_.get(requestcode);
            //Remove it from the array once we have used it
            cameraCallbacks_.remove(requestcode);

            if (data != null) {

                //the crop image operation can just return the bitmap in the extras, or save to a file at the Uri location
                Uri u = data.getData();
                // A crop that returns only a bitmap in the "data" extra has it saved to fileUri
                // first, so both cases are read back from a URI below.
                if (u == null && data.getExtras() != null) {

                    //get returned data
                    Bundle extras = data.getExtras();
                    thePic = (Bitmap) extras.getParcelable("data");

                    //OK now save the image
                    if (saveBitmapToUri(thePic, cb.fileUri) == false)
                        return false;
                }

                //Scale the cropped image down and encode it
                Bitmap bp = fitBitmapIntoRectangle(u != null ? u : cb.fileUri, 100, 100);
                imageEncoded = H.encodeBitmapAsBase64(bp);

            }

            if (cb.callbackSuccess.length() > 0 && imageEncoded != null) {
                JSBridge.executeFunction(cb.callbackSuccess, imageEncoded);
            }

            //when image is loaded, should remove all saved media files for this app
            DeleteSavedMediaFiles("*");

            success = true;
        } catch (Exception e) { }

        return success;
    }

    /**
     * Scales bitmap to fit inside width x height, keeping its aspect ratio, by dividing both sides
     * by the larger of the two side ratios. A 1920x1080 image fitted into 960x960 gives ratio 2.0
     * and 960x540. Smaller images are enlarged, so 400x200 becomes 960x480. Returns null for a
     * null bitmap or any failure.
     */
    private static Bitmap fitBitmapIntoRectangle(Bitmap bitmap, int width, int height) {
        Bitmap scaledBMP = null;

        try {
            if(bitmap == null)
                return null;

            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();

            //figure out the size ratio to fit the image into width x height
            double ratio = Math.max( ((double)oldWidth / width), ((double)oldHeight / height) );
            // The cast truncates, so a side can end up one pixel short of the target.
            int newWidth = (int) (oldWidth / ratio);
            int newHeight = (int) (oldHeight / ratio);

            //now make the new bitmap
            scaledBMP = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

        } catch (Exception e) { }

        return scaledBMP;
    }

    /**
     * Decodes the full image at uri through the content resolver before scaling it; null is
     * returned if loading or scaling fails.
     */
    private static Bitmap fitBitmapIntoRectangle(Uri uri, int width, int height) {

        Context context = GoalifyApplication.GetAppContext();

        Bitmap scaledBMP = null;
        try{
            //Read from a Uri
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            scaledBMP = fitBitmapIntoRectangle(bitmap, width, height);
        } catch (Exception e) { }

        return scaledBMP;
    }

}
