/*
 * Performs authenticated HTTP GET requests on a background thread and reports the response body to
 * a GCallback. ExecuteRestGET prefixes the versioned /api path and hands off to ExecuteGET.
 * ExecuteGET resolves the full URL and the auth headers on the caller's thread, then makes the
 * network call on a new thread.
 */
package com.zalvadex.Goalify;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

public class RestBridge {

    public static void ExecuteRestGET(String url, final GCallback cb) {

        String fullurl  = "/api/" + C.REST_API_VERSION;
        // Ensures exactly one slash: both "goals" and "/goals" give "/api/" + C.REST_API_VERSION +
        // "/goals".
        if (url.startsWith("/") == false)
            fullurl += "/";
        fullurl += url;

        ExecuteGET(fullurl, cb, 0);
    }

    public static void ExecuteGET(String url, final GCallback cb, final int delay)
    {
        final String fullurl = H.GetGoalifyBaseURL(url);
        final Pair<String,String> headers = H.getAuthHeaders(url);

        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean success = false;
                String result = "";
                HttpURLConnection conn = null;

                try {

                    // The delay is in seconds, so 2 sleeps 2000 ms before connecting.
                    if (delay > 0) {
                        Thread.sleep(delay * 1000);
                    }

                    URL restURL = new URL(fullurl);
                    conn = (HttpURLConnection)restURL.openConnection();

                    conn.setRequestProperty("x-goalify-auth", headers.first);
                    conn.setRequestProperty("x-goalify-auth-digest", headers.second);
                    conn.setRequestProperty("x-goalify-timezone", TimeZone.getDefault().getID());
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    int responsecode = conn.getResponseCode();
                    // With no callback the request is still sent, but the body isn't read.
                    if (cb == null)
                        return;

                    StringBuilder sb = new StringBuilder();
                    try {
                        // For error statuses getInputStream throws, so the body is left empty and
                        // the error stream is not read.
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            sb.append(responseLine);
                            // Every line, including the last, is followed by a newline.
                            sb.append("\n");
                        }
                        br.close();
                    }
                    catch (Exception e)
                    {
                        //No way of turning the input stream into a string
                        sb.setLength(0);
                    }
                    result = sb.toString();
                    // Any status other than 200, including other 2xx codes, goes to errorT
                    // together with the body read.
                    success = (responsecode == 200);

                } catch (Exception e) {
                } finally {
                    if (conn != null) conn.disconnect();
                }

                // successT or errorT runs on this worker thread, not on the main thread.
                if (cb == null)
                    return;

                //Run the callback
                if (success)
                    cb.successT(result);
                else
                    cb.errorT(result);
            }
        }).start();
    }
}
