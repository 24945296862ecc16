/*
 * Checks the view tree and the static setup the activity builds on start. It finds the header
 * through its menu button and walks up to the layout that stacks the header over the page. It then
 * confirms that this layout and the menu view both sit inside the MenuDrawer at the root of the
 * decor view, and that Social's static app ids come from the app's string resources.
 */
package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import net.simonvt.widget.MenuDrawer;

import org.apache.cordova.plugins.Controller;
import org.apache.cordova.plugins.Social;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app shows its header over the page inside the menu drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsHeaderOverPageInsideMenuDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View header = activity.findViewById(R.id.header_menu_button);
        // The button's parent is the header bar, and that bar's parent is the vertical layout; the
        // next line requires the bar to be its first child.
        LinearLayout layout = (LinearLayout) header.getParent().getParent();
        assertSame(header.getParent(), layout.getChildAt(0));
        // The page's WebView is the first child of the layout's second child.
        WebView page = (WebView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        // The user agent keeps the WebView's own string and appends the container's tag after a
        // space.
        assertTrue(page.getSettings().getUserAgentString().endsWith(" TMGContainer/1.0"));

        MenuDrawer drawer = (MenuDrawer) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
        assertTrue(isInside(layout, drawer));
        assertTrue(isInside(activity.getMenuView(), drawer));
        assertFalse(activity.getMenuLayout().isMenuVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.header_title_text).getVisibility());

        assertEquals(activity.getString(R.string.tg_facebook_app_id), Social.FacebookAppId);
        assertEquals("publish_stream", Social.FacebookPermissions[1]);
        assertEquals(activity.getString(R.string.tg_ignite_app_secret), Social.IgniteAppSecret);
        assertNotNull(Controller.getInstance());
    }

    /**
     * Walks up the parents; it returns false once a parent is not a View, as the top of the tree's
     * parent is not, or when the chain ends.
     */
    private static boolean isInside(View view, View ancestor) {
        for (Object parent = view.getParent(); parent != null; parent = ((View) parent).getParent()) {
            if (parent == ancestor) {
                return true;
            }
            if (!(parent instanceof View)) {
                return false;
            }
        }
        return false;
    }
}
