/*
 * Base activity for a Cordova-hosted web app. onCreate prepares the main web view, exposes a
 * bootstrap object that page script can call to pull in www/cordova.js, tags the user agent, turns
 * on the HTML5 app cache and then loads the bundled index page. Subclasses hook in through
 * onBeforeLoadUrl and setUseNativeMenu; the menu flag only takes effect if set before
 * setContentView runs, which then wraps the content in a MenuDrawerManager whose menu is a lazily
 * created MenuView. The back key is first offered to the Controller plugin before default
 * handling.
 */
package nl.lantabex.container;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

import net.simonvt.widget.MenuDrawerManager;

import org.apache.cordova.DroidGap;
import org.apache.cordova.plugins.Controller;

public abstract class AbstractMainActivity extends DroidGap {
    private MenuDrawerManager m_MenuDrawer;
    private boolean m_useNativeMenu = false;
    private SlidingMenuLayout m_mainLayout = null;
    private MenuView m_menuView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is added, so this runs ahead of
        // init().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        init();
        // Only exposes the bootstrap object; page script must itself call
        // bootstrap.injectCordova() for Cordova to load.
        injectCordova();
        
        // add our user agent to the webview
        final WebSettings settings = super.appView.getSettings();
        String userAgent = settings.getUserAgentString();
        // The marker is appended, so the web view's own agent string stays in front and pages can
        // detect the container by this suffix.
        userAgent += " TMGContainer/1.0";
        settings.setUserAgentString(userAgent);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        super.appView.setVerticalScrollBarEnabled(true);
        enableHTML5AppCache();
        // Cordova shows this bundled page when loading a URL fails.
        setStringProperty("errorUrl", "file:///android_asset/www/error.html");

        onBeforeLoadUrl();
        
        //set loading url
        loadUrl("file:///android_asset/www/index.html", 20000);
    }
    
    /**
     * Called after init, before loading the first url
     */
    protected void onBeforeLoadUrl() {
    	
    }
    
    /**
     * Treats a connection still being set up as online; returns false when there is no active
     * network and the info is null.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    private void enableHTML5AppCache() {
        WebSettings settings = super.appView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(8*1024*1024); // 8 MB
        // The app cache lives in the app's private cache directory.
        String path = getApplicationContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(path);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Android back button
            
            Controller controllerPlugin = Controller.getInstance();
            // getInstance may return null; a true result from onBack means script handled the key,
            // so the default back behavior is skipped.
            if (controllerPlugin != null && controllerPlugin.onBack()) { // Forward to Javascript
                return true;
            }
            
            // If the cordova interface is empty or the functions doesn't tell us to do nothing, 
            // just do the default backbutton
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Overrides the cordova setContentView, because we add the MenuDrawer above
     * the content view.
     */
    @Override
    public void setContentView(View view) {
        // With the native menu, the view is given to MenuDrawerManager and then also passed on to
        // the activity's own setContentView.
        if (m_useNativeMenu) {
            createMenu();
            m_MenuDrawer = new MenuDrawerManager(this, 1);
            /** Disabling hardware acceleration for the menu **/
            m_MenuDrawer.getMenuDrawer().setHardwareLayerEnabled(false);
            m_MenuDrawer.setContentView(view);
            // getMenuView reuses the MenuView that createMenu built just above.
            m_MenuDrawer.setMenuView(getMenuView());

            super.setContentView(view);
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void spinnerStart(String title, String message) {
        // Skips the spinner while the activity is finishing, since showing or dismissing a dialog
        // for a closing window can fail.
        if(!this.isFinishing()) {
            super.spinnerStart(title,message);
        }
    }

    @Override
    public void spinnerStop() {
        if(!this.isFinishing()) {
            super.spinnerStop();
        }
    } 
    
    public void evaluateJavaScript(String javaScript) {
        // Runs the code in the main web view by loading a javascript: URL; the string goes in as
        // is and no result comes back.
        super.appView.loadUrl("javascript:" + javaScript);
    }
    
    public void addJavascriptInterface(Object obj, String interfaceName) {
        super.appView.addJavascriptInterface(obj, interfaceName);
    }
    
    public MenuDrawerManager getMenuLayout() {
        return m_MenuDrawer;
    }
    
    /**
     * Creates the menu on first call, so it never returns null.
     */
    public MenuView getMenuView() {
        this.createMenu();
        
        return m_menuView;
    }
    
    public boolean usesNativeMenu() {
        return m_useNativeMenu;
    }
    
    protected void setUseNativeMenu(boolean useNativeMenu) {
        m_useNativeMenu = useNativeMenu;
    }
    
    /**
     * Only the first call builds the MenuView, which loads its own web page; later calls keep that
     * instance.
     */
    protected void createMenu() {
        if (m_menuView == null) {
            m_menuView = new MenuView(this);
            m_menuView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f));
        }
    }
    
    public void setupNavButtons(boolean hasPrevious, boolean hasNext)
    {
        
    }
    
    public void removeNavButtons() {
        
    }

    public void changeNavBarAppearance(boolean isSimpleNavBar) {
        
    }

    public void showRefresh(boolean showRefresh) {
    
    }

    public void stopRefreshAnimation() {
        
    }

    private void injectCordova() {
        // Inject cordova in the JS context
        Bootstrap bootstrap = new Bootstrap();
        super.appView.addJavascriptInterface(bootstrap, "bootstrap");
    }
    
    /**
     * Exposed to page script as "bootstrap"; its method is called from the script thread, so the
     * work is posted to the UI thread where the web view may be touched.
     */
    private class Bootstrap {
        public void injectCordova() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        InputStream inputStream = getAssets().open("www/cordova.js");
                        int size = inputStream.available();
                        byte[] content = new byte[size];
                        inputStream.read(content);
                        inputStream.close();
                        
                        // Decoded with the platform default charset.
                        String contentString = new String(content);
                        
                        Log.d(TAG, "evaluating content " + contentString.length());
                        
                        // Evaluates the whole file in the main web view; an open or read failure
                        // is only logged, leaving the page without Cordova.
                        evaluateJavaScript(contentString);
                        
                        Log.d(TAG, "DONE!");
                    } catch (IOException e) {
                        Log.d(TAG, "Could not inject Cordova: " + e.toString());
                    }
                }
            });
        }
    }
}
