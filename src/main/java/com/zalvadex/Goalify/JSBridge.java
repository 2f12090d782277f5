/*
 * Sends JavaScript into the app's WebView, and does nothing until Init has stored the view.
 * executeFunction turns a function name and arguments into a call statement. executeJavascript
 * posts a script to the view's thread. executeJavascriptWithCallback evaluates an expression and
 * returns its JSON string asynchronously through the shared valueCallbacks_ table, which a polling
 * thread reads and a 3-second timer expires.
 */
package com.zalvadex.Goalify;

import android.os.Handler;
import android.util.SparseArray;
import android.webkit.WebView;

import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import org.json.JSONObject;

public class JSBridge {

    private static WebView view_ = null;
    private static boolean isInit_ = false;

    public static void Init(WebView v)
    {
        view_ = v;
        isInit_ = true;
    }


    public static void executeFunction(String function, Object... parameters)
    {
        if (isInit_ && H.allStringsFilled(function))
        {

            StringBuilder script = new StringBuilder();
            script.append(function);
            script.append("(");

            String sep="";
            for (Object param : parameters)
            {
                script.append(sep); sep=",";

                // Escape strings so they stay inside the quoted JS literal
                if (param instanceof String)
                {
                    script.append("'");
                    // Backslashes are doubled first so the ones added for quotes and line breaks
                    // are not doubled again; e.g. it's is sent as 'it\'s'.
                    param=param.toString().replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                }

                // JSONObject arguments are embedded as object literals, and anything else, such as
                // numbers or booleans, appears in its string form.
                if (param instanceof JSONObject)
                    script.append(((JSONObject)param).toString());
                else
                    script.append(param);

                if (param instanceof  String)
                    script.append("'");
            }

            script.append(");");

            executeJavascript(script.toString());
        }
    }

    public static boolean executeJavascript(final String s)
    {
        if (isInit_)
        {
            final WebView view = view_;
            if (view != null)
            {
                // The script runs later on the WebView's own thread, so returning true means only
                // that it was queued.
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.loadUrl("javascript:" + s);
                    }
                });
                return true;
            }
        }

        return false;
    }



    /**
     * Pending evaluations by key, where a null value means no result has arrived yet.
     */
    public static SparseArray<String> valueCallbacks_ = new SparseArray<String>();


    public static void executeJavascriptWithCallback(final String statement, final GCallback callback, final C.ERunnerThread callbackThread)
    {
        if (isInit_)
        {
            int thekey = -1;
            // SparseArray is not thread-safe: every access holds its lock, which also guards
            // cancelStatus, so the callback fires once.
            synchronized (valueCallbacks_) {
                // Draws random keys in 0 to 9999 until one is free; the -1 start forces at least
                // one draw.
                while (thekey < 0 || valueCallbacks_.indexOfKey(thekey) >= 0)
                {
                    thekey = (int) (Math.random() * 10000);
                }
                valueCallbacks_.append(thekey, null);
            }

            final int key = thekey;

            // Execute js statement and store result
            String setr = "window.Android.valueCallback(" +key +", r2);";
            String err = "}catch(error){window.Android.valueError("+key+"); console.log(error.message);}";
            // The script stringifies the result and passes it with the key to
            // window.Android.valueCallback, or calls valueError if it throws. If the script cannot
            // be queued, the caller gets an error at once.
            if (!executeJavascript("javascript:try" + "{var result = " + statement + ";var r2= JSON.stringify(result);" +setr+err))
            {
                if (callback != null) callback.errorT(callbackThread);
                return;
            }

            // The Handler posts to the calling thread's Looper, so the caller needs one. After 3
            // seconds, an undelivered callback gets an error and cancelStatus 2, and the key is
            // dropped, which also ends the polling loop.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    synchronized (valueCallbacks_) {
                        if (callback != null && callback.cancelStatus == 0) {
                            callback.errorT(callbackThread);
                            callback.cancelStatus=2;
                        }
                        valueCallbacks_.delete(key);
                    }
                }
            }, 3000); // 3 seconds

            new Thread(new Runnable() {
                public void run() {
                    String result = null;
                    // Polls every 10 ms until a value appears or the key is removed; a removed key
                    // leaves result null.
                    for ( ; ; ) {
                        synchronized (valueCallbacks_) {
                            if (valueCallbacks_.indexOfKey(key) < 0) break;
                            result = valueCallbacks_.get(key);
                            if (result != null) valueCallbacks_.delete(key);
                        }
                        if (result == null) {
                            try {
                                Thread.sleep(10, 0);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            break;
                        }
                    }

                    synchronized (valueCallbacks_) {
                        // An undelivered callback (cancelStatus 0) gets the value, or an error if
                        // the key vanished without one, and is marked 1 so the timeout skips it.
                        if (callback != null && callback.cancelStatus == 0)
                        {
                            callback.cancelStatus=1;
                            if (result != null) callback.successT(callbackThread, result);
                            else callback.errorT(callbackThread);
                        }
                    }
                }
            }).start();
        }
    }
}
