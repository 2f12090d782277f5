package com.zalvadex.Goalify;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.google.android.gcm.GCMRegistrar;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class AndroidBridge {

	private MainActivity activity;
	
	public AndroidBridge(MainActivity _activity) {
		activity = _activity;
	}
	
	@JavascriptInterface
	public void setCredentials(String newusername, String newpassword){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		if (newpassword != null && settings.getString("password", "").compareTo(newpassword) != 0) {
			settings.edit().putString("password", newpassword).apply();
		}
		if (newusername != null && settings.getString("newusername", "").compareTo(newusername) != 0) {
			settings.edit().putString("username", newusername).apply();
		}
	}
	
	@JavascriptInterface
	public String getCredentials() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		String u = settings.getString("username", "");
		String p = settings.getString("password", "");
		String i = settings.getString("userid", "");
		
		return String.format("{\"username\": \"%1$s\", "+
								" \"password\": \"%2$s\", " +
								" \"userid\": \"%3$s\"}",u,p,i);
	}
	
	@JavascriptInterface
	public void setSetting(String name, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		settings.edit().putString(name, value).apply();
	}
	
	@JavascriptInterface
	public String getSetting(String name){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		try {
			if (settings.contains(name))
				return settings.getString(name, "");
			}
		catch (Exception e) {
			
		}

		return "";
	}
	
	@JavascriptInterface
	public String getAuthenticationHeaders(String url){
		Pair<String,String> h = H.getAuthHeaders(url);
		return String.format("{\"x-goalify-auth\": \"%1$s\", "+
				" \"x-goalify-auth-digest\": \"%2$s\", " +
				" \"x-goalify-timezone\": \"%3$s\"}",
				h.first, h.second,
				getSystemTimezone());
	}
	
	@JavascriptInterface
	public void clearNotifications() {
		GoalifyAppWidgetProviderBase.clearNotifications(H.Context(), "");
	}
	
	@JavascriptInterface
	public void setBadgeCount(final int bc) {
	}

	@JavascriptInterface
	public void setWidget(double mood)
	{
		GoalifyAppWidgetProviderBase.initUpdateWithGetData(H.Context(), true);
	}
	
	@JavascriptInterface
	public void getImage(final boolean usecamera, final String success, final String cancel){
		PackageManager pm = activity.getPackageManager();
		// only use the camera if the device actually has one
		MediaBridge.PickImage(usecamera && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA), "avatar", success, cancel);
	}
	
	@JavascriptInterface
	public void openBrowser(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}
	
	@JavascriptInterface
	public void openPlaystore()
	{
		final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
		try {
		    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}		
	}
	
	
	@JavascriptInterface
	public String getStartupView() {
		return "";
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
		Vibrator v = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(200);
	}

	@JavascriptInterface
	public void removeSplash() {
		activity.removeSplashScreen();
	}
	
	@JavascriptInterface
	public void openEmailClient(final String to, final String subject, final String body, final String textAttachment, final String success, final String error) 
	{
		if (H.canSendMail())
		{
			GCallback cb = new GCallback()
			{
				@Override
				public void error(Object... result) {
					JSBridge.executeFunction(error);
				}

				@Override
				public void success(Object... result) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					if (H.allStringsFilled(textAttachment))
					{
						Uri output = MediaBridge.saveTextToCard(textAttachment, "report", ".nfo");
						if (output != null)
						{
							emailIntent.putExtra(Intent.EXTRA_STREAM, output);
						}
					}
					activity.startActivityForResult(Intent.createChooser(emailIntent,activity.getString(R.string.send_email_via)), 75418);
					JSBridge.executeFunction(success);
				}
				
				@Override
				public void cancel(Object... result) {
					JSBridge.executeFunction(error);
				}
			};
			
			
			if (PermissionManager.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, cb))
			{
				cb.success();
			}
		}
		else
		{
			JSBridge.executeFunction(error);
		}
	}
	
	@JavascriptInterface
	public void hideApplication() {
		if (activity != null)
		{
			activity.moveTaskToBack(true);
		}
	}

	@JavascriptInterface
	public void registerDevice() {
		boolean canPush = false;
		Context context = H.Context();
		
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
			canPush = notificationManagerCompat.areNotificationsEnabled();
		} catch (Exception e) {
			canPush = false;
		}
		
		if (!canPush) {
			GCMRegistrar.unregister(context);
		} else {
            String deviceId = GCMRegistrar.getRegistrationId(context);
            if (deviceId == null || deviceId.equals("")) {
            	GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } else {
            	H.registerDeviceWithServer(deviceId, H.getDeviceName());
            }
		}
	}
	
	@JavascriptInterface
	public void unregisterDevice() {
		try {
			Context context = H.Context();
			GCMRegistrar.unregister(context);
		} catch (Exception e) {
			
		}
	}
	
	@JavascriptInterface
	public String storageGetItem(String key) {
		return StorageBridge.GetInstance() != null ? StorageBridge.GetInstance().getStorageValue(key) : "";
	}
	
	@JavascriptInterface
	public boolean storageSetItemWithValue(String key, String value) {
		return StorageBridge.GetInstance() != null ? StorageBridge.GetInstance().setStorageValue(key, value) : false;
	}
	
	@JavascriptInterface
	public boolean storageRemoveItem(String key) {
		return StorageBridge.GetInstance() != null ? StorageBridge.GetInstance().removeStorageValue(key) : false;
	}
	
	@JavascriptInterface
	public boolean storageClear() {
		return StorageBridge.GetInstance() != null ? StorageBridge.GetInstance().clearStorage() : false;
	}
	
	@JavascriptInterface
	public String storageGetKeys() {
		 String out = "[]";
		 if (StorageBridge.GetInstance() != null) {
			 JSONArray arr = new JSONArray(StorageBridge.GetInstance().getAllKeys());
			 out = arr.toString();
		 }
		 return out;
	}
	
	@JavascriptInterface
	public String pasteboardGetString() {
    	String out = "";
    	try {
        	ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        	if (clipboard.hasPrimaryClip())
        	{
        		out = (clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity)).toString();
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
        	ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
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
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		if (!TextUtils.isEmpty(title))
		{
			sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
		}	
		
		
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
			Uri output = MediaBridge.saveImageToCard(image);
			if (output != null)
			{
				sharingIntent.putExtra(Intent.EXTRA_STREAM, output);
			}
		}
		
		activity.startActivity(Intent.createChooser(sharingIntent,activity.getString(R.string.share_via)));
	}
	
	@JavascriptInterface
	public void iapBuy(final String productId, final String success, final String error) 
	{
		if (activity != null)
		{
			activity.purchases.BuyProduct(productId, success, error);
		}
	}
	
	@JavascriptInterface
	public void iapConsume(final String [] productIds, final String [] purchasetokens)
	{
		if (activity != null)
		{
			for (int i = 0; i < productIds.length; i++)
			{
				activity.purchases.consumeProduct(productIds[i], i < purchasetokens.length ? purchasetokens[i] : "");
			}
		}
	}
	
	@JavascriptInterface
	public void iapGetPricing(final String [] ids, final String success, final String error)
	{
		if (activity != null)
		{
			activity.purchases.getProductDetails(ids, success, error);
		}
	}
	
	@JavascriptInterface
	public boolean iapIsAccessible(){
		if (activity != null && activity.purchases != null && activity.billingService != null)
		{
			return true;
		}
		return false;
	}
	
	@JavascriptInterface
	public void iapRestore(final String success, final String error){
		if (activity != null)
		{
			activity.purchases.restoreProducts(success, error);
		}
	}
	
	
	@JavascriptInterface
	public void Logout() {
		try {
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			String regId = GCMRegistrar.getRegistrationId(activity);
			// Check if already registered
			if (!regId.equals(""))
				GCMRegistrar.unregister(activity);
		} catch (Exception e) {

		}
		
		if (Build.VERSION.SDK_INT >= 21) {
			android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
			cookieManager.removeAllCookies(null);
		} else {
		    CookieSyncManager.createInstance(activity); 
		    CookieManager cookieManager = CookieManager.getInstance();
		    cookieManager.removeAllCookie();
		}
	}

	@JavascriptInterface
	public void valueError(int key) {
		if (activity != null)
		{
			JSBridge.valueCallbacks_.delete(key);
		}
	}
	
	@JavascriptInterface
	public void valueCallback(int key, String value) {
		if (activity != null)
		{
			if (value == null) {
				JSBridge.valueCallbacks_.delete(key);
			}
			else {
				int index = JSBridge.valueCallbacks_.indexOfKey(key);
				JSBridge.valueCallbacks_.setValueAt(index,value);
			}
		}
	}

	@JavascriptInterface
	public void ensureInputVisible(int top) {
		if (activity != null)
		{
			activity.scrollToVisible(top);
		}
	}

	@JavascriptInterface
	public void setLoadingIndicatorTo(boolean status) {
		H.setLoadingIndicatorTo(status);
	}

	@JavascriptInterface
	public void gotoBackground() {
		if (activity != null) {
			activity.moveTaskToBack(true);
		}
	}
	
	@JavascriptInterface
	public String getCarrierInfo(){
		JSONObject o = new JSONObject();
		try {
		    TelephonyManager tel = (TelephonyManager)H.Context().getSystemService(Context.TELEPHONY_SERVICE);
		    String networkOperator = tel.getNetworkOperator();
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
		return GoalifyApplication.isDebuggable() ? H.GetGoalifyBaseURL("") : "";
	}
	
	@JavascriptInterface
	public boolean setServer(String url) {
		if (GoalifyApplication.isDebuggable()) {
			try {
				Uri uri = Uri.parse(url);
				String host = uri.getHost();
				boolean sec = uri.getScheme().compareToIgnoreCase("https") == 0 ? true : false;
				int port = uri.getPort();
				port = port < 0 ? (sec ? 443 : 9395) : port;
				
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor settEdit = settings.edit();
				
				settEdit.putString("url", host);
				settEdit.putString("port", "" + port);
				settEdit.putBoolean("secureConnection", sec);
				settEdit.commit();
			}
			catch (Exception e)
			{ 
				return false;
			}
			return true;
		}
		return false;
	}

	@JavascriptInterface
	public void invokeSupportBackend() {
	}

	@JavascriptInterface
	public void LoginWithOAuth(final int provider, final String success, final String cancel, final String error) {
		SocialBridge.StartLoginFlow(provider, success, cancel, error);
	}

	@JavascriptInterface
	public void LogoutWithOAuth(final int provider) {
		SocialBridge.Logout(provider);
	}
	
	@JavascriptInterface
	public boolean FBGrantedPermission(String permission) {
		return FacebookBridge.GrantedPermission(permission);
	}
	
	@JavascriptInterface
	public void FBReadWithParameters(String path, String parameters, final String success, final String cancel, final String error) {
		
		 JSONObject jo = null;
		 try {
			 jo = new JSONObject(parameters);
		 }catch(Exception e)
		 {
			 return;
		 }
		 
        Bundle b = new Bundle();
        Iterator<?> keys = jo.keys();
        while( keys.hasNext() ){
            try {
				String key = (String)keys.next();
				String value = jo.getString(key);
				b.putString(key, value);
			} catch (JSONException e) {
				//ignore
			}
        }
		
        FacebookBridge.GraphRead(path, b, success, cancel, error);
	}
	
	@JavascriptInterface
	public void FBCreateStory(String actionType, String objectKey, String actionProperties, String objectProperties, final String previewPropertyName, boolean explicit, final String success, final String cancel, final String error) {
		 JSONObject ap = null, op = null;
		 try {
			 ap = new JSONObject(actionProperties);
			 op = new JSONObject(objectProperties);
		 }catch(Exception e)
		 {
			 return;
		 }
		 
		 FacebookBridge.CreateStory(actionType, objectKey, ap, op, previewPropertyName, explicit, success, cancel, error);
	}
	
	@JavascriptInterface
	public void FBLoadActionImageToBuffer(String success, String error) {
		SocialBridge.LoadActionImageToBuffer(success, error);
	}
	
	@JavascriptInterface
	public void FBClearActionImageFromBuffer() {
		SocialBridge.ClearActionImageFromBuffer();
	}
	
	@JavascriptInterface
	public void log(String output) {
		Log.i("GoalifyWebApp console", output);
	}
}
