/*
 * Cordova plugin that keeps the web app's page titles on a stack and mirrors each change in the
 * native activity. execute maps action names from JavaScript to private handlers that push,
 * replace, pop or reset titles, then post the matching title, JavaScript callback and nav bar
 * change to the UI thread. The bottom entry is an empty root title. onBack is reached from
 * JavaScript through goBack, or by other code through getInstance, and it closes an open drawer,
 * pops one level, or finishes the activity at the root.
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.util.Stack;

import net.simonvt.widget.MenuDrawerManager;

import nl.lantabex.container.AbstractMainActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller extends CordovaPlugin
{
    private static final String TAG = "Controller";

    /**
     * Set by the constructor to the most recently built instance, so other code can reach the live
     * plugin without holding a reference; null until one is built.
     */
    private static Controller s_instance = null;

    public static Controller getInstance()
    {
        return s_instance;
    }

    /**
     * One title per open page. Every handler that removes entries puts the root back or pops only
     * above it, so the stack never drops below one entry and the peek after pop in onBack always
     * finds a title.
     */
    private final Stack<String> m_titleStack;

    public Controller() throws Exception
    {
        s_instance = this;
        m_titleStack = new Stack<String>();
        m_titleStack.push("");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Returns false for an unknown action or for any exception. That includes JSONException
        // from missing or mistyped arguments, which is logged and sent to BugSense rather than
        // thrown.
        boolean success = true;
        try
        {
            if (action.equals("setCurrentPageTitle"))
            {
                setCurrentPageTitle(args.getString(0), callbackContext);
            }
            else if (action.equals("openPage"))
            {
                // args[1] must be a JSON object; only whether it has a simpleNavBar key is used.
                openPage(args.getString(0), args.getJSONObject(1), callbackContext);
            }
            else if (action.equals("goBack"))
            {
                goBack(callbackContext);
            }
            else if (action.equals("clearNavigationStack"))
            {
                clearNavigationStack(callbackContext);
            }
            else if (action.equals("setupNavButtons"))
            {
                setupNavButtons(args.getBoolean(0), args.getBoolean(1), callbackContext);
            }
            else if (action.equals("removeNavButtons"))
            {
                removeNavButtons(callbackContext);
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

    public boolean onBack()
    {
        boolean success = true;
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        final MenuDrawerManager menuLayout = activity.getMenuLayout();
        // An open drawer takes the back press first: the drawer is closed and the stack is left as
        // it is.
        if ((menuLayout != null) && (menuLayout.isMenuVisible()))
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    menuLayout.toggleMenu();
                }
            });
        }
        else if (m_titleStack.size() == 1)
        {
            Log.d(TAG, "empty stack");
            activity.finish();
            success = false;
        }
        else
        {
            // Example: after openPage("A") and openPage("B") the stack is root, A, B; back pops B,
            // shows A and calls navigator.controller.onBack in the page.
            m_titleStack.pop();
            final String title = m_titleStack.peek();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.setTitle(title);
                    activity.evaluateJavaScript("navigator.controller.onBack();");
                    // Going back always restores the standard nav bar, whatever openPage chose.
                    activity.changeNavBarAppearance(false);
                }
            });
        }
        return success;
    }

    private void setCurrentPageTitle(final String title, CallbackContext callbackContext)
    {
        // Replaces the top title instead of pushing, so the depth of the stack does not change.
        m_titleStack.pop();
        m_titleStack.push(title);
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.setTitle(title);
            }
        });
        callbackContext.success();
    }

    private void openPage(final String title, JSONObject options, CallbackContext callbackContext)
    {
        // The stack changes at once on the calling thread, while the view changes are posted. The
        // final locals carry this call's title and flag into the Runnable.
        m_titleStack.push(title);
        final boolean simpleNavBar = options.has("simpleNavBar");
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.setTitle(title);
                activity.evaluateJavaScript("navigator.controller.onOpen();");
                activity.changeNavBarAppearance(simpleNavBar);
            }
        });
        callbackContext.success();
    }

    private void goBack(CallbackContext callbackContext)
    {
        onBack();
        // Reports success even when onBack has finished the activity at the root.
        callbackContext.success();
    }

    private void clearNavigationStack(CallbackContext callbackContext)
    {
        // Leaves only the root entry, which is the state later back presses start from.
        m_titleStack.clear();
        m_titleStack.push("");
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.changeNavBarAppearance(false);
            }
        });
        callbackContext.success();
    }

    private void setupNavButtons(final boolean previousEnabled, final boolean nextEnabled, CallbackContext callbackContext)
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.setupNavButtons(previousEnabled, nextEnabled);
            }
        });
        callbackContext.success();
    }

    private void removeNavButtons(CallbackContext callbackContext)
    {
        final AbstractMainActivity activity = (AbstractMainActivity)cordova.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.removeNavButtons();
            }
        });
        callbackContext.success();
    }
}
