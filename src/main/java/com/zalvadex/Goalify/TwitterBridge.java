/*
 * Runs an OAuth login against the Twitter API through twitter4j in two steps. LoginWithTwitter
 * gets a request token and opens its authentication page in the browser; FinishLoginWithTwitter
 * exchanges that token and the verifier from the callback for an access token. Init must run first
 * to build the shared client, and both steps report their outcome only through
 * SocialBridge.CallOAuthResult.
 */
package com.zalvadex.Goalify;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterBridge {
    private static Twitter twitter = null;
    /**
     * Carries the request token from the first login step to the second; it is cleared after every
     * finish attempt, so each login starts again with LoginWithTwitter.
     */
    private static RequestToken tw_requestToken;
    private static AccessToken tw_accessToken;
    
    /**
     * Consumer key and secret come from the app's metadata; the client is built once, and later
     * calls keep the existing one.
     */
    public static void Init() {
        String consumerKey = H.getMetaData("twitter_consumer_key");
        String consumerSecret = H.getMetaData("twitter_consumer_secret");
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(consumerKey);
        builder.setOAuthConsumerSecret(consumerSecret);
        if (twitter == null) {
            Configuration configuration = builder.build();
            TwitterFactory factory = new TwitterFactory(configuration);
            twitter = factory.getInstance();
        }
    }
    
    public static void LoginWithTwitter() {
      String callbackUrl = "https://appsite.example/oauth/3/";
      try {
          tw_requestToken = twitter.getOAuthRequestToken(callbackUrl);
          SocialBridge.LaunchBrowser(tw_requestToken.getAuthenticationURL());
      } catch (TwitterException e) {
          SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
      }
    }
    
    public static void FinishLoginWithTwitter(String oauth_verifier) {
        try {
            tw_accessToken = twitter.getOAuthAccessToken(tw_requestToken, oauth_verifier);
            String token = tw_accessToken.getToken();
            String secret = tw_accessToken.getTokenSecret();
            // Concatenation turns the numeric user id into a string for the JSON result.
            String userid = tw_accessToken.getUserId() + "";
            if (H.allStringsFilled(token, secret) == true) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("userId", userid);
                    result.put("accessToken", token);
                    result.put("tokenSecret", secret);
                    // No email is available from the access token, so an empty string is sent.
                    result.put("email", "");
                    SocialBridge.CallOAuthResult(SocialBridge.EResult.SUCCESS, result);
                }
                catch (Exception e) {
                    SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
                }
            }
            else {
                SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
            }
        } catch (TwitterException e) {
            SocialBridge.CallOAuthResult(SocialBridge.EResult.ERROR, null);
        }
        finally {
            tw_accessToken = null;
            tw_requestToken = null;
        }
    }
    
    public static void Logout () {
    }
}
