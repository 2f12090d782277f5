/*
 * Exposes native features to the web page: settings and credentials, key-value storage, the
 * clipboard, notifications, media and screenshots, sharing and email, subscriptions, uploads,
 * OAuth login and device details. Activity-bound methods fetch the current MainActivity each time,
 * and most of them do nothing when it is absent. UI work goes through onUiThread, which drops the
 * work silently when there is no activity. Results return either directly, as strings or booleans
 * and often as JSON text, or later by naming JS callback functions as strings that the media,
 * purchase, upload and social helpers invoke.
 */
package com.zalvadex.Goalify.bridges;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.R;
import com.zalvadex.Goalify.fcm.FCMService;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;
import com.zalvadex.Goalify.social.SocialBridge;
import com.zalvadex.Goalify.system.SubscriptionPurchases;
import com.zalvadex.Goalify.widget.GoalifyAppWidgetProviderBase;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's "Android" interface. Calls arrive on the WebView's bridge thread, so work that
 * touches views or dialogs is posted to the UI thread; results go back by JS callback names.
 */
@SuppressLint("DefaultLocale")
public class AndroidBridge {

	public AndroidBridge() {
	}

	/**
	 * The application context is used for system services, so these calls work even when no
	 * activity exists.
	 */
	private static Context context() {
		return GoalifyApplication.getAppContext();
	}

	/**
	 * If no activity exists, the work is discarded. Any JS callbacks it would have called then
	 * never fire.
	 */
	private static void onUiThread(final Runnable work) {
		MainActivity activity = MainActivity.getActivity();
		if (activity != null) activity.runOnUiThread(work);
	}

	@JavascriptInterface
	public void setReadyForInteraction(boolean ready) {
		JSBridge.readyForInteraction = ready;
	}

	@JavascriptInterface
	public void setReadyForSignal(boolean ready) {
		JSBridge.readyForSignal = ready;
	}
	
	@JavascriptInterface
	public void setCredentials(String newusername, String newpassword){
		// A null argument leaves the stored value unchanged, and a value is written only when it
		// differs from the stored one. For example, setCredentials(null, "x") changes only the
		// password.
		if (newpassword != null && H.GetStringSetting("password", "").compareTo(newpassword) != 0) {
			H.SetStringSetting("password", newpassword);
		}
		if (newusername != null && H.GetStringSetting("username", "").compareTo(newusername) != 0) {
			H.SetStringSetting("username", newusername);
		}
	}
	
	@JavascriptInterface
	public String getCredentials() {
		String u = H.GetStringSetting("username", "");
		String p = H.GetStringSetting("password", "");
		String i = H.GetStringSetting("userid", "");
		
		// JSONObject.quote escapes and wraps each value, so quotes in a password still yield valid
		// JSON. Missing values come out as "".
		return String.format("{\"username\": %1$s, "+
								" \"password\": %2$s, " +
								" \"userid\": %3$s}",JSONObject.quote(u),JSONObject.quote(p),JSONObject.quote(i));
	}
	
	@JavascriptInterface
	public void setSetting(String name, String value) {
		H.SetStringSetting(name, value);
	}
	
	@JavascriptInterface
	public String getSetting(String name){
		// Any exception from the lookup yields "".
		try {
			return H.GetStringSetting(name, "");
			}
		catch (Exception e) {
			
		}

		return "";
	}
	
	@JavascriptInterface
	public String getAuthenticationHeaders(String url){
		JSONObject h = new JSONObject();
		try {
			// Headers are copied one by one and the timezone is added last. An exception part-way
			// returns whatever was added before it, possibly "{}".
			for (Map.Entry<String, String> header : H.getAuthHeaders(url).entrySet()) {
				h.put(header.getKey(), header.getValue());
			}
			h.put("x-goalify-timezone", getSystemTimezone());
		} catch (Exception e) {
		}
		return h.toString();
	}
	
	@JavascriptInterface
	public void clearNotifications() {
		GoalifyAppWidgetProviderBase.clearNotifications(H.Context(), "");
	}

	@JavascriptInterface
	public void cancelNotification(String tag) {
		FCMService.cancelNotification(H.Context(), tag);
	}

	@JavascriptInterface
	public void removeLocalNotification(int id) {
		H.removeLocalNotification(id);
	}

	@JavascriptInterface
	public void setWidget(double mood)
	{
		GoalifyAppWidgetProviderBase.initUpdateWithGetData(H.Context(), true);
	}
	
	@JavascriptInterface
	public void getImage(final boolean usecamera, final int size, final float quality, final String crop, final boolean withLocation, final String success, final String cancel){
		C.ECropOperation cropOperation = C.ECropOperation.none;
		try {
			// valueOf throws for a null or unknown name, such as "foo", and the crop then stays
			// none.
			cropOperation = C.ECropOperation.valueOf(crop);
		} catch (Exception e) {
		}
		// The final copy is needed because the lambda captures it.
		final C.ECropOperation cropping = cropOperation;
		onUiThread(() -> MediaBridge.pickImage(usecamera, size, quality, cropping, C.ECameraOperation.getimage, withLocation, success, cancel));
	}

	@JavascriptInterface
	public void scanBarcode(final String success, final String cancel, final String error) {
		onUiThread(() -> MediaBridge.scanBarcode(success, cancel, error));
	}

	@JavascriptInterface
	public void takeScreenShot(String rect, final String success, final String error) {
		// The rect is a JSON array of numbers. Malformed text gives an empty array. A bad element
		// keeps earlier values and leaves zeros after, so "[10,20,\"x\",40]" gives [10,20,0,0].
		double[] r = new double[0];
		try {
			JSONArray a = new JSONArray(rect);
			r = new double[a.length()];
			for (int i = 0; i < r.length; i++) r[i] = a.getDouble(i);
		} catch (Exception e) {
		}
		final double[] area = r;
		onUiThread(() -> MediaBridge.takeScreenShot(area, success, error));
	}

	@JavascriptInterface
	public void effectSound(String name) {
		MediaBridge.effectSound(name);
	}

	@JavascriptInterface
	public void downloadFile(String url, String filename, String contentType, String success, String error) {
		MediaBridge.downloadFileWithCallback(url, filename, contentType, success, error);
	}

	@JavascriptInterface
	public boolean canPreviewFile(String mimeType) {
		return H.canPreviewFile(mimeType);
	}
	
	@JavascriptInterface
	public void openBrowser(String url) {
		MainActivity activity = MainActivity.getActivity();
		if (activity == null) return;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}
	
	@JavascriptInterface
	public void openPlaystore()
	{
		MainActivity activity = MainActivity.getActivity();
		if (activity == null) return;
		final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
		try {
		    // The market: scheme is tried first. If no app handles it, ActivityNotFoundException
		    // falls back to the web store page.
		    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}		
	}
	
	@JavascriptInterface
	public String getSystemLanguage() {
		
		return Locale.getDefault().getLanguage(); 
	}
	
	@JavascriptInterface
	public String getSystemTimezone() {

		return TimeZone.getDefault().getID();
	}

	@JavascriptInterface
	public void vibratePhone() {
		Vibrator v = (Vibrator) context()
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 200 milliseconds.
		v.vibrate(200);
	}

	@JavascriptInterface
	public void removeSplash() {
		MainActivity activity = MainActivity.getActivity();
		if (activity != null) activity.removeSplashScreen();
	}
	
	@JavascriptInterface
	public void openEmailClient(final String to, final String subject, final String body, final String textAttachment, final String success, final String error) 
	{
		final MainActivity activity = MainActivity.getActivity();
		// Without an activity, or when H.canSendMail is false, only the error function is called.
		if (activity != null && H.canSendMail())
		{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					if (H.allStringsFilled(textAttachment))
					{
						// If saving the attachment returns null, the mail is sent without it.
						Uri output = MediaBridge.saveTextToInternal(textAttachment, "report", ".nfo");
						if (output != null)
						{
							emailIntent.putExtra(Intent.EXTRA_STREAM, output);
							// The read grant lets the chosen mail app open the saved file's URI.
							emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
					onUiThread(() -> activity.startIntentForResult(Intent.createChooser(emailIntent,activity.getString(R.string.send_email_via)), C.EMAIL_REQUEST));
					// Success is reported as soon as the chooser is posted, before the user picks
					// an app or sends anything.
					JSBridge.executeFunction(success);
		}
		else
		{
			JSBridge.executeFunction(error);
		}
	}
	
	@JavascriptInterface
	public void hideApplication() {
		MainActivity activity = MainActivity.getActivity();
		if (activity != null)
		{
			activity.moveTaskToBack(true);
		}
	}

	@JavascriptInterface
	public void registerDevice() {
		onUiThread(() -> FCMService.registerDevice(MainActivity.getActivity()));
	}
	
	@JavascriptInterface
	public void unregisterDevice() {
		H.unregisterDevice();
	}
	
	@JavascriptInterface
	public String storageGetItem(String key) {
		// Without a StorageBridge instance, reads return "" and writes, removals and clears return
		// false.
		return StorageBridge.getInstance() != null ? StorageBridge.getInstance().getStorageValue(key) : "";
	}
	
	@JavascriptInterface
	public boolean storageSetItemWithValue(String key, String value) {
		return StorageBridge.getInstance() != null ? StorageBridge.getInstance().setStorageValue(key, value) : false;
	}
	
	@JavascriptInterface
	public boolean storageRemoveItem(String key) {
		return StorageBridge.getInstance() != null ? StorageBridge.getInstance().removeStorageValue(key) : false;
	}
	
	@JavascriptInterface
	public boolean storageClear() {
		return StorageBridge.getInstance() != null ? StorageBridge.getInstance().clearStorage() : false;
	}
	
	@JavascriptInterface
	public String storageGetKeys() {
		 // "[]" is returned when no storage instance exists, so the caller always gets a JSON
		 // array.
		 String out = "[]";
		 if (StorageBridge.getInstance() != null) {
			 JSONArray arr = new JSONArray(StorageBridge.getInstance().getAllKeys());
			 out = arr.toString();
		 }
		 return out;
	}
	
	@JavascriptInterface
	public String pasteboardGetString() {
    	String out = "";
    	try {
        	ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        	if (clipboard.hasPrimaryClip())
        	{
        		// Only the first clip item is read and coerced to text. Any failure, such as a
        		// missing service, returns "".
        		out = (clipboard.getPrimaryClip().getItemAt(0).coerceToText(context())).toString();
        	}
    	}catch (Exception e)
    	{
    		//couldn't paste, clipboard not available
    	}

    	return out;
    }
	
	@JavascriptInterface
	public void pasteboardSetString(String s) {
    	try {
        	ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
	        ClipData clip = ClipData.newPlainText("goalify", s);
	        clipboard.setPrimaryClip(clip);
    	}
    	catch (Exception e)
    	{
    		
    	}
	}
	
	/**
	 * share content
	 * @param text a String
	 * @param title a String
	 * @param url a String
	 * @param image a String with image data
	 * @param html a String
	 */
	@JavascriptInterface
	public void shareTextWithTitleAndUrlWithImageOrHtml(String text, String title, String url, String image, String html) {
		MainActivity activity = MainActivity.getActivity();
		if (activity == null) return;
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		if (!TextUtils.isEmpty(title))
		{
			sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
		}	
		
		
		// Text and url are joined with a space and trimmed: text "Hi" with url null gives "Hi",
		// and both null give "", which adds no EXTRA_TEXT.
		String sharetext = ((text == null ? "" : text) +" "+ (url == null ? "" : url)).trim();
		if (!TextUtils.isEmpty(sharetext))
		{
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharetext);
		}
		
		if (!TextUtils.isEmpty(html))
		{
			sharingIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, html);
		}
		
		if (!TextUtils.isEmpty(image))
		{
			sharingIntent.setType("image/*");
			Uri output = MediaBridge.saveImageToInternal(image);
			if (output != null)
			{
				sharingIntent.putExtra(Intent.EXTRA_STREAM, output);
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		
		activity.startActivity(Intent.createChooser(sharingIntent,activity.getString(R.string.share_via)));
	}
	
	/** The app's subscriptions, or null without an activity. */
	private static SubscriptionPurchases purchases() {
		MainActivity activity = MainActivity.getActivity();
		return activity == null ? null : activity.purchases;
	}
	
	@JavascriptInterface
	public void iapBuy(final String productId, final String success, final String error) 
	{
		// Without an activity nothing is called, so neither success nor error fires; the same
		// holds for the other iap methods.
		SubscriptionPurchases purchases = purchases();
		if (purchases != null)
		{
			onUiThread(() -> purchases.buyProduct(productId, success, error));
		}
	}
	
	@JavascriptInterface
	public void iapGetPricing(final String ids, final String success, final String error)
	{
		SubscriptionPurchases purchases = purchases();
		if (purchases != null)
		{
			// ids is a JSON array of product ids. Malformed text gives an empty array, and a
			// failing element leaves it and later entries null.
			String[] productIds = new String[0];
			try {
				JSONArray a = new JSONArray(ids);
				productIds = new String[a.length()];
				for (int i = 0; i < productIds.length; i++) productIds[i] = a.getString(i);
			} catch (Exception e) {
			}
			purchases.getProductDetails(productIds, success, error);
		}
	}
	
	@JavascriptInterface
	public boolean iapIsAccessible(){
		SubscriptionPurchases purchases = purchases();
		// False when there is no activity or purchases are reported unavailable.
		return purchases != null && purchases.isAvailable();
	}
	
	@JavascriptInterface
	public void iapRestore(final String success, final String error){
		SubscriptionPurchases purchases = purchases();
		if (purchases != null)
		{
			purchases.getActiveSubscriptions(success, error);
		}
	}

	@JavascriptInterface
	public void iapConfirmSubscription(final String purchaseToken, final String success, final String error) {
		SubscriptionPurchases purchases = purchases();
		if (purchases != null)
		{
			purchases.confirmSubscription(purchaseToken, success, error);
		}
	}

	@JavascriptInterface
	public void iapSwitchPlan(final String newPlan, final String oldPlan, final String success, final String error) {
		SubscriptionPurchases purchases = purchases();
		if (purchases != null)
		{
			onUiThread(() -> purchases.switchPlan(newPlan, oldPlan, success, error));
		}
	}
	
	
	@JavascriptInterface
	public void Logout() {
		H.unregisterDevice();
		
			android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
			// A null callback removes the cookies without notifying on completion.
			cookieManager.removeAllCookies(null);
	}

	@JavascriptInterface
	public void ensureInputVisible(int top) {
		MainActivity activity = MainActivity.getActivity();
		if (activity != null)
		{
			// The activity is captured before posting, so the scroll targets the same instance
			// even if getActivity changes meanwhile.
			onUiThread(() -> activity.scrollToVisible(top));
		}
	}

	@JavascriptInterface
	public void setLoadingIndicatorTo(boolean status) {
		// The same notification type both shows and removes the indicator, so true and false calls
		// pair up.
		if (status) {
			H.showLocalNotification(C.LOCAL_NOTIFICATION_TYPE_SYNC, "", "");
		} else {
			H.removeLocalNotification(C.LOCAL_NOTIFICATION_TYPE_SYNC);
		}
	}

	@JavascriptInterface
	public void gotoBackground() {
		MainActivity activity = MainActivity.getActivity();
		if (activity != null) {
			activity.moveTaskToBack(true);
		}
	}

	@JavascriptInterface
	public void setStatusbarColor(String color) {
		MainActivity activity = MainActivity.getActivity();
		if (activity != null) {
			try {
				// parseColor throws for an unknown string, such as "reddish", and the status bar
				// then keeps its colour; "#FF0000" works.
				activity.setStatusbarColor(Color.parseColor(color));
			} catch (Exception e) {
			}
		}
	}

	@JavascriptInterface
	public void setStatusBarTextColor(boolean dark) {
		MainActivity activity = MainActivity.getActivity();
		if (activity != null) activity.setStatusBarTextColor(dark);
	}

	@JavascriptInterface
	public String getReferrer() {
		MainActivity activity = MainActivity.getActivity();
		// referrerQuery is turned into a JSON object. Without an activity the result is "{}".
		return activity == null ? "{}" : new JSONObject(activity.referrerQuery).toString();
	}
	
	@JavascriptInterface
	public String getCarrierInfo(){
		JSONObject o = new JSONObject();
		try {
		    TelephonyManager tel = (TelephonyManager)H.Context().getSystemService(Context.TELEPHONY_SERVICE);
		    String networkOperator = tel.getNetworkOperator();
		    // The operator string is the three-digit MCC followed by the MNC, so "310260" gives
		    // MCC "310" and MNC "260". A string of three characters or fewer gives "-1" for both.
		    // An exception returns "{}".
		    if (!TextUtils.isEmpty(networkOperator) && (networkOperator.length() > 3)) {
		            o.put("carrierMNC", networkOperator.substring(3));
		            o.put("carrierMCC", networkOperator.substring(0, 3));
		    }
		    else
		    {
		            o.put("carrierMNC", "-1");
		            o.put("carrierMCC", "-1");
		    }
		}catch (Exception e)
		{
			
		}

	    return o.toString();
	}
	
	@JavascriptInterface
	public String getServer() {
		// The server URL is exposed only in debuggable builds; other builds get "".
		return GoalifyApplication.isDebuggable() ? H.GetGoalifyBaseURL("") : "";
	}

	@JavascriptInterface
	public void openModalBrowser(final String url, final boolean offlineUrl, final boolean allowFileChooser) {
		// Resolving redirects does network, so this stays off the UI thread
		new Thread(() -> ModalBrowser.openModalBrowserView(url, offlineUrl, allowFileChooser)).start();
	}

	@JavascriptInterface
	public void closeModalBrowser() {
		onUiThread(ModalBrowser::closeModalBrowserView);
	}

	@JavascriptInterface
	public void showGiphy(final String success, final String cancel, final String error) {
		onUiThread(() -> GiphyBridge.start(success, cancel, error));
	}

	@JavascriptInterface
	public void enqueueUpload(String jsonMetaData, String onUploadEnqueued, String onUploadFailed) {
		UploadBridge.enqueueUpload(jsonMetaData, onUploadEnqueued, onUploadFailed);
	}

	@JavascriptInterface
	public void dropUpload(String uploadId, String signalUpdate, String onDropFailed) {
		UploadBridge.dropUpload(uploadId, signalUpdate, onDropFailed);
	}

	@JavascriptInterface
	public void pauseUpload(String uploadId, String signalUpdate, String onPauseFailed) {
		UploadBridge.pauseUpload(uploadId, signalUpdate, onPauseFailed);
	}

	@JavascriptInterface
	public void resumeUpload(String uploadId, String signalUpdate, String onResumeFailed) {
		UploadBridge.resumeUpload(uploadId, signalUpdate, onResumeFailed);
	}

	@JavascriptInterface
	public void listUploads(String onUploadsListed, String onListingFailed) {
		UploadBridge.listUploads(onUploadsListed, onListingFailed);
	}

	@JavascriptInterface
	public void resetUploads() {
		UploadBridge.resetUploads();
	}

	@JavascriptInterface
	public void LoginWithOAuth(final int provider, final String success, final String cancel, final String error) {
		// Login flows start on the UI thread because they may show dialogs or activities; the
		// outcome returns through the named JS functions.
		onUiThread(() -> SocialBridge.startLoginFlow(provider, success, cancel, error));
	}

	@JavascriptInterface
	public void LoginWithCustomOAuth(final String data, final String success, final String cancel, final String error) {
		onUiThread(() -> SocialBridge.startCustomLoginFlow(data, success, cancel, error));
	}

	@JavascriptInterface
	public boolean isAuthenticationPending() {
		return SocialBridge.isAuthenicationPending();
	}

	@JavascriptInterface
	public void LogoutWithOAuth(final int provider) {
		SocialBridge.logout(provider);
	}
	
	@JavascriptInterface
	public void log(String output) {
		// Page console output goes to logcat under this tag at info level.
		Log.i("GoalifyWebApp console", output);
	}
}
