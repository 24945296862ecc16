/*
 * Checks the Controller plugin's navigation: a stack of page titles, the header's two title views,
 * the back key, and the previous and next buttons. openPage pushes a title and tells the page
 * through onOpen, while the back key or goBack pops one and calls onBack. At the root, the back
 * key finishes the activity. With the drawer open, back and goBack only close it.
 */
package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/**
 * Controller: the title stack, the back key and the nav buttons.
 */
public class NavigationTest extends ContainerTest {
    private TextView m_title;

    @Before
    public void setUp() {
        start();
        m_title = (TextView) activity.findViewById(R.id.header_title_text);
    }

    @Test
    public void openPageAndBackKeyWalkTheTitleStack() {
        // simpleNavBar true shows the title text and hides the header's other title view.
        exec("Controller", "openPage", "[\"News\", {\"simpleNavBar\": true}]");
        assertEquals("javascript:navigator.controller.onOpen();", page());
        assertEquals("News", m_title.getText().toString());
        assertEquals(View.VISIBLE, m_title.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.header_title).getVisibility());
        // Lets queued main-looper work finish before the next calls wait for their answers.
        idle();

        assertEquals("callbackSuccess null", call("Controller", "setCurrentPageTitle", "[\"Sport\"]"));
        assertEquals("Sport", m_title.getText().toString());
        // Without simpleNavBar the title text is hidden.
        call("Controller", "openPage", "[\"Match\", {}]");
        assertEquals(View.GONE, m_title.getVisibility());

        back();
        assertEquals("Sport", m_title.getText().toString());
        assertEquals("javascript:navigator.controller.onBack();", page());
        assertEquals("callbackSuccess null", call("Controller", "goBack", "[]"));
        // After two pops the stack is at its root, whose title is empty, and the activity is still
        // running.
        assertEquals("", m_title.getText().toString());
        assertFalse(activity.isFinishing());

        back();
        // At the root the back key finishes the activity instead of popping.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWithMenuOpenOnlyClosesMenu() throws InterruptedException {
        call("Controller", "openPage", "[\"News\", {}]");
        activity.findViewById(R.id.header_menu_button).performClick();
        assertTrue(activity.getMenuLayout().isMenuVisible());

        back();
        assertFalse(activity.getMenuLayout().isMenuVisible());
        // The back key only closed the drawer; the title stack is unchanged.
        assertEquals("News", m_title.getText().toString());

        activity.findViewById(R.id.header_menu_button).performClick();
        idle();
        String[] callbackId = new String[1];
        // goBack is exec'd from another thread, as the page's bridge would call it, while the
        // drawer is open; its answer still comes through the main looper.
        Thread bridge = new Thread(() -> callbackId[0] = exec("Controller", "goBack", "[]"));
        bridge.start();
        bridge.join();
        assertEquals("callbackSuccess null", answer(callbackId[0]));
        assertFalse(activity.getMenuLayout().isMenuVisible());
        assertEquals("News", m_title.getText().toString());
    }

    @Test
    public void clearNavigationStackReturnsToRoot() {
        call("Controller", "openPage", "[\"News\", {\"simpleNavBar\": true}]");
        call("Controller", "openPage", "[\"Match\", {\"simpleNavBar\": true}]");
        // clearNavigationStack drops both pages at once, so a single back key then finishes the
        // activity.
        assertEquals("callbackSuccess null", call("Controller", "clearNavigationStack", "[]"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_title).getVisibility());

        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navButtonsShowEnableAndCallThePage() {
        View previous = activity.findViewById(R.id.imageButton_Previous);
        View next = activity.findViewById(R.id.imageButton_Next);
        assertEquals("callbackSuccess null", call("Controller", "removeNavButtons", "[]"));
        assertEquals(View.GONE, previous.getVisibility());

        // The two flags enable previous and next; both buttons show either way.
        call("Controller", "setupNavButtons", "[true, false]");
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());

        previous.performClick();
        // A tap disables the tapped button and names its direction to the page.
        assertFalse(previous.isEnabled());
        assertEquals("javascript:navigator.controller.invokeNavHandler('previous');", page());
        call("Controller", "setupNavButtons", "[false, true]");
        next.performClick();
        assertFalse(next.isEnabled());
        assertEquals("javascript:navigator.controller.invokeNavHandler('next');", page());

        call("Controller", "removeNavButtons", "[]");
        assertEquals(View.GONE, previous.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
    }
}
