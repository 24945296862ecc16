/*
 * Stand-in for Apache Cordova 2.x's CordovaPlugin (not served): the base of the page's plugins.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lacks Cordova's onPause, onDestroy, onNewIntent hooks.
 */
public abstract class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Returns false for an action the plugin does not know. */
    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onResume(boolean multitasking) {
    }
}
