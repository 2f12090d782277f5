/*
 * Static helper methods shared across the app: reading a bundled JSON environment file and
 * manifest metadata, building server URLs and signed request headers, posting tree-node requests,
 * showing and cancelling local notifications, and assorted string, date, file, device and URL
 * utilities. The environment object and the metadata bundle are loaded lazily into static fields
 * and then reused, so InitEnvironment must succeed before any environment lookup returns something
 * other than its default. Most helpers that need a Context take the application context from
 * Context(). Network, notification and encoding helpers catch their own exceptions and report
 * failure through return values such as null, an empty string or -1.
 */
package com.zalvadex.Goalify.helpers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.bridges.JSBridge;
import com.zalvadex.Goalify.fcm.FCMService;
import com.zalvadex.Goalify.system.PermissionManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class H {

  /**
   * Mutable two-value holder; either value may be null, and the setters allow reuse after
   * construction.
   */
  public static class VPair<K, V> {
    private K first;
    private V second;
    public K getFirst() { return first; }
    public V getSecond() { return second; }
    public void setFirst(K newFst) { first = newFst; }
    public void setSecond(V newSec) { second = newSec; }
    public VPair(K fst, V sec) { first = fst; second = sec; }
    public VPair() { first = null; second = null; }
  }

  /**
   * Loads the environment only once; after a success, later calls return true without touching the
   * assets. A failed read or parse leaves the field null, so a later call tries again.
   */
  public static boolean InitEnvironment(AssetManager assets) {
    if (environment_ != null) return true;
    try {
      String json = H.GetStringFromStream(assets.open("goalify-env.json"));
      environment_ = new JSONObject(json);
    } catch (Exception e) {
      environment_ = null;
    }
    return (environment_ != null);
  }
  /**
   * A dotted name is handed to the nested lookup. A missing key, a non-string value that cannot be
   * coerced, or an environment that was never loaded all end in the caught exception, which
   * returns def.
   */
  public static String GetEnvironmentValue(String which, String def) {
    if (which.contains(".")) {
      return GetEnvironmentValueNested(which, def);
    }
    try {
      return environment_.getString(which);
    } catch (Exception e) {
      return def;
    }
  }
  /**
   * Walks one nested object per dot segment. For example, "remote.goalifyPort" reads the
   * "goalifyPort" key inside the "remote" object. Each overload only forwards to the other when
   * its own dot test fails, so the two never recurse back and forth.
   */
  public static String GetEnvironmentValueNested(String which, String def) {
    if (!which.contains(".")) return GetEnvironmentValue(which, def);
    try {
      String[] successivePath = which.split("\\.");
      JSONObject current = environment_;
      for (int i = 0; i < successivePath.length - 1; i++) {
        current = current.getJSONObject(successivePath[i]);
      }
      return current.getString(successivePath[successivePath.length - 1]);
    } catch (Exception e) {
      return def;
    }
  }
  /**
   * Integer twin of the string lookup, with the same dot routing and the same fallback to def on
   * any failure.
   */
  public static int GetEnvironmentValue(String which, int def) {
    if (which.contains(".")) {
      return GetEnvironmentValueNested(which, def);
    }
    try {
      return environment_.getInt(which);
    } catch (Exception e) {
      return def;
    }
  }
  public static int GetEnvironmentValueNested(String which, int def) {
    if (!which.contains(".")) return GetEnvironmentValue(which, def);
    try {
      String[] successivePath = which.split("\\.");
      JSONObject current = environment_;
      for (int i = 0; i < successivePath.length - 1; i++) {
        current = current.getJSONObject(successivePath[i]);
      }
      return current.getInt(successivePath[successivePath.length - 1]);
    } catch (Exception e) {
      return def;
    }
  }
  /**
   * Reads the manifest meta-data bundle once and caches it. Later calls reuse the cache, unless
   * the first load failed, in which case the next call tries again.
   */
  public static String getMetaData(String which) {
    if (MetaData_ == null) {
      try {
        ApplicationInfo ai = Context().getPackageManager()
          .getApplicationInfo(Context().getPackageName(), PackageManager.GET_META_DATA);
        MetaData_ = ai.metaData;
      } catch (Exception e) {
        MetaData_ = null;
      }
    }

    if (MetaData_ != null) {
      // A value is tried as a string, then a long, then an int, because a typed Bundle getter
      // returns its default when the stored type differs. Negative numbers cannot be told apart
      // from the -1 sentinel, so they come back as an empty string, just like a missing key.
      String rv = MetaData_.getString(which);
      if (rv != null) return rv;
      long l = MetaData_.getLong(which, -1);
      if (l >= 0) return "" + l;
      int i = MetaData_.getInt(which, -1);
      if (i >= 0) return "" + i;
    }
    return "";
  }

  public static void unregisterDevice() {
    JSBridge.executeFunction("WebApp.unsubscribeDevice");
  }
  public static void registerDeviceWithServer(String token, String uuid) {
    JSBridge.executeFunction("WebApp.subscribeDevice", token, uuid);
  }

  /**
   * Keys are lowercase extensions that include the dot, so ".JPG" matches ".jpg" and yields
   * image/jpeg with base64. An unknown extension returns null.
   */
  public static VPair<String, String> getContentType(String from) {
    String key = from.toLowerCase();
    if (MimeTypes_.containsKey(key)) {
      return MimeTypes_.get(key);
    }
    return null;
  }

  /**
   * Returns true for an empty argument list. A single null or empty string makes the result false.
   */
  public static boolean allStringsFilled(String ... cp) {
    for (String s : cp) {
      if (TextUtils.isEmpty(s)) {
        return false;
      }
    }
    return true;
  }
  public static <T> T coalesce(T ... objs) {
    for (T obj : objs) {
      if (obj != null) {
        return obj;
      }
    }
    return null;
  }
  /**
   * Returns the first non-empty string. If every argument is null or empty, it returns the last
   * argument as it is, so coalesceS("", null) gives null.
   */
  public static String coalesceS(String ... strs) {
    String defOnFail = strs.length > 0 ? strs[strs.length-1] : null;
    for (String s : strs) {
      if (!TextUtils.isEmpty(s)) {
        return s;
      }
    }
    return defOnFail;
  }

  /**
   * Keeps only the text after the last '/'. A path without a slash comes back whole, and a null or
   * empty path gives an empty string.
   */
  public static String getFilenameFromPath(String fullPath) {
    if (!allStringsFilled(fullPath)) return "";
    int p = fullPath.lastIndexOf('/');
    if (p >= 0) {
      return fullPath.substring(p+1);
    }
    return fullPath;
  }

  /**
   * Traced results: "a/b.txt" with missingOk false gives "txt"; with missingOk true it gives
   * ".txt"; "a/b." with missingOk true gives "". A name without a dot gives "".
   */
  public static String getFileExtension(String path, boolean missingOk) {
    if (!allStringsFilled(path)) return "";
    String filename = getFilenameFromPath(path);
    int p = filename.lastIndexOf('.');
    if (p >= 0 && (!missingOk || p == filename.length()-1)) ++p;
    return p >= 0 ? filename.substring(p) : "";
  }

  /**
   * Avoids repeating the manufacturer when the model string already contains it.
   */
  public static String getDeviceModel() {
    if (Build.MODEL.contains(Build.MANUFACTURER))
      return Build.MODEL;
    return Build.MANUFACTURER + " " + Build.MODEL;
  }
  /**
   * Reads the user-visible device name from global settings. Settings.Global.getString returns
   * null when the key is unset.
   */
  public static String getDeviceName() {
    return Settings.Global.getString(Context().getContentResolver(), "device_name");
  }

  /**
   * Fourteen-digit UTC stamp in year, month, day, hour, minute, second order, with no separators.
   */
  public static String getCurrentTimeStamp() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat.format(new Date()); // Find todays date
  }
  /**
   * A null date means now. The time zone is forced to UTC, which makes the literal Z suffix
   * correct.
   */
  public static String getIsoStringUTC(Date forDate) {
    Date used = forDate == null ? new Date() : forDate;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat.format(used);
  }
  /**
   * Same layout as the UTC variant, but in the device's default zone and without a zone suffix.
   */
  public static String getIsoString(Date forDate) {
    Date used = forDate == null ? new Date() : forDate;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    return dateFormat.format(used);
  }
  /**
   * Date-only text in the user's date format settings. A null date is passed straight to the
   * formatter.
   */
  public static String getLocaleString(Date forDate) {
    return android.text.format.DateFormat.getDateFormat(Context()).format(forDate);
  }

  /**
   * The pattern has no milliseconds, and parse(String) ignores any text after the seconds field. A
   * trailing Z switches parsing to UTC; any other input is read as local time. Unparseable input
   * returns null.
   */
  public static Date getDateFromString(String s) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    if (s.endsWith("Z")) dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return dateFormat.parse(s);
    } catch (ParseException e) {
      return null;
    }
  }
  /**
   * Gives from minus to in whole calendar days, so from two days after to gives 2. Both dates are
   * first cut to local midnight. Rounding absorbs daylight-saving days: a 47-hour gap gives 1.958
   * days, which rounds to 2. If either date is null, the result is 0.
   */
  public static int getDayOffset(Date from, Date to) {
    if (from == null || to == null) return 0;
    Date fr = removeTime(from);
    Date t = removeTime(to);
    long millis = fr.getTime() - t.getTime();
    return (int) Math.round(millis / (24 * 60 * 60 * 1000.0));
  }
  /**
   * Uses the default Calendar, so midnight is taken in the device's time zone.
   */
  private static Date removeTime(Date dt) {
    if (dt == null) return null;
    Calendar date = Calendar.getInstance();
    date.setTime(dt);
    date.set(Calendar.HOUR_OF_DAY, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);
    return date.getTime();
  }

  public static String GetStringFromStream(InputStream src) {
    return GetStringFromStream(src, false);
  }
  /**
   * Each line is re-terminated with '\n', so CRLF input comes back with LF only and the result
   * always ends with a newline unless it is empty. A read failure returns an empty string. The
   * only caller passes false, so the strip step does not run there.
   */
  private static String GetStringFromStream(InputStream src, boolean stripBOM) {
    StringBuilder text = new StringBuilder();
    // BOM for UTF-8: EF BB BF, for UTF-16LE: FF FE, for UTF-16BE: FE FF, for UTF-32LE: FF FE 00 00, for UTF-32BE: 00 00 FE FF
    // This assumes we're sure that the file contains utf-8...
    try (BufferedReader br = new BufferedReader(new InputStreamReader(src, StandardCharsets.UTF_8))) {
      String line;
      while ((line = br.readLine()) != null) {
        text.append(line);
        text.append('\n');
      }
    }
    catch (IOException e) {
      return "";
    }

    if (stripBOM && text.charAt(0) > 0xfde8)
      return text.substring(1);
    else
      return text.toString();
  }

  /**
   * The default shared preferences are used, so these keys are the same ones a settings screen
   * writes.
   */
  public static String GetStringSetting(Context context, String setting, String def) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getString(setting, def);
  }
  public static void SetStringSetting(Context context, String setting, String set) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // commit writes to storage before returning, so a read that follows sees the new value.
    sharedPref.edit().putString(setting, set).commit();
  }
  /**
   * Variants without a Context use the application context from Context().
   */
  public static String GetStringSetting(String setting, String def) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Context());
    return sharedPref.getString(setting, def);
  }
  public static void SetStringSetting(String setting, String set) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Context());
    sharedPref.edit().putString(setting, set).commit();
  }

  public static String GetGoalifyBaseURL(String path) {
    try {
      String baseURL = H.GetEnvironmentValue("url", H.GetEnvironmentValue("remote.goalifyHostname", ""));
      int port = H.GetEnvironmentValue("port", H.GetEnvironmentValue("remote.goalifyPort", 443));
      if (!H.allStringsFilled(baseURL)) return "";
      baseURL = H.trimEnd(baseURL, '/');
      // if the base url does have a protocol, a port already or the port is default,
      // don't specify
      if (port != 443 && !baseURL.matches(".*:\\d+$")) {
        baseURL += ":" + port;
      }
      // An explicit http or https scheme is kept; otherwise https is added.
      if (!baseURL.matches("^https?://.*")) {
        baseURL = "https://" + baseURL;
      }
      baseURL += "/" + H.trimStart(path, '/');
      return baseURL;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * OR-ing in 0x100 always yields three hex digits, and dropping the first leaves a zero-padded
   * pair. Byte 0x0A becomes "10a", then "0a".
   */
  public static String byteArrayToString(byte[] buffer) {
    StringBuilder sb = new StringBuilder();
    try {
      for (byte b : buffer) {
        sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
      }
    } catch (Exception e) {
      // ignore errors here...
    }
    return sb.toString();
  }

  /**
   * Input is encoded as US-ASCII before hashing, so characters outside ASCII become '?'. A failure
   * returns null.
   */
  public static String getSHA1String(String from) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] encrypted = md.digest(from.getBytes(StandardCharsets.US_ASCII));
      return byteArrayToString(encrypted);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Base64.DEFAULT ends its output with a newline, and trim removes it. The 32-byte digest encodes
   * to 44 characters, which is short enough that no break falls inside it.
   */
  public static String getHMACSHA256(String message, String secret) {
    try {
      Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
      SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
      sha256_HMAC.init(secret_key);
      String hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.DEFAULT);
      return hash.trim();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * A stored API token takes priority as a bearer header. Otherwise "userid", or "username" if
   * that is empty, plus "password" produce a message "user;timestamp;path" and its HMAC keyed by
   * the password. If neither form of credential is stored, the map is empty.
   */
  public static HashMap<String, String> getAuthHeaders(String path) {
    HashMap<String, String> rv = new HashMap<>();
    String apiToken = GetStringSetting("apiTokenKey", "");
    if (H.allStringsFilled(apiToken)) {
      rv.put("Authorization", "Bearer " + apiToken);
    } else {
      String username = H.GetStringSetting("userid", "");
      if (!H.allStringsFilled(username)) username = H.GetStringSetting("username", "");
      String password = H.GetStringSetting("password", "");
      if (H.allStringsFilled(username, password)) {
        String currentTimeStamp = getIsoStringUTC(null);
        String message = username + ";" + currentTimeStamp + ";" + path;
        String encoded = getHMACSHA256(message, password);
        rv.put("x-goalify-auth", message);
        rv.put("x-goalify-auth-digest", encoded);
      }
    }
    return rv;
  }

  /**
   * String.format uses the default locale, so its decimal separator matches the one taken from
   * DecimalFormat. Trimming only happens when a separator is present: 2.5 with 3 digits gives
   * "2.500", then "2.5", and 3.0 with 2 digits gives "3.00", then "3.", then "3". Zeros in an
   * integer such as "100" are left alone.
   */
  public static String formatDouble(double source, int digits, boolean removeTrailingZeros) {
    String f = String.format("%." + digits + "f", source);
    DecimalFormat decFormat = (DecimalFormat)DecimalFormat.getInstance();
    DecimalFormatSymbols symbols = decFormat.getDecimalFormatSymbols();
    char decSep = symbols.getDecimalSeparator();
    if (removeTrailingZeros && f.indexOf(decSep) >= 0) {
      // remove trailing zeros of the formatted value
      while (f.endsWith("0")) f = f.substring(0, f.length()-1);
      if (f.endsWith(""+decSep)) f = f.substring(0, f.length()-1);
    }
    return f;
  }

  /**
   * Builds the form body and the auth headers on the calling thread, then runs the POST either on
   * a new thread or inline, as postCallOn says. An empty node id returns without any request, and
   * a null settings object is sent as an empty one.
   */
  public static void executeTreeNode(String nodeid, String treeid, JSONObject settings,
                                     C.ERunnerThread postCallOn, C.ERunnerThread onCallBack,
                                     GCallback callback) {
    if (nodeid == null || nodeid.isEmpty()) return; // TODO: log error
    if (settings == null) settings = new JSONObject();
    final StringBuilder data = new StringBuilder();
    try {
      data.append("nodeid");
      data.append("=");
      data.append(URLEncoder.encode(nodeid, "UTF-8"));
      data.append("&");

      data.append("groupname");
      data.append("=");
      data.append(URLEncoder.encode(treeid, "UTF-8"));
      data.append("&");

      data.append("direction");
      data.append("=");
      data.append(URLEncoder.encode("0", "UTF-8"));

      data.append("&");
      data.append("settings");
      data.append("=");
      data.append(URLEncoder.encode(settings.toString(), "UTF-8"));
    } catch (UnsupportedEncodingException ex) {}
    final String postPath = GetGoalifyBaseURL("/Home/GetNextNode");
    final String paramString = data.toString();
    // The auth message is signed over the full URL, not just the path.
    final HashMap<String, String> authHeaders = getAuthHeaders(postPath);
    Runnable httpfct = () -> {
      HttpURLConnection conn = null;
      try {
        URL url = new URL(postPath);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
        for (Map.Entry<String, String> auth : authHeaders.entrySet()) {
          conn.setRequestProperty (auth.getKey(), auth.getValue());
        }
        conn.setRequestProperty("x-goalify-timezone", TimeZone.getDefault().getID());
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(paramString);
        wr.close();
        // Get the server response - minimal handling here
        int responseCode = conn.getResponseCode();
        // Without a callback the body is never read; the finally block still disconnects.
        if (callback == null) return;
        StringBuilder sb = new StringBuilder();
        try {
          // For a status code in the error range, getInputStream throws, so the body is cleared
          // and the error callback gets an empty string.
          BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
          String line;
          while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append('\n');
          }
          br.close();
        } catch (Exception e) {
          sb.setLength(0);
        }
        String result = sb.toString();
        Runnable callBackTask = () -> {
          if (responseCode == 200) {
            callback.success(result);
          } else {
            callback.error(result);
          }
        };
        // Any unlisted value falls through to the newthread case. The mainthread case posts the
        // callback to the main looper.
        switch (onCallBack) {
          default:
          case newthread:
            new Thread(callBackTask).start();
            break;
          case samethread:
            callBackTask.run();
            break;
          case mainthread:
            Handler handler = new Handler(Context().getMainLooper());
            handler.post(callBackTask);
            break;
        }
      } catch (IOException e) {
        // A request that fails before a response gives the error callback without a body
        if (callback != null) callback.errorT(onCallBack, "");
      } finally {
        if (conn != null) conn.disconnect();
      }
    };
    // Any choice other than newthread runs the request on the caller's thread and blocks it until
    // the request finishes.
    if (postCallOn == C.ERunnerThread.newthread) {
      new Thread(httpfct).start();
    } else {
      httpfct.run();
    }
  }

  /**
   * Needs an active network that is both available and connected. If the query itself throws, the
   * method returns true.
   */
  public static boolean isNetworkAvailable() {
    try {
      ConnectivityManager cm =
        (ConnectivityManager) Context().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
      return cm != null && netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    } catch (Exception e) {
      return true;
    }
  }

  public static boolean canSendMail() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("plain/text");
    return Context().getPackageManager().queryIntentActivities(sendIntent, 0).size() > 0;
  }

  /**
   * True only if some installed activity can view this MIME type. An empty type gives false.
   */
  public static boolean canPreviewFile(String mimeType) {
    if (!allStringsFilled(mimeType)) return false;
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setType(mimeType);
    return intent.resolveActivity(Context().getPackageManager()) != null;
  }

  public static void showLocalNotification(String type, String title, String message) {
    showLocalNotification(type, title, message, null);
  }

  /**
   * Returns the id used for the notification, or -1 when notification permission is missing, the
   * notification manager cannot be set up, or building or posting fails. The three fixed types
   * reuse constant ids, so each new call replaces the earlier notification of that type. Every
   * other type gets its id from FCMService.
   */
  public static int showLocalNotification(String type, String title, String message, String injectJson) {
    Context c = Context();

    if (!H.allStringsFilled(title)) {
      title = c.getString(R.string.app_name);
    }

    // validate notification type
    int silent = 0;
    int def = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE;
    boolean ongoing = false;
    int id = 0;
    String channel = "goalify";
    int pri = NotificationCompat.PRIORITY_DEFAULT;
    int icon = R.drawable.ic_notification_white;

    switch (type) {
      case C.LOCAL_NOTIFICATION_TYPE_PENDING_UPLOAD:
        ongoing = true;
        silent = 1;
        id = C.PENDING_UPLOAD_NOTIFICATIONID;
        // Pending uploads always show resource strings; the title and message passed in are
        // ignored.
        title = c.getString(R.string.uploads_notification_title);
        message = c.getString(R.string.pending_uploads);
        pri = NotificationCompat.PRIORITY_LOW;
        channel = "network";
        break;
      case C.LOCAL_NOTIFICATION_TYPE_UPLOAD:
        ongoing = true;
        silent = 1;
        id = C.UPLOAD_NOTIFICATIONID;
        icon = R.drawable.ic_icon_uploading_animation;
        pri = NotificationCompat.PRIORITY_LOW;
        channel = "network";
        break;
      case C.LOCAL_NOTIFICATION_TYPE_SYNC:
        ongoing = true;
        silent = 1;
        id = C.SYNC_NOTIFICATIONID;
        icon = R.drawable.ic_icon_sync_animation;
        if (!H.allStringsFilled(message)) message = c.getString(R.string.syncing);
        pri = NotificationCompat.PRIORITY_LOW;
        channel = "network";
        break;
      default:
        id = FCMService.getMessageId("");
        break;
    }

    try {
      if (!PermissionManager.checkPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
        return -1;
      }
      if (FCMService.notificationManager == null) {
        if (!FCMService.initNotifications(c)) return -1;
      }
      NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(c, channel)
          .setPriority(pri)
          .setAutoCancel(!ongoing)
          .setContentTitle(!H.allStringsFilled(title) ? c.getString(R.string.app_name) : title)
          .setContentText(message)
          .setSmallIcon(icon)
          .setOngoing(ongoing);
      if (H.allStringsFilled(injectJson)) {
        Intent intent = new Intent(Context(), MainActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .putExtra("isinjection", 1)
          .putExtra("inject", injectJson);
        // The notification id doubles as the request code, so each id keeps its own pending
        // intent. FLAG_UPDATE_CURRENT replaces the extras when the same id is shown again.
        PendingIntent pendingIntent = PendingIntent.getActivity(Context(),
          id,
          intent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
      }

      // Silent types clear sound and vibration. All others use the default sound and vibration.
      if (silent != 0) {
        notificationBuilder.setSound(null);
        notificationBuilder.setVibrate(null);
      } else {
        notificationBuilder.setDefaults(def);
      }
      FCMService.notificationManager.notify(id, notificationBuilder.build());
      return id;
    } catch (Exception e) {
      // ignore error
    }
    return -1;
  }

  public static void removeLocalNotification(String type) {
    removeLocalNotification(type, -1);
  }

  public static void removeLocalNotification(int id) {
    removeLocalNotification("", id);
  }

  /**
   * A known type replaces the given id with its fixed id. An empty type with a negative id cancels
   * all three fixed notifications together.
   */
  public static void removeLocalNotification(String type, int id) {
    switch (type) {
      case C.LOCAL_NOTIFICATION_TYPE_PENDING_UPLOAD: id = C.PENDING_UPLOAD_NOTIFICATIONID; break;
      case C.LOCAL_NOTIFICATION_TYPE_UPLOAD: id = C.UPLOAD_NOTIFICATIONID; break;
      case C.LOCAL_NOTIFICATION_TYPE_SYNC: id = C.SYNC_NOTIFICATIONID; break;
    }
    try {
      Context c = Context();
      if (!PermissionManager.checkPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
        return;
      }
      if (FCMService.notificationManager == null) {
        if (!FCMService.initNotifications(c)) return;
      }
      if (!H.allStringsFilled(type) && id < 0) {
        FCMService.notificationManager.cancel(C.SYNC_NOTIFICATIONID);
        FCMService.notificationManager.cancel(C.UPLOAD_NOTIFICATIONID);
        FCMService.notificationManager.cancel(C.PENDING_UPLOAD_NOTIFICATIONID);
      } else {
        FCMService.notificationManager.cancel(id);
      }
    } catch (Exception e) {
      // ignore error
    }
  }

  /**
   * Expects the query part without a leading '?'. Only values are URL-decoded. A pair that does
   * not split into exactly two parts is dropped, and a later duplicate key overwrites an earlier
   * one. For example, "a=1&b=x%20y&c&d=" gives a → "1" and b → "x y".
   */
  public static HashMap<String, String> splitUrlQuery(String url) {
    HashMap<String, String> params = new HashMap<>();
    if (!H.allStringsFilled(url)) return params;
    String[] qpairs = url.split("&");
    for (String pair : qpairs) {
      String[] parts = pair.split("=");
      if (parts.length == 2) {
        try {
          params.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
        } catch (UnsupportedEncodingException e) { }
      }
    }
    return params;
  }

  /**
   * The whole content is buffered in memory before encoding. NO_WRAP keeps the Base64 on one line,
   * and any failure returns null.
   */
  public static String encodeFileAsBase64(Uri fileURI) {
    try (InputStream inputStream = GoalifyApplication.getAppContext().getContentResolver().openInputStream(fileURI)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = inputStream.read(buffer)) != -1) {
        output.write(buffer, 0, n);
      }
      return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Defaults to JPEG at quality 80.
   */
  public static String encodeBitmapAsBase64(Bitmap src) {
    return encodeBitmapAsBase64(src, Bitmap.CompressFormat.JPEG, 80);
  }
  public static String encodeBitmapAsBase64(Bitmap src,
                                            Bitmap.CompressFormat format,
                                            int quality) {
    if (src == null) return null;
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      src.compress(format, quality, byteArrayOutputStream);
      byte[] byteArray = byteArrayOutputStream.toByteArray();
      return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    } catch (Exception e) { }
    return null;
  }


  /**
   * Application context, so callers never hold on to an activity.
   */
  public static Context Context() {
    return GoalifyApplication.getAppContext();
  }

  public static String capitalize(final String line) {
    if (line == null || line.length() == 0) return line;
    return Character.toUpperCase(line.charAt(0)) + line.substring(1);
  }

  /**
   * Strips everything from the first dot and lowercases the name, so "Beep.mp3" of type "raw"
   * becomes an android.resource URI ending in "/raw/beep". Resource ids are positive, so zero
   * means the name was not found and the method returns null.
   */
  public static Uri getURIforResource(Context context,
                                      String resourceName,
                                      String resourceType) {
    if (!allStringsFilled(resourceName, resourceType)) {
      return null;
    }
    if (resourceName.contains(".")) {
      resourceName = resourceName.substring(0, resourceName.indexOf('.'));
    }
    resourceName = resourceName.toLowerCase();
    int ri = context.getResources().getIdentifier(resourceName,
        resourceType, context.getPackageName());
    if (ri > 0) {
      return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
        "://" + context.getPackageName() + "/" + resourceType + "/" + resourceName );
    }
    return null;
  }

  /**
   * Requires both the system feature and at least one camera reported by the legacy camera API.
   */
  public static boolean hasCamera() {
    return (Context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
      && Camera.getNumberOfCameras() > 0);
  }

  /**
   * The separator goes only between items, so ["a","b","c"] with "," gives "a,b,c". An empty list
   * gives "".
   */
  public static String join(List<String> parts, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.size() - 1; i++) {
      sb.append(parts.get(i)).append(separator);
    }
    if (parts.size() > 0) sb.append(parts.get(parts.size()-1));
    return sb.toString();
  }

  /**
   * Cuts at the first '?', so "a/b?x=1" gives "a/b".
   */
  public static String removeUrlQuery(String src) {
    int p = src.indexOf('?');
    return p >= 0 ? src.substring(0, p) : src;
  }

  /**
   * A value without an http or https scheme is treated as a path under the configured base URL. If
   * no base URL is configured, the joined result still lacks a scheme and the method returns null.
   */
  public static URL sanitizeUrl(String url) {
    if (!H.allStringsFilled(url)) return null;
    try {
      String baseUrl = GetEnvironmentValue("cloudFrontBaseUrl",
        GetEnvironmentValueNested("remote.cloudFrontLeadUrl", ""));
      if (!url.matches("^https?://.+")) url = H.trimEnd(baseUrl, '/') +
        "/" + H.trimStart(url, '/');
      if (url.matches("^https?://.+")) {
        return new URL(url);
      }
    } catch (Exception e) {  }
    return null;
  }

  public static String escapeJSString(String text, boolean quote) {
    // Backslashes are doubled before quotes are escaped, so the backslash added before each quote
    // is not doubled again. Example: a'b becomes a\'b, or 'a\'b' when quoted.
    text = text.replace("\\", "\\\\");
    text = text.replace("'", "\\'");
    if (quote) text = "'" + text + "'";
    return text;
  }

  /**
   * A missing extra gives def. With nonEmpty set, a null or empty value also gives def; otherwise
   * that value is returned as it is.
   */
  public static String getIntentExtra(Intent intent, String name, String def, boolean nonEmpty) {
    try {
      String rv;
      if (!intent.hasExtra(name)) return def;
      rv = intent.getStringExtra(name);
      if (!allStringsFilled(rv) && nonEmpty) {
        return def;
      }
      return rv;
    } catch (Exception ignore) { }
    return def;
  }

  /**
   * Removes every leading copy of the character. A string made only of that character becomes "".
   */
  public static String trimStart(String text, char trim) {
    int i = 0;
    while (i < text.length() && text.charAt(i) == trim) ++i;
    return i < text.length() ? text.substring(i) : "";
  }

  public static String trimEnd(String text, char trim) {
    int i = text.length();
    while (i > 0 && text.charAt(i-1) == trim) --i;
    return i >= 0 ? text.substring(0, i) : "";
  }

  /**
   * Trims the start first, then the end.
   */
  public static String trim(String text, char trim) {
    return H.trimEnd(H.trimStart(text, trim), trim);
  }

  /**
   * Opening the input stream is what sends the HEAD request. Any failure, including an error
   * status that makes getInputStream throw, returns null. The header map is read before the
   * finally block disconnects.
   */
  public static Map<String, List<String>> GetHeaders(String url) {
    HttpURLConnection conn = null;
    try {
      URL url2 = new URL(url);
      conn = (HttpURLConnection) url2.openConnection();
      conn.setRequestProperty("connection", "close");
      conn.setRequestMethod("HEAD");
      InputStream inputStream = conn.getInputStream();
      inputStream.close();
      return conn.getHeaderFields();
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Heuristic that matches known emulator values in the build properties. A device that reports
   * none of them counts as real hardware.
   */
  public static boolean isEmulator() {
    String PRODUCT = Build.PRODUCT.toLowerCase();
    String HARDWARE = Build.HARDWARE.toLowerCase();
    String MODEL = Build.MODEL.toLowerCase();
    return Build.MANUFACTURER.contains("Genymotion")
      || MODEL.contains("google_sdk")
      || MODEL.contains("droid4x")
      || MODEL.contains("emulator")
      || MODEL.contains("android sdk built for x86")
      || HARDWARE.equals("goldfish")
      || HARDWARE.equals("vbox86")
      || HARDWARE.contains("nox")
      || Build.FINGERPRINT.startsWith("generic")
      || PRODUCT.equals("sdk")
      || PRODUCT.equals("google_sdk")
      || PRODUCT.equals("sdk_x86")
      || PRODUCT.equals("vbox86p")
      || PRODUCT.contains("nox")
      || Build.BOARD.toLowerCase().contains("nox")
      || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
  }

  /**
   * Maps lowercase extensions to a MIME type and the encoding to use for their content: base64 for
   * binary formats, UTF-8 for text formats.
   */
  private static final HashMap<String, VPair<String, String>> MimeTypes_ = new HashMap<>();
  static {
    MimeTypes_.put(".jpeg", new VPair<>("image/jpeg", "base64"));
    MimeTypes_.put(".jpg", new VPair<>("image/jpeg", "base64"));
    MimeTypes_.put(".png", new VPair<>("image/png", "base64"));
    MimeTypes_.put(".svg", new VPair<>("image/svg+xml", "UTF-8"));
    MimeTypes_.put(".html", new VPair<>("text/html", "UTF-8"));
    MimeTypes_.put(".css", new VPair<>("text/css", "UTF-8"));
    MimeTypes_.put(".js", new VPair<>("application/javascript", "UTF-8"));
    MimeTypes_.put(".ttf", new VPair<>("application/x-font-ttf", "base64"));
  }

  /**
   * Lazily filled caches. Both stay null until their first successful load.
   */
  private static Bundle MetaData_ = null;
  private static JSONObject environment_ = null;
}
