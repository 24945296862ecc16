/*
 * Cordova plugin through which JavaScript controls the activity's native refresh control. execute
 * maps setHandler, stopAnimation and setOptions to actions, and returns false for any other name
 * or on any exception.
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import nl.lantabex.container.AbstractMainActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Refresh extends CordovaPlugin
{
	private static final String TAG = "Refresh";

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
	{
		boolean success = true;		
		try
		{
			if (action.equals("setHandler"))
			{
				// Accepted without any action.
				success = true;
			}
			else if (action.equals("stopAnimation"))
			{
				stopAnimation();
				success = true;
			}
			else if (action.equals("setOptions"))
			{
				// data[0] must be a JSON object; a missing or mistyped one throws and is handled
				// by the catch below.
				setOptions(data.getJSONObject(0));
				success = true;
			}
			else
			{
				success = false;
			}
		}
		catch (Exception e)
		{
			success = false;
			Log.d(TAG, e.toString());
			BugSenseHandler.sendException(e);
		}
		return success;
	}

	private void stopAnimation()
	{
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
		// Called directly on the thread execute runs on, not posted with runOnUiThread.
		activity.stopRefreshAnimation();
	}

	private void setOptions(JSONObject options) throws JSONException
	{
        // Options without a visible key are ignored; otherwise its boolean shows or hides the
        // refresh control.
        if (options.has("visible"))
		{
            final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
	        activity.showRefresh(options.getBoolean("visible"));
		}
	}
}
