/*
 * Exercises each media bridge from the page's call to the answer the page gets back. The test
 * takes the part of whatever the app opens: a picker or chooser result, the camera surface, the
 * download manager, an HTTP server, or a dialog. It then checks the script sent to the page or the
 * intent the app started. Results that arrive as activity results are passed with receiveResult on
 * the very intent the app started, so each such test first takes that intent from the shadow
 * activity. The harness's run advances the looper between steps so that delayed work completes.
 */
package com.zalvadex.Goalify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The media jobs, each from its bridge call (or the page's file input) to the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Encodes a blank w by h ARGB bitmap as lossless PNG, so its bytes can be compared exactly
     * after a round trip.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Reads every byte behind a URI through the content resolver, so it works for both file and
     * content URIs the app hands out.
     */
    private static byte[] read(Activity a, Uri uri) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Registers an activity named pkg.Main whose filter takes the action with the DEFAULT category
     * and the MIME type, so intent resolution for that action and type finds a handler.
     * addActivityIfNotPresent keeps a repeated call from adding the component twice.
     */
    private static void installHandler(Activity a, String pkg, String action, String type) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void aPickedImageIsCroppedRotatedAndSent() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        // an xhdpi phone with a 48 dp navigation bar, as calculateScreen reads it (the host's window has none)
        com.zalvadex.Goalify.helpers.C.NAVBAR_HEIGHT = 96;
        com.zalvadex.Goalify.helpers.C.NAVBAR_HEIGHT_DIP = 48;
        // Picks from the gallery rather than the camera, with the square crop, so the crop pane
        // appears after the pick.
        app.call("getImage(false, 64, 0.9, \"square\", false, \"onImage\", \"onCancel\")");
        app.run(100);
        // the picker returns an image of the device
        File picked = new File(app.activity.getFilesDir(), "picked.png");
        // A 120x80 landscape image is used so that a quarter turn shows up as swapped width and
        // height.
        java.nio.file.Files.write(picked.toPath(), png(120, 80));
        ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // 500 ms gives decoding the picked file and building the crop pane time to finish before
        // the pane is looked up.
        app.run(500);
        LinearLayout pane = app.activity.findViewById(R.id.croppane);
        assertNotNull(pane);
        ImageView crop = app.activity.findViewById(R.id.cropview);
        // The button row is the pane's second child. Its buttons are addressed by index, 1
        // rotating right and 3 saving, so reordering them in the pane breaks these lookups.
        ViewGroup buttons = (ViewGroup) pane.getChildAt(1);
        // the button row sits above the navigation bar
        assertTrue(((ViewGroup.MarginLayoutParams) buttons.getChildAt(3).getLayoutParams()).bottomMargin >= com.zalvadex.Goalify.helpers.C.NAVBAR_HEIGHT);
        buttons.getChildAt(1).performClick(); // rotate right
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) crop.getDrawable()).getBitmap();
        // After one right turn the 120x80 image is shown as 80x120.
        assertEquals(80, shown.getWidth());
        assertEquals(120, shown.getHeight());
        buttons.getChildAt(3).performClick(); // save
        String success = app.awaitScript("onImage(");
        assertNotNull(success);
        // Saving removes the crop pane from the hierarchy, so its id no longer resolves.
        assertNull(app.activity.findViewById(R.id.croppane));
        assertTrue(new JSONObject(success.substring(8, success.length() - 2)).getString("image").length() > 0);

        // A second pick with no crop, cancelled in the picker, must reach the cancel callback
        // instead of onImage.
        app.call("getImage(false, 64, 0.9, \"none\", false, \"onImage\", \"onCancel\")");
        app.run(100);
        pick = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(app.awaitScript("onCancel()"));
    }

    @Test
    public void barcodeScanShowsTheCameraAndClosesOnCancelOrBack() {
        AppHarness app = AppHarness.start().pageReady();
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // frames come by vsync, not by the endless scan-line animation advancing the clock
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);

        // The surface and the cancel button become visible as soon as the scan is requested,
        // before any camera opens; the camera opens only once surfaceCreated is sent below.
        app.call("scanBarcode(\"onCodes\", \"onScanCancel\", \"onScanError\")");
        app.run(100);
        SurfaceView surface = app.activity.findViewById(R.id.surfaceView);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.cameraCancel).getVisibility());
        // the window system creates the surface, and the camera opens on it
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated, taking the window system's part, because
        // Robolectric does not create the surface by itself.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        app.run(100);

        // Cancel must call back and hide the surface; surfaceDestroyed is then sent so the next
        // scan starts with the camera released.
        app.activity.findViewById(R.id.cameraCancel).performClick();
        assertNotNull(app.awaitScript("onScanCancel()"));
        assertEquals(View.GONE, surface.getVisibility());
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(holder);

        // A distinct cancel callback name in each round proves that the back press answered this
        // scan and not a script left over from the first.
        app.call("scanBarcode(\"onCodes\", \"onScanCancel2\", \"onScanError\")");
        app.run(100);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        app.run(100);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(app.awaitScript("onScanCancel2()"));
        assertEquals(View.GONE, surface.getVisibility());
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(holder);

        // the overlay closes though the camera did not open behind it (another app holds it)
        app.call("scanBarcode(\"onCodes\", \"onScanCancel3\", \"onScanError\")");
        // No surfaceCreated is sent this time, so no camera opens, yet cancel must still close the
        // overlay and call back.
        app.run(100);
        assertEquals(View.VISIBLE, surface.getVisibility());
        app.activity.findViewById(R.id.cameraCancel).performClick();
        assertNotNull(app.awaitScript("onScanCancel3()"));
        assertEquals(View.GONE, surface.getVisibility());

        // without a camera the page gets the error
        ShadowCamera.clearCameraInfo();
        // Once the camera info is cleared, the error callback, passed third, is called without any
        // overlay step.
        app.call("scanBarcode(\"onCodes\", \"onScanCancel\", \"onNoCamera\")");
        assertNotNull(app.awaitScript("onNoCamera()"));
    }

    @Test
    public void aScreenshotOfAReversedRectGivesTheError() {
        AppHarness app = AppHarness.start().pageReady();
        // The third value, 0.2, is smaller than the first, 0.5; this is the reversed rectangle the
        // test name refers to, and it must end in the error callback.
        app.call("takeScreenShot(\"[0.5, 0, 0.2, 1]\", \"onShot\", \"onShotError\")");
        assertNotNull(app.awaitScript("onShotError()"));
    }

    @Test
    public void shareSendsTextAndTheImageWithAReadGrant() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        byte[] image = png(4, 4);
        // NO_WRAP keeps the base64 on one line so it fits inside the JavaScript string literal.
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP);
        // EXTRA_TEXT is expected to join the first argument and the URL with a space; the second
        // argument does not appear in it. The last argument is empty.
        app.call("shareTextWithTitleAndUrlWithImageOrHtml(\"Look\", \"My goal\", \"https://g.example/1\", \"" + dataUrl + "\", \"\")");
        // The app starts a chooser, and the SEND intent itself travels in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Look https://g.example/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", share.getType());
        // The read grant is what lets the receiving app open the content URI that holds the image.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes behind EXTRA_STREAM must match the PNG exactly, which shows the data URL was
        // decoded without being re-encoded.
        assertArrayEquals(image, read(app.activity, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void emailAttachesTheReportThroughTheChooser() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        // While nothing handles SEND for plain/text, the call answers with the error callback.
        app.call("openEmailClient(\"a@b.example\", \"Hi\", \"Body\", \"report text\", \"onMail\", \"onMailError\")");
        assertNotNull(app.awaitScript("onMailError()"));

        // After a handler for SEND with type plain/text is registered, the same call succeeds and
        // starts a chooser for a result.
        installHandler(app.activity, "org.example.mail", Intent.ACTION_SEND, "plain/text");
        app.call("openEmailClient(\"a@b.example\", \"Hi\", \"Body\", \"report text\", \"onMail\", \"onMailError\")");
        assertNotNull(app.awaitScript("onMail()"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertArrayEquals(new String[] {"a@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The report text arrives as an attachment stream, read back here as UTF-8.
        assertEquals("report text", new String(read(app.activity, mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)), StandardCharsets.UTF_8));
    }

    @Test
    public void aDownloadIsQueuedAndItsCompletionOpensTheFile() throws Exception {
        AppHarness app = AppHarness.start().pageReady();
        // canPreviewFile returns its boolean straight to the caller: false while nothing handles
        // VIEW for PDFs, true after a handler is registered.
        assertEquals(false, app.call("canPreviewFile(\"application/pdf\")"));
        installHandler(app.activity, "org.example.pdf", Intent.ACTION_VIEW, "application/pdf");
        assertEquals(true, app.call("canPreviewFile(\"application/pdf\")"));

        app.call("downloadFile(\"https://files.example/plan.pdf\", \"plan.pdf\", \"application/pdf\", \"onQueued\", \"onDownloadError\")");
        assertNotNull(app.awaitScript("onQueued()"));
        DownloadManager dm = app.activity.getSystemService(DownloadManager.class);
        // Exactly one request is queued. The test does not know its id, so the loop below scans
        // ids upward from 0 to the first stored request.
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        assertEquals(Uri.parse("https://files.example/plan.pdf"), shadowOf(shadowOf(dm).getRequest(id)).getUri());
        // Broadcasting DOWNLOAD_COMPLETE with that id takes the download manager's part; the app
        // answers by starting a VIEW intent typed application/pdf.
        app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        app.run(100);
        Intent open = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        // a file that neither the page nor the server names takes its name from the URL
        app.call("downloadFile(\"https://files.example/report.pdf\", null, \"application/pdf\", \"onQueued2\", \"onDownloadError\")");
        assertNotNull(app.awaitScript("onQueued2()"));
        // Ids only rise, so the next request is found by scanning past the previous id. With a
        // null name, its title must be the last path segment of the URL.
        while (shadowOf(dm).getRequest(++id) == null) { }
        assertEquals("report.pdf", shadowOf(shadowOf(dm).getRequest(id)).getTitle().toString());
    }

    @Test
    public void thePagesFileInputGetsTheChosenFile() {
        AppHarness app = AppHarness.start().pageReady();
        // A one-slot array lets the lambda store the result, since a lambda may capture only
        // effectively final locals.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // Describes a single-file image input as a page would request it; createIntent supplies
        // the GET_CONTENT intent that the chooser is expected to start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // onShowFileChooser must return true, telling the WebView the app took charge of the
        // callback.
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri file = Uri.parse("content://media/external/images/7");
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // A single file comes back as the result intent's data URI.
        assertArrayEquals(new Uri[] {file}, chosen[0]);

        // several files come back as clip data only
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, params));
        chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        Uri second = Uri.parse("content://media/external/images/8");
        // Two URIs in clip data and none in data: the callback must get both, in clip order.
        ClipData clip = ClipData.newRawUri("", file);
        clip.addItem(new ClipData.Item(second));
        Intent both = new Intent();
        both.setClipData(clip);
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, both);
        assertArrayEquals(new Uri[] {file, second}, chosen[0]);
    }

    @Test
    public void theModalBrowserFollowsRedirectsResizesAndClosesOnBack() throws Exception {
        // Port 0 picks a free loopback port. The handler sends 302 for every path except /final,
        // which gets 200, and no body is sent (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // /start redirects with an absolute Location, /hop with a relative one
            String path = ex.getRequestURI().getPath();
            // The relative value final resolves against /hop to /final, the only path answered
            // with 200.
            ex.getResponseHeaders().set("Location", path.equals("/start") ? "http://127.0.0.1:" + server.getAddress().getPort() + "/hop" : "final");
            ex.sendResponseHeaders(path.equals("/final") ? 200 : 302, -1);
            ex.close();
        });
        server.start();
        try {
            AppHarness app = AppHarness.start().pageReady();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            app.call("openModalBrowser(\"" + base + "/start\", false, false)");
            // Polls up to 100 times, 50 ms each, until the modal WebView has been added; the check
            // after it needs the final URL loaded.
            for (int i = 0; i < 100 && app.activity.findViewById(R.id.modalwebview) == null; i++) app.run(50);
            assertEquals(base + "/final", shadowOf((android.webkit.WebView) app.activity.findViewById(R.id.modalwebview)).getLastLoadedUrl());

            // Resizing by 300 must set the pane's height to the screen height minus 300 and hide
            // the cancel button.
            com.zalvadex.Goalify.bridges.ModalBrowser.resizeModalBrowserView(300);
            View pane = app.activity.findViewById(R.id.modalbrowserpane);
            assertEquals(com.zalvadex.Goalify.helpers.C.SCREEN_HEIGHT - 300, pane.getLayoutParams().height);
            assertEquals(View.GONE, app.activity.findViewById(R.id.modalcancelbutton).getVisibility());

            // Back must close the modal browser and remove its pane from the hierarchy.
            app.activity.getOnBackPressedDispatcher().onBackPressed();
            app.run(100);
            assertNull(app.activity.findViewById(R.id.modalbrowserpane));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void giphyPickerGivesTheSelectedGifOrCancel() {
        AppHarness app = AppHarness.start().pageReady();
        app.call("showGiphy(\"onGif\", \"onGifCancel\", \"onGifError\")");
        app.run(100);
        // The picker dialog is found by its fragment tag, giphy_dialog.
        DialogFragment dialog = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("giphy_dialog");
        assertNotNull(dialog);
        // Gson fills a Media object with an id, a title and two renditions; the width given as a
        // string here must reach the page as a number.
        Media media = new Gson().fromJson("{\"id\":\"g42\",\"title\":\"Cheer\",\"images\":{"
                + "\"fixed_width\":{\"url\":\"https://media.example/g42.gif\",\"webp\":\"https://media.example/g42.webp\",\"mp4\":\"https://media.example/g42.mp4\",\"width\":\"200\",\"height\":\"150\"},"
                + "\"fixed_width_still\":{\"url\":\"https://media.example/g42_s.gif\",\"width\":\"200\",\"height\":\"150\"}}}", Media.class);
        // the picker reports the user's choice
        app.activity.onGifSelected(media, null, GPHContentType.gif);
        // The script must carry the id, the GIF URL of the fixed_width rendition, and a width of
        // 200 written as a number.
        String gif = app.awaitScript("onGif(");
        assertTrue(gif, gif.contains("\"id\":\"g42\"") && gif.contains("\"url\":\"https://media.example/g42.gif\"") && gif.contains("\"width\":200"));

        app.call("showGiphy(\"onGif\", \"onGifCancel\", \"onGifError\")");
        app.run(100);
        ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("giphy_dialog")).dismiss();
        // Dismissing the dialog without a selection must end in the cancel callback.
        app.run(100);
        assertNotNull(app.awaitScript("onGifCancel()"));
    }

    @Test
    public void anEffectSoundPlaysFromTheAppsSounds() {
        AppHarness app = AppHarness.start().pageReady();
        java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // The create listener records every MediaPlayer the app makes, so the count shows whether
        // a sound was started at all.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app.call("effectSound(\"success.wav\")");
        assertEquals(1, players.size());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A name with no matching sound creates no player, so the count stays at 1.
        app.call("effectSound(\"nosuchsound\")");
        assertEquals(1, players.size());
    }
}
