/*
 * Checks the Refresh and Spinner plugins against the header's refresh button and the progress
 * dialog the activity holds. Each test execs plugin actions as the page would, then reads the
 * button's visibility and animation or the dialog returned by getSpinner.
 */
package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

/**
 * Refresh and Spinner: the header's refresh button and the progress dialog.
 */
public class HeaderTest extends ContainerTest {
    private View m_refresh;

    @Before
    public void setUp() {
        start();
        m_refresh = activity.findViewById(R.id.refresh_button);
    }

    @Test
    public void refreshOptionsHideAndShowTheButton() {
        // visible false sets the button to GONE rather than INVISIBLE, so it takes no header
        // space.
        exec("Refresh", "setOptions", "[{\"visible\": false}]");
        assertEquals(View.GONE, m_refresh.getVisibility());
        exec("Refresh", "setOptions", "[{\"visible\": true}]");
        assertEquals(View.VISIBLE, m_refresh.getVisibility());
    }

    @Test
    public void refreshTapTurnsUntilStoppedAndCallsThePage() {
        // A tap starts the button's animation and calls the page's onRefresh handler.
        m_refresh.performClick();
        assertNotNull(m_refresh.getAnimation());
        assertEquals("javascript:navigator.refresh.onRefresh()", page());

        exec("Refresh", "stopAnimation", "[]");
        // The animation is cleared through the main looper, so that work must run before the
        // check.
        idle();
        assertNull(m_refresh.getAnimation());
    }

    @Test
    public void refreshTapOfflineDoesNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap neither animates nor loads anything into the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String before = page();

        m_refresh.performClick();
        assertNull(m_refresh.getAnimation());
        assertEquals(before, page());
    }

    @Test
    public void refreshAcceptsHandlerAndRefusesUnknownAction() {
        String callbackId = exec("Refresh", "setHandler", "[]");
        idle();
        // setHandler sends no answer at once, so its callback id never appears in the page's
        // script.
        assertEquals(-1, page().indexOf(callbackId));
        assertEquals("callbackError \"Invalid action\"", call("Refresh", "spin", "[]"));
    }

    @Test
    public void spinnerShowsMessageUntilHidden() {
        exec("Spinner", "show", "[{\"message\": \"Loading news\"}]");
        ProgressDialog spinner = activity.getSpinner();
        assertEquals("Loading news", shadowOf(spinner).getMessage().toString());
        assertTrue(spinner.isShowing());

        exec("Spinner", "hide", "[]");
        // hide also drops the activity's reference, so getSpinner returns null afterwards.
        assertNull(activity.getSpinner());
        assertFalse(spinner.isShowing());
    }

    @Test
    public void spinnerGoesAfterTimeout() {
        // The 50 ms timeout removes the spinner later on the main looper; waitUntil keeps polling
        // for up to ten seconds.
        exec("Spinner", "show", "[{\"timeout\": 50}]");
        assertNotNull(activity.getSpinner());
        waitUntil(() -> activity.getSpinner() == null);
    }
}
