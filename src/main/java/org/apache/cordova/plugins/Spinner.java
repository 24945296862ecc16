/*
 * Cordova plugin that shows and hides the activity's loading spinner for JavaScript, with an
 * optional automatic hide. show posts the spinner start to the UI thread and, when a timeout is
 * given, schedules hide on a Timer; hide cancels that Timer and posts the stop. m_timer is the
 * state the two share, so a later show replaces any pending timeout.
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.util.Timer;
import java.util.TimerTask;

import nl.lantabex.container.AbstractMainActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Spinner extends CordovaPlugin
{
    private static final String TAG = "Spinner";

    /**
     * The last Timer created by show. It is never set back to null, so after a cancel it may refer
     * to a finished Timer, and cancelling that again has no effect.
     */
    private Timer m_timer = null;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        boolean success = true;
        try
        {
            if (action.equals("show"))
            {
                show(data.getJSONObject(0));
            }
            else if (action.equals("hide"))
            {
                hide();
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

    private void show(JSONObject options) throws JSONException
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        // Example: {} shows "Loading...", while {message: "Saving"} shows "Saving"; the first
        // argument to spinnerStart is always empty.
        final String message = options.has("message") ? options.getString("message") : "Loading...";
        if (m_timer != null) m_timer.cancel();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.spinnerStart("", message);
            }
        });

        // The timeout is in milliseconds. Each show or hide cancels the pending Timer, and a call
        // with a timeout starts a new one.
        if (options.has("timeout"))
        {
            m_timer = new Timer();
            // The task runs on the Timer's own thread, so the view change in hide has to be posted
            // with runOnUiThread.
            m_timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    hide();
                }
            }, options.getLong("timeout"));
        }
    }

    private void hide()
    {
        // Also reached from the Timer task, where it cancels the Timer it is running on; the
        // current task still runs to its end.
        if (m_timer != null) m_timer.cancel();
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.spinnerStop();
            }
        });
    }
}
