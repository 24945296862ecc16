/*
 * Side menu made of a single WebView that loads the bundled menu page and exposes this object to
 * that page's script as "Menu". The add, update, reset and click methods each build a call to the
 * same-named function in the menu page and run it there on the UI thread. invokeHandler goes the
 * other way, closing the drawer and forwarding the chosen index to navigator.menu in the main
 * page. The view must be hosted by an AbstractMainActivity, since every bridge method casts its
 * context to that type.
 */
package nl.lantabex.container;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import net.simonvt.widget.MenuDrawerManager;

import nl.lantabex.Util;

import org.json.JSONObject;

public class MenuView extends LinearLayout {
    private final static String TAG = "MenuView";
    private WebView m_webView;
    
    public MenuView(Context context) {
        super(context);
        init();
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    @JavascriptInterface
    public void addLabel(final String label, final JSONObject options) {
        AbstractMainActivity activity = (AbstractMainActivity)getContext();
        
        // Bridge calls arrive off the UI thread and a WebView may only be driven from the UI
        // thread, so the script is posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String statement = "addLabel(%1, %2)";
                // options is inserted as its JSON text, e.g. {"id":2} ends up as the second
                // argument of addLabel.
                statement = statement.replace("%1", Util.jsString(label)).replace("%2", options.toString());
                m_webView.loadUrl("javascript:" + statement);
            }
        });
    }
    
    @JavascriptInterface
    public void addItem(final String name, final JSONObject options) {
        AbstractMainActivity activity = (AbstractMainActivity)getContext();
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String statement = "addItem(%1, %2)";
                statement = statement.replace("%1", Util.jsString(name)).replace("%2", options.toString());
                m_webView.loadUrl("javascript:" + statement);
            }
        });
    }

    @JavascriptInterface
    public void updateLabel(final String label, final JSONObject options) {
        AbstractMainActivity activity = (AbstractMainActivity)getContext();
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String statement = "updateLabel(%1, %2)";
                statement = statement.replace("%1", Util.jsString(label)).replace("%2", options.toString());
                m_webView.loadUrl("javascript:" + statement);
            }
        });
    }
    

    @JavascriptInterface
    public void updateItem(final String name, final JSONObject options) {
        AbstractMainActivity activity = (AbstractMainActivity)getContext();
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String statement = "updateItem(%1, %2)";
                statement = statement.replace("%1", Util.jsString(name)).replace("%2", options.toString());
                m_webView.loadUrl("javascript:" + statement);
            }
        });
    }
    
    @JavascriptInterface
    public void reset() {
        AbstractMainActivity activity = (AbstractMainActivity)getContext();
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String statement = "reset()";
                m_webView.loadUrl("javascript:" + statement);
            }
        });
    }

    @JavascriptInterface
    public void clickItem(final int itemIndex) {
        AbstractMainActivity activity = (AbstractMainActivity)getContext();
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // %d writes the index in decimal, e.g. 3 gives javascript:clickItem(3).
                String statement = String.format("javascript:clickItem(%d)", itemIndex);
                m_webView.loadUrl(statement);
            }
        });
    }
    
    @JavascriptInterface
    public void invokeHandler(final int index) {
        final AbstractMainActivity activity = (AbstractMainActivity)getContext();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // getMenuLayout is only set when the activity uses the native menu; the drawer is
                // closed before the index reaches the main page's script.
                MenuDrawerManager menuLayout = activity.getMenuLayout();
                menuLayout.closeMenu();
                activity.evaluateJavaScript("navigator.menu.invokeHandler(" + index + ")");
            }
        });
    }
    
    public void log(String message) {
        Log.d(TAG, message);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void init() {
        // Called from both constructors, so every MenuView owns exactly one web view.
        m_webView = new WebView(this.getContext());

        // Load the menu page and expose this view to it as "Menu"
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f));
        m_webView.addJavascriptInterface(this, "Menu");
        m_webView.setVerticalScrollBarEnabled(false);
        m_webView.loadUrl("file:///android_asset/www/menu/index.html");
        m_webView.setWebChromeClient(new WebChromeClient() {
            // Sends the menu page's console output to the log with source and line; returning true
            // marks the message handled.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }
        });
        addView(m_webView);
    }
}
