/*
 * Performs an HTTP GET on a new background thread and reports the outcome to a GCallback from that
 * thread: successT with the body for status 200, otherwise errorT with the status and whatever
 * body was read. With auth, headers from H.getAuthHeaders plus the device time-zone id are sent,
 * and an empty header map fails the request before connecting. Relative paths are resolved through
 * H.GetGoalifyBaseURL.
 */
package com.zalvadex.Goalify.widget;

import com.zalvadex.Goalify.helpers.GCallback;
import com.zalvadex.Goalify.helpers.H;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

class RestBridge {

    static void executeGET(final String url, final GCallback callback, final boolean auth) {
        // Asynchronous HTTP GET request
        new Thread(() -> {
            String strResponse = "";
            // 500 stands for any failure before a status arrives: missing auth headers, a bad URL,
            // a timeout or a refused connection all end in errorT(500, "").
            int responseCode = 500;
            HttpURLConnection con = null;

            try {
                HashMap<String, String> headers = null;
                if (auth) {
                    headers = H.getAuthHeaders(url);
                }

                // 1. check if auth headers are present
                if (auth && headers.isEmpty()) {
                    // Thrown only to reach the catch, which reports the default 500 without
                    // opening a connection.
                    throw (new Exception());
                }

                // 2. ensure url is absolute
                URL _url = new URL(url.startsWith("http://") || url.startsWith("https://") ?
                        url :
                        H.GetGoalifyBaseURL(url));

                con = (HttpURLConnection) _url.openConnection();
                // Connecting and reading each give up after 15 seconds, and the resulting
                // exception is reported like any other failure.
                con.setConnectTimeout(15000);
                con.setReadTimeout(15000);

                if (auth) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        con.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // The default zone's id, e.g. "Europe/Berlin", is sent alongside the auth
                    // headers.
                    con.setRequestProperty("x-goalify-timezone", TimeZone.getDefault().getID());
                }

                con.setRequestMethod("GET");
                con.setDoInput(true);

                int code = con.getResponseCode();
                // An error status is reported as it is, such as 401 for refused credentials
                if (code != 200) responseCode = code;

                // Without a callback the body is never read.
                if (null != callback) {
                    StringBuilder response = new StringBuilder();
                    // HttpURLConnection throws here for error statuses, so their body is empty.
                    BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                    String strLine;

                    while ((strLine = input.readLine()) != null) {
                        response.append(strLine);
                        // Each line gets a trailing newline, so a non-empty body always ends with
                        // "\n" and CRLF line endings become LF.
                        response.append("\n");
                    }
                    input.close();

                    strResponse = response.toString();
                }

                // a 200 counts only once the body was read without error
                responseCode = code;
            } catch (Exception ignored) {
            } finally {
                if (con != null) con.disconnect();
            }

            if (null != callback) {
                if (responseCode == 200) {
                    callback.successT(strResponse);
                } else {
                    callback.errorT(responseCode, strResponse);
                }
            }
        }).start();
    }
}
