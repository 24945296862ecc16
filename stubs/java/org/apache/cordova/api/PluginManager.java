/*
 * Stand-in for Apache Cordova 2.x's PluginManager (not served): reads the plugins of res/xml/config.xml,
 * makes them on first use and runs the page's calls on them.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads plugin tags from the config resource, makes onload plugins at construction and routes page
 * calls; failures answer with plain error strings, where Cordova sends PluginResult status codes.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";

    private final CordovaWebView m_webView;
    private final CordovaInterface m_cordova;
    private final Map<String, PluginEntry> m_entries = new LinkedHashMap<String, PluginEntry>();

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        m_webView = webView;
        m_cordova = cordova;
        loadPlugins();
        startupPlugins();
    }

    private void loadPlugins() {
        Activity activity = m_cordova.getActivity();
        // Without a config resource, getIdentifier gives 0 and getXml throws here, whereas Cordova
        // logs the missing file and continues.
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
                    addService(new PluginEntry(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"),
                            "true".equals(xml.getAttributeValue(null, "onload"))));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read res/xml/config.xml", e);
        } finally {
            xml.close();
        }
    }

    public void addService(PluginEntry entry) {
        m_entries.put(entry.service, entry);
    }

    /** Makes the plugins marked to load at start that were not made yet. */
    public void startupPlugins() {
        for (PluginEntry entry : m_entries.values()) {
            if (entry.onload) {
                entry.createPlugin(m_webView, m_cordova);
            }
        }
    }

    /** The page's cordova.exec: runs the action and answers an error where it isn't handled. */
    public void exec(String service, String action, String callbackId, String jsonArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, m_webView);
        PluginEntry entry = m_entries.get(service);
        CordovaPlugin plugin = entry == null ? null : entry.createPlugin(m_webView, m_cordova);
        if (plugin == null) {
            callbackContext.error("Class not found");
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(jsonArgs), callbackContext)) {
                callbackContext.error("Invalid action");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error");
        }
    }

    public void onResume(boolean multitasking) {
        for (PluginEntry entry : m_entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onResume(multitasking);
            }
        }
    }
}
