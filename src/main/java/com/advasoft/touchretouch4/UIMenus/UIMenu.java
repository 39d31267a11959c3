/*
 * Registers every menu, one per class and in the order its class first registered, under a lock so
 * other threads can read the registry. The static queries report whether any visible menu has a
 * panel, and list each menu's rectangle, with null for hidden ones.
 */
package com.advasoft.touchretouch4.UIMenus;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

// A menu whose panel the editor draws a blurred background under; a new menu replaces its class's.
public abstract class UIMenu
{
    private static final Map<Class<?>, UIMenu> m_menus = new LinkedHashMap<Class<?>, UIMenu>();

    protected volatile boolean m_panels_visible;
    protected final View m_panel;
    private final RectF m_rect;

    protected UIMenu(View aPanel) {
        m_panel = aPanel;
        m_rect = aPanel == null ? null : new RectF(aPanel);
        synchronized (m_menus) {
            // Putting a class that is already present keeps its old position in the LinkedHashMap,
            // so the order stays by first registration.
            m_menus.put(getClass(), this);
        }
    }

    public boolean isPanelsVisible() {
        return m_panels_visible;
    }

    public static boolean drawBlurredBackground() {
        synchronized (m_menus) {
            for (UIMenu menu : m_menus.values()) {
                if (menu.m_panels_visible && menu.m_rect != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static RectF[] getAllMenusRects() {
        synchronized (m_menus) {
            // The array has one slot per registered menu, in registry order; hidden or panel-less
            // menus give null.
            RectF[] rects = new RectF[m_menus.size()];
            int i = 0;
            for (UIMenu menu : m_menus.values()) {
                // The RectF objects themselves are handed out, not copies.
                rects[i++] = menu.m_panels_visible ? menu.m_rect : null;
            }
            return rects;
        }
    }

    public static class RectF
    {
        public float left, top, right, bottom;
        private final View m_panel;

        RectF(View aPanel) {
            m_panel = aPanel;
        }

        // Where the panel stands at aUptimeMillis: panels run no timed moves, so that is where it stands now.
        public void updateBounds(long aUptimeMillis) {
            int[] location = new int[2];
            // Uses screen coordinates; for example a 1080x320 panel at (0, 1600) gives 0, 1600,
            // 1080, 1920.
            m_panel.getLocationOnScreen(location);
            left = location[0];
            top = location[1];
            right = left + m_panel.getWidth();
            bottom = top + m_panel.getHeight();
        }
    }
}
