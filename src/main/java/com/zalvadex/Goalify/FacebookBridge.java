/*
 * Wraps Facebook login, permission requests, Graph reads and Open Graph story sharing behind
 * static methods that share one CallbackManager and one LoginManager. Init creates both, and
 * CheckActivityResult passes the login activity's result to the callback manager, which is what
 * makes any registered FacebookCallback fire. ExecuteWithPermission gates the other operations:
 * GraphRead and CreateStory put their real work into a GCallback, and that work runs only once the
 * needed permission is held. Login results go to SocialBridge; Graph and share results go to
 * JavaScript functions, named by strings, through JSBridge.
 */
package com.zalvadex.Goalify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBridge {
	
	/**
	 * Shared by every login and permission request; its callbacks fire only after
	 * CheckActivityResult hands it the login activity's result.
	 */
	private static CallbackManager cbManager = null;
	/**
	 * Only Init assigns this, and the other methods use it without a null check, so Init must run
	 * before any of them.
	 */
	private static LoginManager lManager = null;
	
	public static void Init()
	{
		// Each null check lets repeated Init calls keep the existing instances, so callbacks
		// registered earlier stay attached.
		if (cbManager == null)
		{
			cbManager = CallbackManager.Factory.create();
		}
		
		if (lManager == null)
		{
			lManager = LoginManager.getInstance(); 
			// WEB_ONLY restricts login to the web-based dialog.
			lManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
		}
	}
	
	public static boolean CheckActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false before Init; otherwise returns whether the callback manager handled this
		// request code.
		return cbManager == null ? false : cbManager.onActivityResult(requestCode, resultCode, data);
	}
	
	//register cb and login
	public static void LoginWithFacebook()
	{
		
        // Any current session is logged out first, so the result comes from a fresh login and not
        // from a leftover token.
        if (AccessToken.getCurrentAccessToken() != null)
        {
			lManager.logOut();
		}
        
        // On success, a second asynchronous Graph "me" request fetches the email before
        // SocialBridge is told anything. Cancel and error report at once, with null data.
        lManager.registerCallback(cbManager, new FacebookCallback<LoginResult>() {


            @Override
            public void onSuccess(LoginResult loginResult) {
    			// Captured as finals because the Graph callback that uses them runs later, on
    			// completion of the request below.
    			final String token = loginResult.getAccessToken().getToken();
    			final String userid = loginResult.getAccessToken().getUserId();
    			
    	        GraphRequest r = GraphRequest.newMeRequest(
    	                loginResult.getAccessToken(),
    	                new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object,
									GraphResponse response) {

								JSONObject result = new JSONObject();
								
								try {
									result.put("userId", userid);
									result.put("accessToken", token);
									result.put("email", (object.has("email") ? object.getString("email") : (userid + "@fb.app.example")));
									SocialBridge.CallOAuthResult(SocialBridge.EResult.SUCCESS, result);
								} catch (Exception e) {
									SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
								}
							}
    	                });
    	        
    	        Bundle p = new Bundle();
    	        // Only id and email are asked for. The email is present only when the email
    	        // permission requested below was granted.
    	        p.putString("fields", "id,email");
    	        r.setParameters(p);
    	        r.executeAsync();
            }

            @Override
            public void onCancel() {
            	 SocialBridge.CallOAuthResult(SocialBridge.EResult.CANCEL, null);
            }

            @Override
            public void onError(FacebookException error) {
            	SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
            }
            
            
        });
        MainActivity.MainActivity_.shouldStopWebView_ = false;
        // The outcome reaches the callback registered above once CheckActivityResult forwards the
        // activity result.
        lManager.logInWithReadPermissions(H.Activity(), Arrays.asList("email", "public_profile"));
	}
	
	public static void Logout()
	{
		lManager.logOut();
	}

	public static boolean GrantedPermission(String permission){
		final AccessToken tk = AccessToken.getCurrentAccessToken();
		// With no current token there are no permissions, so every check returns false.
		return tk != null ? tk.getPermissions().contains(permission) : false;
	}
	
	public static void ExecuteWithPermission(final String permission, boolean isPublish, final GCallback cb){
		// If the permission is already granted, cb.success runs synchronously on the caller's
		// thread and no dialog opens.
		if (GrantedPermission(permission))
		{
			cb.success();
			return;
		}
		
		if (cbManager == null)
		{
			// Created here as well, so a permission request still has a callback manager if Init
			// never ran; lManager must still exist.
			cbManager = CallbackManager.Factory.create();
		}
		
		lManager.registerCallback(cbManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A login that completes but lists the requested permission among those just
                // denied, for example a declined publish_actions, counts as an error.
                if (loginResult.getRecentlyDeniedPermissions().contains(permission))
    			{
                	cb.error();
    			}
                else {
                	cb.success();
                }
            }

            @Override
            public void onCancel() {
            	cb.error();
            }

            @Override
            public void onError(FacebookException error) {
            	cb.error();
            }
        });
		
		MainActivity.MainActivity_.shouldStopWebView_ = false;
		// LoginManager takes read and publish permissions through separate calls, so the flag
		// chooses which one to use.
		if (isPublish){
		    lManager.logInWithPublishPermissions(H.Activity(), Arrays.asList(permission));
		}
		else {
			lManager.logInWithReadPermissions(H.Activity(), Arrays.asList(permission));
		}
	}

	public static void GraphRead(final String path, final Bundle parameters, final String success, final String cancel, final String error){
		
		// Wrapping the request in a GCallback defers it until public_profile is held. Cancel and
		// refusal both call the error function.
		GCallback cb = new GCallback(){
			@Override
			public void success(Object... results) {
				// The token is read only when the permission step succeeds, so it reflects any
				// login that step just performed.
				AccessToken token = AccessToken.getCurrentAccessToken();
				GraphRequest req = GraphRequest.newGraphPathRequest(token, path, new GraphRequest.Callback() {
	
					@Override
					public void onCompleted(GraphResponse response) {
						// On success the JS function receives the response JSON; any Graph error
						// calls the error function with no details.
						if (response.getError() == null)
						{
							JSONObject o = response.getJSONObject();
							JSBridge.executeFunction(success, o);
						}
						else{
							JSBridge.executeFunction(error);
						}
					}
					
				});
				
				req.setParameters(parameters);
				req.executeAsync();
			}

			@Override
			public void cancel(Object... results) {
				JSBridge.executeFunction(error);
			}

			@Override
			public void error(Object... result) {
				JSBridge.executeFunction(error);
			}
		};
		
		ExecuteWithPermission("public_profile", false, cb);
	}
	
	public static void CreateStory(final String actionType, final String objectKey, final JSONObject actionProperties, final JSONObject objectProperties, final String previewName, final boolean explicit, final String success, final String cancel, final String error) {
		
		// The story is built and shared only after publish_actions is held.
		GCallback cb = new GCallback(){
			@Override
			public void success(Object... results) {
				try {
		            AccessToken.getCurrentAccessToken();

			            ShareOpenGraphObject.Builder objectBuilder = new ShareOpenGraphObject.Builder();
			            
			            
			            // Each objectProperties key is copied as a string; a key whose getString
			            // throws is skipped, and the rest are still copied.
			            Iterator<?> keys = objectProperties.keys();
			            while( keys.hasNext() ){
			            	try 
		                    {
		                        String key = (String)keys.next();
			            		String value = objectProperties.getString(key);
			
			            		objectBuilder.putString(key, value);
		                    }catch (JSONException e)
		                    {
		                    	//ignore
		                    }
			            }

			            // create an action
			            ShareOpenGraphAction.Builder actionBuilder = new ShareOpenGraphAction.Builder()
			                    .setActionType(actionType)
			                    .putObject(objectKey, objectBuilder.build());
			            // Action properties are copied in the same way, after the object has been
			            // attached under objectKey.
			            keys = actionProperties.keys();
			            while( keys.hasNext() ){
			            	try 
		                    {
		                        String key = (String)keys.next();
			            		String value = actionProperties.getString(key);
			
			            		actionBuilder.putString(key, value);
		                    }catch (JSONException e)
		                    {
		                    	//ignore
		                    }
			            }

			            if (explicit)
			            {
			            	actionBuilder.putString("fb:explicitly_shared", "true");
			            }
			            
			            // The buffered image is attached and then cleared, so the next story does
			            // not reuse it.
			            final Bitmap bmp = SocialBridge.GetBufferedActionImage();
			            if (bmp != null)
			            {
			           	    SharePhoto photo = new SharePhoto.Builder()
			           	    	.setBitmap(bmp)
			                    .setUserGenerated(true)
			                    .build();
			           	    
			               actionBuilder.putPhoto("image", photo);
			               SocialBridge.ClearActionImageFromBuffer();
			            }

			            // create the content
			            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
			                    .setPreviewPropertyName(previewName)
			                    .setAction(actionBuilder.build())
			                    .build();

			            // share the content
			            ShareApi.share(content, new FacebookCallback<Sharer.Result>() {

							@Override
							public void onSuccess(Sharer.Result result) {
								try {
									JSONObject o = new JSONObject();
									// The success function receives an object of the form
									// {"postId": ...}.
									o.put("postId",result.getPostId());
									JSBridge.executeFunction(success, o);
								}catch(Exception e)
								{
									
								}
							}

							@Override
							public void onCancel() {
								JSBridge.executeFunction(cancel);
							}

							@Override
							public void onError(FacebookException e) {
								JSBridge.executeFunction(error);
							}
			            	
			            });
			            
		        	
		        } catch (Exception e) {
		            // Any exception while building the content, such as null property objects,
		            // calls the error function.
		            JSBridge.executeFunction(error);
		        }
			}

			@Override
			public void error(Object... results) {
				JSBridge.executeFunction(error);
			}

			@Override
			public void cancel(Object... results) {
				// A cancelled permission request reaches the error function, not the cancel one.
				JSBridge.executeFunction(error);
			}
		};
		
		ExecuteWithPermission("publish_actions", true, cb);
	}

}
