/*
 * Stand-in for Apache Cordova 2.x's CallbackContext (not served): answers one call of the page by
 * evaluating cordova.callbackSuccess or cordova.callbackError in it, on the UI thread.
 */
package org.apache.cordova.api;

import android.os.Handler;
import android.os.Looper;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the page by loading a javascript: URL on the main looper; unlike Cordova's, it keeps no
 * finished flag, so every call reaches the page.
 */
public class CallbackContext {
    private final String m_callbackId;
    private final CordovaWebView m_webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        m_callbackId = callbackId;
        m_webView = webView;
    }

    public String getCallbackId() {
        return m_callbackId;
    }

    public void success() {
        send("callbackSuccess", "null");
    }

    public void success(String message) {
        send("callbackSuccess", JSONObject.quote(message));
    }

    public void success(JSONObject message) {
        send("callbackSuccess", message.toString());
    }

    public void success(JSONArray message) {
        send("callbackSuccess", message.toString());
    }

    public void error(String message) {
        send("callbackError", JSONObject.quote(message));
    }

    private void send(String function, String message) {
        final String script = "javascript:cordova." + function + "(" + JSONObject.quote(m_callbackId) + ", " + message + ");";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                m_webView.loadUrl(script);
            }
        });
    }
}
