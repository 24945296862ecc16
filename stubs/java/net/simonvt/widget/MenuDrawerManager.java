/*
 * Stand-in for MenuDrawer 1.x's net.simonvt.widget.MenuDrawerManager (that version is not served): wraps
 * the window's content in a MenuDrawer and shows or hides the menu view beside it.
 */
package net.simonvt.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class MenuDrawerManager {
    private final MenuDrawer m_menuDrawer;

    public MenuDrawerManager(Activity activity, int dragMode) {
        m_menuDrawer = new MenuDrawer(activity);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View windowContent = decorView.getChildAt(0);
        decorView.removeView(windowContent);
        m_menuDrawer.getContentContainer().addView(windowContent);
        decorView.addView(m_menuDrawer);
    }

    public MenuDrawer getMenuDrawer() {
        return m_menuDrawer;
    }

    /** The activity sets the view itself; the drawer already holds the window's content. */
    public void setContentView(View view) {
    }

    public void setMenuView(View view) {
        m_menuDrawer.getMenuContainer().removeAllViews();
        m_menuDrawer.getMenuContainer().addView(view);
    }

    public void toggleMenu() {
        m_menuDrawer.setMenuVisible(!m_menuDrawer.isMenuVisible());
    }

    public void closeMenu() {
        m_menuDrawer.setMenuVisible(false);
    }

    public boolean isMenuVisible() {
        return m_menuDrawer.isMenuVisible();
    }
}
