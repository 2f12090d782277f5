/*
 * Downloads remote avatar images, scales them to the platform's large notification icon size,
 * clips them to a circle and keeps them as PNG files in the app cache directory. getBitmap is the
 * entry point: it hashes the URL into an "avatar_" file name and returns a cached copy younger
 * than a day. Otherwise it downloads, processes and stores a fresh one. getIcon wraps the same
 * result as an IconCompat for notification Person icons. Entries older than a day are deleted on
 * lookup, clean removes avatar files older than seven days, and the public methods return null on
 * failure rather than throwing.
 */
package com.zalvadex.Goalify.fcm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.core.graphics.drawable.IconCompat;

import com.caverock.androidsvg.SVG;
import com.zalvadex.Goalify.helpers.H;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AvatarCache {

    private static final long CACHE_TIMEOUT = 24 * 60 * 60 * 1000; // 24 hours
    private static final long DELCACHE_TIMEOUT = CACHE_TIMEOUT * 7; // 7 days

    /**
     * Sweeps the whole cache directory but deletes only files named with the "avatar_" prefix and
     * last modified more than seven days ago. Any exception, including a failed directory listing,
     * ends the sweep silently.
     */
    public static void clean(Context context) {
        //delete any bitmaps starting with "avatar_" that are older than 7 days
        try {
            for (File f :
                    context.getCacheDir().listFiles()) {
                if ((f.lastModified() < System.currentTimeMillis() - DELCACHE_TIMEOUT) && f.getName().startsWith("avatar_")) {
                    f.delete();
                }
            }
        } catch (Exception err) {
        }
    }

    public static Bitmap getBitmap(final Context context, URL url) {
        if (url == null) return null;

        try {
            // The SHA-1 of the full URL string names the file, so the same URL always maps to the
            // same cache entry and URLs that differ only in their query string get separate
            // entries.
            String cacheName = "avatar_" + H.getSHA1String(url.toString());
            Bitmap bitmap = lookup(context, cacheName);
            if (bitmap != null)
                return bitmap;
            // A miss or an expired entry falls through to the network. What gets stored is the
            // already scaled and rounded bitmap, so later hits skip that work.
            bitmap = downloadImage(context, url);
            if (bitmap != null) {
                store(context, cacheName, bitmap);
                return bitmap;
            }
            return null;
        } catch (Exception err) {
            return null;
        }
    }

    public static IconCompat getIcon(final Context context, URL url){
        Bitmap bitmap = getBitmap(context, url);
        if (bitmap != null){
            return IconCompat.createWithBitmap(bitmap);
        }
        return null;
    }

    private static Bitmap lookup(Context context, String fileName) {
        try {
            File cacheFile = new File(context.getCacheDir(), fileName);
            if (!cacheFile.exists()) {
                return null;
            } else {
                // Freshness is judged by file modification time: a file written 23 hours ago is
                // decoded, while one written 25 hours ago is deleted and reported as a miss.
                if (cacheFile.lastModified() > System.currentTimeMillis() - CACHE_TIMEOUT) {
                    return BitmapFactory.decodeFile(cacheFile.getPath());
                } else {
                    //try to delete and act as if this has not been found in the cache
                    cacheFile.delete();
                    return null;
                }

            }
        } catch (Exception err) {
            return null;
        }
    }

    private static void store(Context context, String fileName, Bitmap bitmap){
        try {
            File cacheFile = new File(context.getCacheDir(), fileName);
            // Any earlier file with this name is replaced by a freshly written PNG, which also
            // resets the modification time that lookup checks.
            if (cacheFile.exists())
                cacheFile.delete();
            FileOutputStream os = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        } catch (Exception err){
            return;
        }
    }

    private static Bitmap downloadImage(final Context context, URL url){
        if (url == null) return null;
        HttpsURLConnection cn = null;
        try {
            Resources r = context.getResources();
            // The target box is the system large notification icon size in pixels, read from
            // platform dimension resources.
            int height =  (int) r.getDimension(android.R.dimen.notification_large_icon_height);
            int width =  (int) r.getDimension(android.R.dimen.notification_large_icon_width);
            Bitmap bmp = null;
            Matrix m = new Matrix();

            cn = (HttpsURLConnection) url.openConnection();
            // Connect and read are each capped at two seconds; a timeout throws and ends in null
            // through the catch below.
            cn.setConnectTimeout(2000);
            cn.setReadTimeout(2000);
            cn.connect();
            int responsecode = cn.getResponseCode();
            if (responsecode != 200)
                return null;
            // The Content-Type header picks the decoder: any type mentioning "svg" is rendered
            // through AndroidSVG, and everything else goes to BitmapFactory.
            String contentType = cn.getContentType().toLowerCase();
            if (contentType.contains("svg")){
                bmp = getSVG(cn);
            } else {
                bmp = BitmapFactory.decodeStream(cn.getInputStream());
            }

            if (bmp != null) {
                RectF inRect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
                RectF outRect = new RectF(0, 0, width, height);
                // CENTER keeps the aspect ratio and fits the whole image inside the target box; a
                // 400x200 source with a 128x128 target gets scale min(128/400, 128/200) = 0.32,
                // giving 128x64.
                m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

                // The scaled copy is clipped to a circle before returning, so getBitmap caches the
                // final round form.
                return roundBitmap(Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(),m,true));
            }
            return null;
        } catch (Exception err) {
        } finally {
            if (cn != null) cn.disconnect();
        }
        return null;
    }

    private static Bitmap getSVG(HttpsURLConnection cn) {
        try {
            SVG svg = SVG.getFromInputStream(cn.getInputStream());
            int svgWidth = (int)Math.ceil(svg.getDocumentWidth());
            int svgHeight = (int)Math.ceil(svg.getDocumentHeight());
            // Document sizes are rounded up, and a negative size falls back to 255 pixels on that
            // side.
            Bitmap svgBitmap = Bitmap.createBitmap(svgWidth < 0 ? 255 : svgWidth, svgHeight < 0 ? 255 : svgHeight, Bitmap.Config.ARGB_8888);
            Canvas svgCanvas = new Canvas(svgBitmap);
            // Alpha 0 leaves the canvas fully transparent, so areas the SVG does not paint stay
            // see-through.
            svgCanvas.drawARGB(0, 255, 255, 255);
            svg.renderToCanvas(svgCanvas);
            return svgBitmap;
        } catch (Exception err) {
            return null;
        }
    }

    private static Bitmap roundBitmap(Bitmap sourceBitmap){
        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(sourceWidth,sourceHeight,Bitmap.Config.ARGB_8888);
        Path path = new Path();
        // The circle is centred and its radius is half the shorter side, so a 128x64 bitmap gets a
        // radius-32 circle at (64, 32); everything outside it stays transparent after clipping.
        path.addCircle(sourceWidth/2,sourceHeight/2,Math.min(sourceWidth/2,sourceHeight/2), Path.Direction.CCW);
        Canvas c = new Canvas(output);
        c.drawARGB(0,255,255,255);
        c.clipPath(path);
        c.drawBitmap(sourceBitmap,0,0,null);
        return output;
    }
}
