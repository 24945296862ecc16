/*
 * Cordova plugin that gives JavaScript a few host services: opening a URL outside the web view,
 * reporting the container API and application versions, and a crash test. execute maps each action
 * to a helper and returns false for unknown names or on any exception, which is sent to BugSense
 * without being logged.
 */
package org.apache.cordova.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bugsense.trace.BugSenseHandler;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Utility extends CordovaPlugin
{
    /**
     * Sent to JavaScript by getContainerApiVersion as the only element of an array.
     */
    public static final int CONTAINER_API_VERSION = 4;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        boolean success = true;
        try
        {
            if (action.equals("openUrl"))
            {
                // data[0] and data[1] must both be strings, or getString throws and execute
                // returns false.
                openUrl(data.getString(0), data.getString(1));
            }
            else if (action.equals("getContainerApiVersion"))
            {
                getContainerApiVersion(callbackContext);
            }
            else if (action.equals("getApplicationVersion"))
            {
                getApplicationVersion(callbackContext);
            }
            else if (action.equals("crashContainer"))
            {
                crashContainer(callbackContext);
            }
            else
            {
                success = false;
            }
        }
        catch (Exception e)
        {
            BugSenseHandler.sendException(e);
            success = false;
        }
        return success;
    }

    private void openUrl(String url, String name)
    {
        // ACTION_VIEW lets the system choose an app for the URL; if no app handles it,
        // startActivity throws and execute returns false.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        cordova.getActivity().startActivity(browserIntent);
    }

    private void getContainerApiVersion(CallbackContext callbackContext)
    {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(CONTAINER_API_VERSION);
        callbackContext.success(jsonArray);
    }

    private void getApplicationVersion(CallbackContext callbackContext)
    {
        Activity activity = cordova.getActivity();
        String versionAndBuild = "";
        try
        {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Example: versionName 1.3 and versionCode 12 give "1.3 (12)".
            versionAndBuild = pInfo.versionName + " (" + pInfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, the callback still receives a one-element array holding
            // an empty string.
            e.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(versionAndBuild);
        callbackContext.success(jsonArray);
    }

    private void crashContainer(CallbackContext callbackContext)
    {
        JSONArray jsonArray = null;
        // jsonArray is null, so put throws NullPointerException; execute catches it, sends it to
        // BugSense and returns false, and the success call below is never reached.
        jsonArray.put(1);
        callbackContext.success(jsonArray);
    }
}
