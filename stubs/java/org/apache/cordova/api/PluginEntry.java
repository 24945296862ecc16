/*
 * Stand-in for Apache Cordova 2.x's PluginEntry (not served): a service name, its plugin class and
 * whether it is made at start; the plugin itself once made.
 */
package org.apache.cordova.api;

import android.util.Log;

import org.apache.cordova.CordovaWebView;

public class PluginEntry {
    public String service;
    public String pluginClass;
    public boolean onload;
    public CordovaPlugin plugin = null;

    public PluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
    }

    /** Makes and initializes the plugin on first use; null when its class can't be made. */
    public CordovaPlugin createPlugin(CordovaWebView webView, CordovaInterface cordova) {
        if (plugin == null) {
            try {
                plugin = (CordovaPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.initialize(cordova, webView);
            } catch (Exception e) {
                Log.e("PluginEntry", "Can't make plugin " + pluginClass, e);
            }
        }
        return plugin;
    }
}
