/*
 * Keeps a persistent queue of file uploads for the web app, storing each upload as a JSON record
 * plus a .data payload file in an "uploads" folder under the app's files directory, and mirroring
 * the records in a static map keyed by uploadId. The web app enqueues, pauses, resumes, drops and
 * lists uploads through the public methods, which answer by calling named JavaScript functions
 * through JSBridge and broadcast the full list as an uploads-changed signal after changes. init
 * reloads the map from disk and starts the queue. Each run of runUploadInternal, on its own
 * thread, picks one ready record, asks a presign endpoint for a URL, PUTs the payload there,
 * stores the outcome and schedules the next run through main-looper delays. A static flag lets
 * only one run work at a time.
 */
package com.zalvadex.Goalify.bridges;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadBridge {
    /**
     * Set inside the class lock by runUploadInternal and cleared in its outer finally, so a run
     * that starts while another is active returns at once instead of waiting.
     */
    private static boolean uploadRunning = false;
    /**
     * In-memory copy of every stored record, read and changed both by callers and by upload
     * threads, which the concurrent map allows during iteration.
     */
    private static final ConcurrentHashMap<String, UploadMetaData> uploads = new ConcurrentHashMap<>();

    /**
     * One upload as stored in its .json file and sent to the web app. Timestamps are ISO UTC
     * strings from H.getIsoStringUTC.
     */
    private static class UploadMetaData {
        public String uploadId;
        /**
         * One of the UPLOADSTATE_ values below.
         */
        public String state;
        public String created;
        public String completed;
        public long bytes;
        public String absolutePath;
        /**
         * Carries the payload only while enqueueUpload parses the request; it is set to null
         * before the record is written or listed.
         */
        public String base64;
        public String mimeType;
        public String fileName;
        public String fileJSON;
        public String authorizerJWT;
        /**
         * Earliest time a run may pick this record; a failed attempt that can be retried pushes it
         * 25 minutes ahead.
         */
        public String notBefore;
        public String expires;
        /**
         * Count of failed attempts, used first when ordering ready records.
         */
        public int errors;
    }

    /**
     * paused and ready switch between each other, ready moves to uploading, and uploading ends as
     * complete, failed or back to ready. Complete, failed and expired are final, and their .data
     * files are deleted.
     */
    private static final String UPLOADSTATE_PAUSED = "paused";
    private static final String UPLOADSTATE_FAILED = "failed";
    private static final String UPLOADSTATE_EXPIRED = "expired";
    private static final String UPLOADSTATE_READY = "ready";
    private static final String UPLOADSTATE_UPLOADING = "uploading";
    private static final String UPLOADSTATE_COMPLETE = "complete";

    private static final String SIGNAL_UPLOADS_CHANGED = "uploads-changed";

    /**
     * Builds a file inside storage and rejects names whose canonical parent is not storage itself,
     * so "../x.json" or "sub/x.json" throws IOException.
     */
    private static File storageFile(File storage, String name) throws IOException {
        File file = new File(storage, name);
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(storage.getCanonicalFile())) {
            throw new IOException("Invalid upload file name");
        }
        return file;
    }

    /**
     * Accepts an upload id or a name already ending in ".json". Any failure, including an
     * unreadable file or JSON that parses to null, gives null.
     */
    private static UploadMetaData readFile(String uploadIdOrFile) {
        try {
            Gson gson = new Gson();
            Context context = GoalifyApplication.getAppContext();
            File storage = new File(context.getFilesDir(), "uploads");
            File file = storageFile(storage, uploadIdOrFile.endsWith(".json") ? uploadIdOrFile : (uploadIdOrFile + ".json"));

            BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append("\n");
            }
            reader.close();

            UploadMetaData data = gson.fromJson(out.toString(), UploadMetaData.class);
            // Records stored without a notBefore become eligible from their creation time.
            if (!H.allStringsFilled(data.notBefore)) {
                data.notBefore = data.created;
            }
            return data;
        }
        catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Writes only the JSON record; with no payload, a final state also removes the .data file.
     */
    private static void writeFile(UploadMetaData data) {
        writeFile(data, "");
    }

    /**
     * Both paths go through storageFile, so an uploadId that would leave the uploads folder fails
     * the write and returns false.
     */
    private static boolean writeFile(UploadMetaData data, String base64) {
        try {
            Context context = GoalifyApplication.getAppContext();
            Gson gson = new Gson();
            File storage = new File(context.getFilesDir(), "uploads");
            File dataFile = storageFile(storage, data.uploadId + ".json");
            File upDataFile = storageFile(storage, data.uploadId + ".data");
            // A non-empty payload is decoded into the .data file, and bytes records the decoded
            // size. Without a payload, terminal states drop the .data file. The JSON record is
            // written in every case, and false tells of a step that failed.
            if (H.allStringsFilled(base64)) {
                byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
                FileOutputStream stream = new FileOutputStream(upDataFile);
                stream.write(decoded);
                data.bytes = decoded.length;
                stream.close();
            }
            else if (Objects.equals(data.state, UPLOADSTATE_COMPLETE) || Objects.equals(data.state, UPLOADSTATE_EXPIRED) || Objects.equals(data.state, UPLOADSTATE_FAILED)) {
                upDataFile.delete();
            }
            FileOutputStream stream = new FileOutputStream(dataFile);
            stream.write(gson.toJson(data).getBytes());
            stream.close();
            return true;
        }
        catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Sends every record, in map order, to the web app's signal stream as one message of type
     * uploads-changed.
     */
    public static void signalWebApp() {
        Gson gson = new Gson();
        JsonObject json = new JsonObject();
        // Gson turns a collection into a JSON array, which makes the cast hold.
        JsonArray uploadsJson = (JsonArray) gson.toJsonTree(uploads.values());
        json.addProperty("type", SIGNAL_UPLOADS_CHANGED);
        json.add("uploads", uploadsJson);
        JSBridge.executeFunction("NativeAppContext.signals.next", json);
    }

    /**
     * Deletes every file in the uploads folder, both records and payloads, then empties the map
     * and tells the web app.
     */
    public static void resetUploads() {
        Context context = GoalifyApplication.getAppContext();
        File storage = new File(context.getFilesDir(), "uploads");
        storage.mkdir();
        // listFiles gives null when the path is not a readable folder, and requireNonNull then
        // throws a NullPointerException.
        for (File file : Objects.requireNonNull(storage.listFiles())) {
            file.delete();
        }
        uploads.clear();
        signalWebApp();
    }

    public static void init() {
        Context context = GoalifyApplication.getAppContext();
        File storage = new File(context.getFilesDir(), "uploads");
        storage.mkdir();
        // Only records are loaded; payload files are found again through their record's uploadId.
        for (File file : Objects.requireNonNull(storage.listFiles((dir, name) -> name.endsWith(".json")))) {
            try {
                // A record that cannot be read becomes a NullPointerException here, and the catch
                // below skips that file.
                UploadMetaData data = Objects.requireNonNull(readFile(file.getName()));
                uploads.put(data.uploadId, data);
                switch (data.state) {
                    case UPLOADSTATE_COMPLETE:
                    case UPLOADSTATE_EXPIRED:
                    case UPLOADSTATE_FAILED:
                        storageFile(storage, data.uploadId + ".data").delete();
                        break;
                    // A record still marked uploading was cut off while a transfer was running, so
                    // it goes back to ready to be tried again.
                    case UPLOADSTATE_UPLOADING:
                        data.state = UPLOADSTATE_READY;
                        writeFile(data);
                        break;
                }
            }
            catch (Exception ignored) {
            }
        }

        // Run queue after 60 seconds to start uploads once app is launched
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> runUpload(null), 60000);
    }

    /**
     * Waits 5 seconds and then shows or removes the pending-uploads notification based on the
     * count at that moment.
     */
    public static void showPendingNotification() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (pendingUploads() > 0) {
                H.showLocalNotification(C.LOCAL_NOTIFICATION_TYPE_PENDING_UPLOAD, "", H.Context().getString(R.string.pending_uploads));
            }
            else {
                removePendingNotification();
            }
        }, 5000);
    }

    public static void removePendingNotification() {
        H.removeLocalNotification(C.LOCAL_NOTIFICATION_TYPE_PENDING_UPLOAD);
    }

    /**
     * Counts records that may still be uploaded: paused, ready or uploading.
     */
    public static int pendingUploads()  {
        int pending = 0;
        for (UploadMetaData data : uploads.values()) {
            if (Objects.equals(data.state, UPLOADSTATE_PAUSED) || Objects.equals(data.state, UPLOADSTATE_READY) || Objects.equals(data.state, UPLOADSTATE_UPLOADING)) {
                pending++;
            }
        }
        return pending;
    }

    /**
     * Parses the web app's record, stores it with its payload, adds it to the map and answers
     * through onUploadEnqueued with the stored record, or through onUploadFailed.
     */
    public static void enqueueUpload(String jsonMetaData, String onUploadEnqueued, String onUploadFailed) {
        try {
            Gson gson = new Gson();
            UploadMetaData data = gson.fromJson(jsonMetaData, UploadMetaData.class);
            // Fields set by the queue itself are reset, so whatever the caller sent for state,
            // timestamps, size or errors is overwritten.
            data.state = UPLOADSTATE_READY;
            data.created = H.getIsoStringUTC(null);
            data.notBefore = data.created;
            data.bytes = 0;
            data.errors = 0;
            data.completed = null;
            // The payload is taken out before writing so it ends up only in the .data file, not in
            // the JSON record, the map or the signals.
            String base64 = data.base64;
            data.base64 = null;
            if (!writeFile(data, base64)) {
                JSBridge.executeFunction(onUploadFailed);
                return;
            }
            // The record enters the map only after both files were written; an existing uploadId
            // is replaced.
            uploads.put(data.uploadId, data);
            JSBridge.executeFunction(onUploadEnqueued, gson.toJsonTree(data));

            Handler handler = new Handler(Looper.getMainLooper());
            // Forces a run on this upload after 1 second, skipping the usual selection as long as
            // it is still ready.
            handler.postDelayed(() -> runUpload(data.uploadId), 1000);
        }
        catch (Exception ignored) {
            JSBridge.executeFunction(onUploadFailed);
        }
    }

    /**
     * Removes both files and the map entry whatever the state is, then signals the change and
     * calls signalUpdate.
     */
    public static void dropUpload(String uploadId, String signalUpdate, String onDropFailed) {
        try {
            Context context = GoalifyApplication.getAppContext();
            File storage = new File(context.getFilesDir(), "uploads");
            File dataFile = storageFile(storage, uploadId + ".json");
            File upDataFile = storageFile(storage, uploadId + ".data");
            dataFile.delete();
            upDataFile.delete();
            uploads.remove(uploadId);
            signalWebApp();
            JSBridge.executeFunction(signalUpdate);
        }
        catch (Exception ignored) {
            JSBridge.executeFunction(onDropFailed);
        }
    }

    /**
     * Only a paused or ready upload can be paused; pausing an already paused one still succeeds
     * and signals.
     */
    public static void pauseUpload(String uploadId, String signalUpdate, String onPauseFailed) {
        try {
            UploadMetaData data = uploads.get(uploadId);
            if (data == null) {
                JSBridge.executeFunction(onPauseFailed);
                return;
            }
            switch (data.state) {
                case UPLOADSTATE_COMPLETE:
                case UPLOADSTATE_EXPIRED:
                case UPLOADSTATE_FAILED:
                // A transfer in progress cannot be paused, so uploading fails the same way as the
                // final states.
                case UPLOADSTATE_UPLOADING:
                    JSBridge.executeFunction(onPauseFailed);
                    return;
                case UPLOADSTATE_PAUSED:
                case UPLOADSTATE_READY:
                    data.state = UPLOADSTATE_PAUSED;
                    writeFile(data);
                    signalWebApp();
                    JSBridge.executeFunction(signalUpdate);
                    break;
            }
        }
        catch (Exception ignored) {
            JSBridge.executeFunction(onPauseFailed);
        }
    }

    /**
     * Moves a paused upload back to ready and forces a run on it after 1 second; final states
     * fail.
     */
    public static void resumeUpload(String uploadId, String signalUpdate, String onResumeFailed) {
        try {
            UploadMetaData data = uploads.get(uploadId);
            if (data == null) {
                JSBridge.executeFunction(onResumeFailed);
                return;
            }
            switch (data.state) {
                case UPLOADSTATE_COMPLETE:
                case UPLOADSTATE_EXPIRED:
                case UPLOADSTATE_FAILED:
                    JSBridge.executeFunction(onResumeFailed);
                    return;
                case UPLOADSTATE_UPLOADING:
                // Already queued or running, so this counts as success with nothing changed.
                case UPLOADSTATE_READY:
                    JSBridge.executeFunction(signalUpdate);
                    return;
                case UPLOADSTATE_PAUSED:
                    data.state = UPLOADSTATE_READY;
                    writeFile(data);
                    signalWebApp();
                    JSBridge.executeFunction(signalUpdate);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> runUpload(uploadId), 1000);
                    break;
            }
        }
        catch (Exception ignored) {
            JSBridge.executeFunction(onResumeFailed);
        }
    }

    /**
     * Answers with all records as a JSON array.
     */
    public static void listUploads(String onUploadsListed, String onListingFailed) {
        try {
            Gson gson = new Gson();
            JSBridge.executeFunction(onUploadsListed, gson.toJsonTree(uploads.values()));
        }
        catch (Exception ignored) {
            JSBridge.executeFunction(onListingFailed);
        }
    }

    /**
     * Starts a normal queue run after 10 seconds.
     */
    public static void resumeQueue() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> runUpload(null), 10000);
    }

    /**
     * Wi-Fi always passes. Cellular passes only when the setting uploadsUseExpensiveConnection
     * equals "true" in any letter case. Any other transport, no capabilities or an error gives
     * false.
     */
    private static boolean checkNetwork() {
        try {
            boolean uploadsUseExpensiveNetwork = H.GetStringSetting("uploadsUseExpensiveConnection", "").equalsIgnoreCase("true");
            ConnectivityManager cm = (ConnectivityManager) GoalifyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc == null) {
                return false;
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
            return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && uploadsUseExpensiveNetwork;
        }
        catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Each call starts a new thread; the running flag makes extra threads return without work.
     */
    public static void runUpload(String forceRunOnUploadId) {
        new Thread(() -> runUploadInternal(forceRunOnUploadId)).start();
    }

    public static void runUploadInternal(String forceRunOnUploadId) {
        // Checking and setting the flag under the class lock stops two threads from both seeing
        // false and starting together.
        synchronized (UploadBridge.class) {
            if (uploadRunning) {
                return;
            }
            uploadRunning = true;
        }
        try {
            if (!checkNetwork()) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Without a usable network nothing is picked, and the queue tries again in 30
                // seconds.
                handler.postDelayed(() -> runUpload(null), 30000);
                return;
            }
            boolean expiredReceived = false;
            boolean readyDelayed = false;
            UploadMetaData work = null;
            // A forced id is used only if that record exists and is ready (in any letter case);
            // forced work skips the expiry and notBefore checks below.
            if (H.allStringsFilled(forceRunOnUploadId)) {
                work = uploads.get(forceRunOnUploadId);
                if (work != null && !work.state.equalsIgnoreCase(UPLOADSTATE_READY)) {
                    work = null;
                }
            }
            if (work == null) {
                String now = H.getIsoStringUTC(null);
                List<UploadMetaData> ready = new ArrayList<>();
                for (UploadMetaData data : uploads.values()) {
                    // Timestamps are ISO UTC strings from H.getIsoStringUTC, so plain string
                    // comparison orders them by time. Every record past its expiry is marked
                    // expired, unless it already ended (complete, expired or failed).
                    if (data.expires.compareTo(now) < 0 && !Objects.equals(data.state, UPLOADSTATE_COMPLETE)
                            && !Objects.equals(data.state, UPLOADSTATE_EXPIRED) && !Objects.equals(data.state, UPLOADSTATE_FAILED)) {
                        data.state = UPLOADSTATE_EXPIRED;
                        writeFile(data);
                        expiredReceived = true;
                    }
                    // A future notBefore marks the queue as delayed whatever the record's state,
                    // so such a record alone is enough to schedule the 5-minute retry below.
                    if (data.notBefore.compareTo(now) > 0) {
                        readyDelayed = true;
                        continue;
                    }
                    if (Objects.equals(data.state, UPLOADSTATE_READY)) {
                        ready.add(data);
                    }
                }
                // Fewest errors first, then oldest created. For example, A with 0 errors created
                // at 10:00 goes before B with 1 error created at 09:00, and with equal errors the
                // 09:00 record goes first.
                ready.sort((a, b) -> {
                    if (a.errors != b.errors) {
                        return a.errors - b.errors;
                    }
                    return a.created.compareTo(b.created);
                });
                if (ready.size() > 0) {
                    work = ready.get(0);
                }
            }

            if (expiredReceived) {
                signalWebApp();
            }

            if (work == null) {
                if (readyDelayed) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Nothing ready now but something waits for its notBefore, so the queue looks
                    // again in 5 minutes; otherwise no run is scheduled.
                    handler.postDelayed(() -> runUpload(null), 300000);
                }
                return;
            }

            String preSignedURL;
            try {
                preSignedURL = getPresignedUrl(work);
            }
            catch (UploadRetryException e) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> runUpload(null), 60000);
                work.notBefore = H.getIsoStringUTC(new Date(new Date().getTime() + 25 * 60000));
                work.errors++;
                return;
            }
            catch (UploadFailedException e) {
                work.state = UPLOADSTATE_FAILED;
                work.errors++;
                signalWebApp();
                return;
            }
            finally {
                writeFile(work);
            }

            try {
                H.showLocalNotification(C.LOCAL_NOTIFICATION_TYPE_UPLOAD, "", String.format(GoalifyApplication.getAppContext().getString(R.string.uploading), work.fileName));
                // The uploading state is stored and signaled before the transfer, so the web app
                // sees it and a restart during the transfer sets the record back to ready in init.
                work.state = UPLOADSTATE_UPLOADING;
                writeFile(work);
                signalWebApp();
                uploadFile(preSignedURL, work.mimeType, work.uploadId);
                work.state = UPLOADSTATE_COMPLETE;
                work.completed = H.getIsoStringUTC(null);
            }
            catch (UploadFailedException e) {
                work.errors++;
                work.state = UPLOADSTATE_FAILED;
            }
            catch (Exception e) {
                work.errors++;
                work.notBefore = H.getIsoStringUTC(new Date(new Date().getTime() + 25 * 60000));
                work.state = UPLOADSTATE_READY;
            }
            finally {
                // Writing without a payload also removes the .data file when the record is now
                // complete or failed.
                writeFile(work);
                signalWebApp();
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // After an attempt, the next queue run starts in 15 seconds.
            handler.postDelayed(() -> runUpload(null), 15000);
        }
        finally {
            uploadRunning = false;
            H.removeLocalNotification(C.LOCAL_NOTIFICATION_TYPE_UPLOAD);
            if (pendingUploads() == 0) {
                removePendingNotification();
            }
        }
    }

    /**
     * UploadFailedException means the upload should not be tried again; UploadRetryException means
     * a later attempt may succeed.
     */
    private static class UploadFailedException extends Exception {}
    private static class UploadRetryException extends Exception {}

    /**
     * Posts the target key, the remaining lifetime and the file metadata to the presign endpoint,
     * authorized with the record's JWT, and returns result.url from the JSON reply.
     */
    private static String getPresignedUrl(UploadMetaData work) throws UploadFailedException, UploadRetryException {
        HttpURLConnection connection = null;

        try {
            Gson gson = new Gson();
            // uploads.presignUrl is preferred, with remote.uploadPresignLeadUrl as the fallback;
            // if both are empty, the upload fails.
            String presignLeadURL = H.GetEnvironmentValueNested("uploads.presignUrl", H.GetEnvironmentValueNested("remote.uploadPresignLeadUrl", ""));
            if (!H.allStringsFilled(presignLeadURL)) {
                throw new UploadFailedException();
            }
            // Seconds left until expires; a record that expires 10 minutes from now sends 600.
            Long timeValid = (H.getDateFromString(work.expires).getTime() - new Date().getTime()) / 1000;
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("key", work.absolutePath);
            requestBody.addProperty("valid", timeValid);
            JsonObject metaData = new JsonObject();
            metaData.addProperty("name", work.fileName);
            if (H.allStringsFilled(work.fileJSON)) {
                metaData.addProperty("json", work.fileJSON);
            }
            requestBody.add("metadata", metaData);
            URL url = new URL(presignLeadURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + work.authorizerJWT);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            OutputStream os = connection.getOutputStream();
            os.write(gson.toJson(requestBody).getBytes());
            os.close();

            int responseCode = connection.getResponseCode();
            // A 2xx or 3xx reply is read as JSON. For 5xx, getInputStream throws an IOException,
            // which the catch turns into a retry. A 4xx reply skips this block and fails below.
            if (responseCode < 400 || responseCode >= 500) {
                StringBuilder out = new StringBuilder();
                String line;
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = in.readLine()) != null) {
                    out.append(line);
                    out.append("\n");
                }
                in.close();

                JSONObject json = new JSONObject(out.toString());
                // A reply without result or url throws JSONException, which is retried; an empty
                // url fails.
                String result = json.getJSONObject("result").getString("url");
                if (!H.allStringsFilled(result)) {
                    throw new UploadFailedException();
                }
                return result;
            }
        }
        catch (JSONException | IOException ignored) {
            throw new UploadRetryException();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only for 4xx replies.
        throw new UploadFailedException();
    }

    /**
     * Streams the record's .data file to the presigned URL with a PUT. It returns on 2xx, throws
     * UploadFailedException on 4xx or a missing file, and throws UploadRetryException for
     * everything else.
     */
    private static void uploadFile(String preSignedURL, String mimeType, String uploadId) throws UploadFailedException, UploadRetryException {
        HttpURLConnection connection = null;

        try {
            Context context = GoalifyApplication.getAppContext();
            File storage = new File(context.getFilesDir(), "uploads");
            File upDataFile = storageFile(storage, uploadId + ".data");

            URL url = new URL(preSignedURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", mimeType);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // Five-minute connect and read timeouts allow large payloads on slow links.
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);
            OutputStream os = connection.getOutputStream();
            // Copies the payload straight from disk, so a missing .data file shows up as an
            // IOException here.
            Files.copy(upDataFile.toPath(), os);

            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                return;
            }

            if (responseCode >= 400 && responseCode < 500) {
                throw new UploadFailedException();
            }
        }
        catch (IOException e) {
            // A missing upload file can never succeed, other I/O errors are retried
            if (e.getClass().getSimpleName().contains("NoSuchFile")) {
                throw new UploadFailedException();
            }
            throw new UploadRetryException();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // 1xx, 3xx and 5xx replies are all treated as temporary.
        throw new UploadRetryException();
    }
}
