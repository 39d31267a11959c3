/*
 * Tool menu 0's panel, shown or hidden as a picture is picked and loaded; the back key returns
 * from any other tool to menu 0.
 */
package com.advasoft.touchretouch4.UIMenus;

import android.view.View;

public class MainToolMenu extends UIMenu
{
    private final PhotoEditorActivity m_activity;

    public MainToolMenu(PhotoEditorActivity aActivity) {
        super(aActivity.getMainToolMenuRoot());
        m_activity = aActivity;
        // A picture that came before this menu keeps the panels hidden until it has loaded.
        setPanelsVisible(!aActivity.checkIsNewImageLoaded() || aActivity.isImageLoaded());
    }

    public boolean onBackPressedProcessed() {
        // At menu 0 there is nothing to go back from, so the caller handles the key.
        if (m_activity.m_current_menu == 0) {
            return false;
        }
        m_activity.switchMenu(0, true);
        return true;
    }

    public void onImagePicked() {
        setPanelsVisible(false);
    }

    public void onImageLoaded() {
        setPanelsVisible(true);
    }

    private void setPanelsVisible(final boolean aVisible) {
        // The flag is set at once for UIMenu's readers on other threads, and only the view change
        // waits for the UI thread.
        m_panels_visible = aVisible;
        m_activity.runOnUiThread(() -> m_panel.setVisibility(aVisible ? View.VISIBLE : View.GONE));
    }
}
