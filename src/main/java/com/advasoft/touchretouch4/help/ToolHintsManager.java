/*
 * Tracks the one hint view shown at a time: showing a hint hides the previous one, and
 * hideAllHints hides the current hint and forgets it.
 */
package com.advasoft.touchretouch4.help;

import android.view.View;

public class ToolHintsManager
{
    private static View m_hint;

    public static void showHint(View aHint) {
        hideAllHints();
        m_hint = aHint;
        aHint.setVisibility(View.VISIBLE);
    }

    public static boolean areHintsVisible() {
        return m_hint != null && m_hint.getVisibility() == View.VISIBLE;
    }

    public static void hideAllHints() {
        if (m_hint != null) {
            m_hint.setVisibility(View.GONE);
            m_hint = null;
        }
    }
}
