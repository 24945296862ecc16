/*
 * Checks the Menu plugin against the menu page, the WebView that is the first child of the
 * activity's menu view. Each action becomes a javascript: URL loaded into that page, so the last
 * loaded URL shows what was sent. In the other direction, the menu page's Menu JavaScript
 * interface invokes handlers on the main page and closes the drawer.
 */
package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import nl.lantabex.container.MenuView;

import org.junit.Before;
import org.junit.Test;

/**
 * Menu: the plugin drives the menu page in the drawer, and the menu page calls back.
 */
public class MenuTest extends ContainerTest {
    private WebView m_menuPage;

    @Before
    public void setUp() {
        start();
        m_menuPage = (WebView) activity.getMenuView().getChildAt(0);
    }

    private String menuPage() {
        return shadowOf(m_menuPage).getLastLoadedUrl();
    }

    @Test
    public void actionsReachTheMenuPage() {
        assertEquals("file:///android_asset/www/menu/index.html", menuPage());
        exec("Menu", "addLabel", "[\"It's \\\"new\\\"\", {\"bold\": true}]");
        // The label is passed as a quoted JavaScript string with its quotes escaped, and the
        // options as compact JSON.
        assertEquals("javascript:addLabel(\"It's \\\"new\\\"\", {\"bold\":true})", menuPage());
        exec("Menu", "addItem", "[{\"title\": \"Home\"}]");
        // addItem and updateItem pass the item's title first, then the whole item object.
        assertEquals("javascript:addItem(\"Home\", {\"title\":\"Home\"})", menuPage());
        exec("Menu", "updateItem", "[{\"title\": \"Home\", \"selected\": true}]");
        assertEquals("javascript:updateItem(\"Home\", {\"title\":\"Home\",\"selected\":true})", menuPage());
        exec("Menu", "updateLabel", "[\"News\", {\"hidden\": true}]");
        assertEquals("javascript:updateLabel(\"News\", {\"hidden\":true})", menuPage());
        exec("Menu", "clickItem", "[\"2\"]");
        // The index string "2" becomes the bare number 2 in the script.
        assertEquals("javascript:clickItem(2)", menuPage());
        exec("Menu", "reset", "[]");
        assertEquals("javascript:reset()", menuPage());
    }

    @Test
    public void itemWithoutTitleAddsNothingAndBadIndexFails() {
        exec("Menu", "addItem", "[{\"name\": \"Home\"}]");
        // An item without a title loads nothing, so the page still shows its start URL.
        assertEquals("file:///android_asset/www/menu/index.html", menuPage());
        // A non-numeric index ends in the generic invalid action error.
        assertEquals("callbackError \"Invalid action\"", call("Menu", "clickItem", "[\"second\"]"));
    }

    @Test
    public void drawerOpensAndMenuPageCallsMainPage() {
        exec("Menu", "toggle", "[]");
        assertTrue(activity.getMenuLayout().isMenuVisible());
        activity.findViewById(R.id.header_menu_button).performClick();
        assertFalse(activity.getMenuLayout().isMenuVisible());

        exec("Menu", "toggle", "[]");
        ((MenuView) shadowOf(m_menuPage).getJavascriptInterface("Menu")).invokeHandler(3);
        assertFalse(activity.getMenuLayout().isMenuVisible());
        assertEquals("javascript:navigator.menu.invokeHandler(3)", page());
    }
}
