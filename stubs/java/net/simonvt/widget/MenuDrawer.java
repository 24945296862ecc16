/*
 * Stand-in for MenuDrawer 1.x's net.simonvt.widget.MenuDrawer (not served): the content over the menu,
 * slid aside to show it.
 */
package net.simonvt.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MenuDrawer extends FrameLayout {
    private final int m_menuWidth;
    private final FrameLayout m_menuContainer;
    private final FrameLayout m_contentContainer;

    public MenuDrawer(Context context) {
        super(context);
        m_menuWidth = (int) (260 * context.getResources().getDisplayMetrics().density);
        m_menuContainer = new FrameLayout(context);
        m_menuContainer.setVisibility(View.GONE);
        addView(m_menuContainer, new FrameLayout.LayoutParams(m_menuWidth, FrameLayout.LayoutParams.MATCH_PARENT));
        m_contentContainer = new FrameLayout(context);
        addView(m_contentContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setHardwareLayerEnabled(boolean enabled) {
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    }

    void setMenuVisible(boolean visible) {
        m_menuContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        m_contentContainer.setTranslationX(visible ? m_menuWidth : 0);
    }

    boolean isMenuVisible() {
        return m_menuContainer.getVisibility() == View.VISIBLE;
    }

    FrameLayout getMenuContainer() {
        return m_menuContainer;
    }

    FrameLayout getContentContainer() {
        return m_contentContainer;
    }
}
