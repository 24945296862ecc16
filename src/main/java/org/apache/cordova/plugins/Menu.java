/*
 * Cordova plugin that lets JavaScript build and drive the native side menu held by the activity.
 * execute first checks that the activity has a MenuView, then maps each action name to a helper
 * that passes its JSON arguments on to that view or to the drawer layout. The outcome reaches
 * JavaScript only through the boolean return; the callback context is never called.
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import net.simonvt.widget.MenuDrawerManager;

import nl.lantabex.container.AbstractMainActivity;
import nl.lantabex.container.MenuView;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends CordovaPlugin
{
    private static final String TAG = "Menu";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Starts false, so a missing menu view, an unknown action or an exception all return
        // false; only branches that complete set it to true.
        boolean success = false;
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        MenuView view = activity.getMenuView();
        if (view == null)
        {
            Log.d(TAG, "Native menu is not enabled");
        }
        else
        {
            try
            {
                if (action.equals("addItem"))
                {
                    // addItem and updateItem report their own result, which is false when options
                    // has no title.
                    success = addItem(args.getJSONObject(0));
                }
                else if (action.equals("addLabel"))
                {
                    addLabel(args.getString(0), args.getJSONObject(1));
                    success = true;
                }
                else if (action.equals("updateItem"))
                {
                    success = updateItem(args.getJSONObject(0));
                }
                else if (action.equals("updateLabel"))
                {
                    updateLabel(args.getString(0), args.getJSONObject(1));
                    success = true;
                }
                else if (action.equals("toggle"))
                {
                    toggle();
                    success = true;
                }
                else if (action.equals("reset"))
                {
                    reset();
                    success = true;
                }
                else if (action.equals("clickItem"))
                {
                    clickItem(args.getString(0));
                    success = true;
                }
            }
            catch (Exception e)
            {
                // Exceptions from any helper, such as a non-numeric index in clickItem, are logged
                // and sent to BugSense rather than thrown.
                Log.d(TAG, e.toString());
                BugSenseHandler.sendException(e);
            }
        }
        return success;
    }

    private boolean addItem(JSONObject options)
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        final MenuView view = activity.getMenuView();
        try
        {
            // The item's title is read from options, and the whole options object is still passed
            // along to the view.
            view.addItem(options.getString("title"), options);
            return true;
        }
        catch (JSONException e)
        {
            Log.d(TAG, e.toString());
            BugSenseHandler.sendException(e);
            return false;
        }
    }

    private void addLabel(String title, JSONObject options)
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        final MenuView view = activity.getMenuView();
        // Unlike addItem, the title arrives as a separate argument in args[0], with options in
        // args[1].
        view.addLabel(title, options);
    }

    private boolean updateItem(JSONObject options)
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        final MenuView view = activity.getMenuView();
        try
        {
            // Matches addItem: the title inside options is passed as its own argument together
            // with the full object.
            view.updateItem(options.getString("title"), options);
            return true;
        }
        catch (JSONException e)
        {
            Log.d(TAG, e.toString());
            BugSenseHandler.sendException(e);
            return false;
        }
    }

    private void updateLabel(String title, JSONObject options)
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        final MenuView view = activity.getMenuView();
        view.updateLabel(title, options);
    }

    private void toggle()
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        MenuDrawerManager menuLayout = activity.getMenuLayout();
        menuLayout.toggleMenu();
    }

    private void reset()
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        MenuView view = activity.getMenuView();
        view.reset();
    }

    private void clickItem(String itemIndex)
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        MenuView view = activity.getMenuView();
        // The index arrives as a string and is parsed to an int, e.g. "2" becomes 2; a non-numeric
        // string throws NumberFormatException, which execute catches.
        view.clickItem(Integer.parseInt(itemIndex));
    }
}
