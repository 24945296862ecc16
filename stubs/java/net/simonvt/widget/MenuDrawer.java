/*
 * Stand-in for MenuDrawer 1.x's net.simonvt.widget.MenuDrawer (not served): the menu, hidden at first,
 * beside the content.
 */
package net.simonvt.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MenuDrawer extends LinearLayout {
    private final FrameLayout m_menuContainer;
    private final FrameLayout m_contentContainer;

    public MenuDrawer(Context context) {
        super(context);
        int menuWidth = (int) (260 * context.getResources().getDisplayMetrics().density);
        m_menuContainer = new FrameLayout(context);
        m_menuContainer.setVisibility(View.GONE);
        addView(m_menuContainer, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        m_contentContainer = new FrameLayout(context);
        addView(m_contentContainer, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }

    public void setHardwareLayerEnabled(boolean enabled) {
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    }

    FrameLayout getMenuContainer() {
        return m_menuContainer;
    }

    FrameLayout getContentContainer() {
        return m_contentContainer;
    }
}
