package nl.melroza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import ignite.IgniteServer;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.plugins.Controller;
import org.junit.After;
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
    private IgniteServer m_ignite;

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
        // Callback ids are the service name plus a running count, e.g. "Social3", so each call's
        // answer can be found in the page's script.
        String callbackId = service + (++m_callbackCount);
        activity.getPluginManager().exec(service, action, callbackId, args);
        return callbackId;
    }

    /** Runs the call and waits for its answer: "callbackSuccess " or "callbackError " and the message. */
    protected String call(String service, String action, String args) {
        return answer(exec(service, action, args));
    }

    /**
     * Waits for the page script naming this callback and splits it:
     * javascript:cordova.callbackSuccess("Social3", null); gives "callbackSuccess null". The last
     * two characters, ");", are dropped. Only the last script is seen, so a later one can replace
     * it before it is read.
     */
    protected String answer(String callbackId) {
        final String head = "(\"" + callbackId + "\", ";
        waitUntil(() -> page().contains(head));
        String script = page();
        return script.substring("javascript:cordova.".length(), script.indexOf(head)) + " "
                + script.substring(script.indexOf(head) + head.length(), script.length() - 2);
    }

    /** Starts the Ignite stand-in where ignite.base.url points, serving the given id and full name pairs. */
    protected IgniteServer startIgnite(String... friends) throws IOException {
        // A linked map keeps the pairs in the order given. An odd number of arguments fails on the
        // missing name.
        Map<String, String> friendMap = new LinkedHashMap<String, String>();
        for (int i = 0; i < friends.length; i += 2) {
            friendMap.put(friends[i], friends[i + 1]);
        }
        m_ignite = new IgniteServer(URI.create(System.getProperty("ignite.base.url")).getPort(), friendMap);
        return m_ignite;
    }

    @After
    public void stopIgnite() {
        if (m_ignite != null) {
            m_ignite.stop();
        }
    }

    protected void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while pool and timer threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives up after 10 seconds, idling the looper about every 5 ms. An interrupt ends the
        // wait and fails the test.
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
