/*
 * Stand-in for Apache Cordova 2.x's CordovaInterface (not served): what a plugin may ask of its activity.
 */
package org.apache.cordova.api;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * Lacks Cordova's startActivityForResult.
 */
public interface CordovaInterface {
    Activity getActivity();

    ExecutorService getThreadPool();

    /** The plugin that receives the next onActivityResult. */
    void setActivityResultCallback(CordovaPlugin plugin);
}
