package nl.melroza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.apache.cordova.plugins.Controller;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and reaches its plugins the way the page's cordova.exec does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ContainerTest {
    protected MainActivity activity;
    private int m_callbackCount = 0;

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** The main page's last loaded url or evaluated script. */
    protected String page() {
        return shadowOf((WebView) Controller.getInstance().webView).getLastLoadedUrl();
    }

    /** Runs the call as the page does and leaves its answer, if any, waiting on the main looper. */
    protected String exec(String service, String action, String args) {
        String callbackId = service + (++m_callbackCount);
        activity.getPluginManager().exec(service, action, callbackId, args);
        return callbackId;
    }

    /** Runs the call and waits for its answer: "callbackSuccess " or "callbackError " and the message. */
    protected String call(String service, String action, String args) {
        return answer(exec(service, action, args));
    }

    protected String answer(String callbackId) {
        final String head = "(\"" + callbackId + "\", ";
        waitUntil(() -> page().contains(head));
        String script = page();
        return script.substring("javascript:cordova.".length(), script.indexOf(head)) + " "
                + script.substring(script.indexOf(head) + head.length(), script.length() - 2);
    }

    protected void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while pool and timer threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("Timed out");
    }
}
