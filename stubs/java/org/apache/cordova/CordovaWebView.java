/*
 * Stand-in for Apache Cordova 2.x's CordovaWebView (not served): the page's web view and its plugin manager.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

import org.apache.cordova.api.PluginManager;

public class CordovaWebView extends WebView {
    public PluginManager pluginManager;

    public CordovaWebView(Context context) {
        super(context);
    }
}
