package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.apache.cordova.plugins.Controller;
import org.junit.Before;
import org.junit.Test;

/**
 * Utility, and the page's way in: the bridge cordova.js calls and the bootstrap that injects it.
 */
public class UtilityTest extends ContainerTest {
    @Before
    public void setUp() {
        start();
    }

    @Test
    public void pageBridgeReachesContainerApiVersion() throws Exception {
        Object bridge = shadowOf((WebView) Controller.getInstance().webView).getJavascriptInterface("_cordovaNative");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        exec.invoke(bridge, "Utility", "getContainerApiVersion", "Utility0", "[]");
        assertEquals("callbackSuccess [4]", answer("Utility0"));
    }

    @Test
    public void bootstrapInjectsCordovaIntoThePage() throws Exception {
        Object bootstrap = shadowOf((WebView) Controller.getInstance().webView).getJavascriptInterface("bootstrap");
        Method inject = bootstrap.getClass().getMethod("injectCordova");
        inject.setAccessible(true);
        inject.invoke(bootstrap);
        idle();
        assertTrue(page().startsWith("javascript:/*"));
        assertTrue(page().contains("callbackSuccess: function (callbackId, message)"));
    }

    @Test
    public void openUrlStartsViewIntent() {
        exec("Utility", "openUrl", "[\"http://example.com/news\", \"News\"]");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/news", intent.getDataString());
    }

    @Test
    public void applicationVersionIsManifestVersion() {
        assertEquals("callbackSuccess [\"1.0 (1)\"]", call("Utility", "getApplicationVersion", "[]"));
    }

    @Test
    public void crashContainerFailsAndAppGoesOn() {
        assertEquals("callbackError \"Invalid action\"", call("Utility", "crashContainer", "[]"));
        assertFalse(activity.isFinishing());
        assertEquals("callbackSuccess [4]", call("Utility", "getContainerApiVersion", "[]"));
    }
}
