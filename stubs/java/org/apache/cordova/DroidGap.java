/*
 * Stand-in for Apache Cordova 2.x's DroidGap (Cordova 2.x is not served): the activity that hosts the
 * CordovaWebView and its plugins, keeps properties in the intent's extras and shows splash and spinner.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginManager;

public class DroidGap extends Activity implements CordovaInterface {
    public static String TAG = "DroidGap";

    protected CordovaWebView appView;
    protected ProgressDialog spinnerDialog;

    private LinearLayout m_root;
    private CordovaPlugin m_activityResultCallback;
    private final ExecutorService m_threadPool = Executors.newCachedThreadPool();

    public void init() {
        appView = new CordovaWebView(this);
        appView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        appView.getSettings().setJavaScriptEnabled(true);
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String errorUrl = getIntent().getStringExtra("errorUrl");
                if (errorUrl != null && !errorUrl.equals(failingUrl)) {
                    view.loadUrl(errorUrl);
                }
            }
        });
        appView.pluginManager = new PluginManager(appView, this);
        appView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(String service, String action, String callbackId, String arguments) {
                appView.pluginManager.exec(service, action, callbackId, arguments);
            }
        }, "_cordovaNative");

        m_root = new LinearLayout(this);
        m_root.setOrientation(LinearLayout.VERTICAL);
        m_root.addView(appView);
    }

    public void loadUrl(String url) {
        if (m_root.getParent() == null) {
            setContentView(m_root);
        }
        appView.loadUrl(url);
    }

    /** Shows the "splashscreen" drawable property for time ms while the url loads. */
    public void loadUrl(String url, int time) {
        int splash = getIntent().getIntExtra("splashscreen", 0);
        if (splash != 0) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            ImageView image = new ImageView(this);
            image.setImageResource(splash);
            dialog.setContentView(image);
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            }, time);
        }
        loadUrl(url);
    }

    public void setStringProperty(String name, String value) {
        getIntent().putExtra(name, value);
    }

    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    public void spinnerStart(String title, String message) {
        spinnerStop();
        spinnerDialog = ProgressDialog.show(this, title, message, true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                spinnerDialog = null;
            }
        });
    }

    public void spinnerStop() {
        if (spinnerDialog != null) {
            spinnerDialog.dismiss();
            spinnerDialog = null;
        }
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public ExecutorService getThreadPool() {
        return m_threadPool;
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        m_activityResultCallback = plugin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (m_activityResultCallback != null) {
            m_activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.pluginManager.onResume(true);
        }
    }
}
