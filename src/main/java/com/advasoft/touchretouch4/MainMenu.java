/*
 * Drives the start screen's views for MainActivity: button clicks call into the activity, and the
 * activity calls back to show or hide the menu, progress, logo and continue button. Every view
 * change goes through setVisibility or setOperationButtonsEnabled, which post to the UI thread, so
 * callers on any thread may use them. The continue button's thumbnail is read from the last
 * session kept in Settings.
 */
package com.advasoft.touchretouch4;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import com.advasoft.photoeditor.ImageFileInfo;
import com.jalbenex.objects.MainActivity;

// The start screen: gallery, camera, continue (the last work) and info. It is called from the GL and
// worker threads too, so view work goes to the UI thread.
public class MainMenu implements View.OnClickListener
{
    /**
     * Thumbnail edge in pixels; both the decode sample size and the drawable bounds use it.
     */
    private static final int THUMBNAIL_SIZE = 96;

    private final MainActivity m_activity;
    private final ViewGroup m_root;
    private final View m_buttons;
    private final View m_logo;
    private final View m_info_panel;
    private final Button m_continue_button;
    private final ProgressBar m_progress;
    /**
     * These are the buttons disabled during a long operation; the info button is not among them,
     * so it stays usable.
     */
    private final int[] m_operation_buttons = { R.id.galleryButton, R.id.cameraButton, R.id.continueButton };

    public MainMenu(MainActivity aActivity, ViewGroup aRoot) {
        m_activity = aActivity;
        m_root = aRoot;
        m_buttons = aRoot.findViewById(R.id.mainMenuButtons);
        m_logo = aRoot.findViewById(R.id.productLogo);
        m_info_panel = aRoot.findViewById(R.id.infoPanel);
        m_continue_button = aRoot.findViewById(R.id.continueButton);
        m_progress = aRoot.findViewById(R.id.mainMenuProgress);
        for (int id : m_operation_buttons) {
            aRoot.findViewById(id).setOnClickListener(this);
        }
        aRoot.findViewById(R.id.infoButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View aView) {
        int id = aView.getId();
        if (id == R.id.galleryButton) {
            // The gallery path disables the buttons until finishLongOperation is called, while the
            // camera path leaves them enabled.
            startLongOperation();
            m_activity.openPictureFromLibrary();
        }
        else if (id == R.id.cameraButton) {
            m_activity.openPictureFromCamera();
        }
        else if (id == R.id.continueButton) {
            // A picture already in the engine only needs the menu hidden; otherwise the last
            // session is restored.
            if (m_activity.isImageLoaded()) {
                hide(R.anim.abc_search_url_text_selected);
                m_activity.showEditor(R.anim.accent_material_dark);
            }
            else {
                m_activity.restoreLastSession();
            }
        }
        else if (id == R.id.infoButton) {
            m_info_panel.setVisibility(View.VISIBLE);
        }
    }

    public void show(int aAnimRes) {
        setVisibility(m_root, View.VISIBLE, aAnimRes);
    }

    public void hide(int aAnimRes) {
        setVisibility(m_root, View.GONE, aAnimRes);
    }

    /**
     * Hides at once, because 0 means no animation.
     */
    public void hide() {
        setVisibility(m_root, View.GONE, 0);
    }

    public boolean isVisible() {
        return m_root.getVisibility() == View.VISIBLE;
    }

    public boolean hideInfo() {
        // Returns true only when the info panel was open and is now closed, so a caller can tell
        // whether anything was closed.
        if (m_info_panel.getVisibility() != View.VISIBLE) {
            return false;
        }
        m_info_panel.setVisibility(View.GONE);
        return true;
    }

    public void showContinueButton() {
        // The thumbnail is decoded on this thread before the button is shown.
        setThumbnail();
        setVisibility(m_continue_button, View.VISIBLE, 0);
    }

    public void hideContinueButton() {
        setVisibility(m_continue_button, View.GONE, 0);
    }

    public void playStartAnimation() {
        setVisibility(m_buttons, View.VISIBLE, R.anim.background_floating_material_dark);
    }

    public void playProductLogoAnimation() {
        setVisibility(m_logo, View.VISIBLE, R.anim.accent_material_dark);
    }

    public void showProductLogo() {
        setVisibility(m_logo, View.VISIBLE, 0);
    }

    public void updateUIInMultiWindow(boolean aInMultiWindow) {
        // requestApplyInsets dispatches the insets again so the new fitsSystemWindows setting
        // takes effect.
        m_root.setFitsSystemWindows(aInMultiWindow);
        m_root.requestApplyInsets();
    }

    // Running animations stop before a configuration change; after it the logo stands where they end.
    public void onConfigurationGoingToChange(Configuration aConfig) {
        m_buttons.clearAnimation();
        m_logo.clearAnimation();
    }

    public void onConfigurationChanged(Configuration aConfig) {
        showProductLogo();
    }

    public void startLongOperation() {
        setOperationButtonsEnabled(false);
    }

    public void finishLongOperation() {
        setOperationButtonsEnabled(true);
    }

    public void showProgress() {
        setVisibility(m_progress, View.VISIBLE, 0);
    }

    public void hideProgress() {
        setVisibility(m_progress, View.GONE, 0);
    }

    public void notifyProgress(final float aProgress) {
        // Rounds to the nearest whole percent; for example 49.6 gives 50.
        m_activity.runOnUiThread(() -> m_progress.setProgress(Math.round(aProgress)));
    }

    public void setThumbnail() {
        // Asks for the last session's picture; this is null when nothing is stored, and the button
        // then keeps its old icon.
        ImageFileInfo image_info = Settings.getSessionImageItem(m_activity, Settings.getLastSessionId(m_activity, -1));
        if (image_info == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For example 4000x3000 gives 4000/96 = 41, which the decoder may round down to a power of
        // two; pictures under 192 pixels on their longer side give 1, the full size.
        options.inSampleSize = Math.max(1, Math.max(image_info.width, image_info.height) / THUMBNAIL_SIZE);
        final Bitmap thumbnail = BitmapFactory.decodeFile(image_info.path, options);
        // The result is null when the file is gone or cannot be decoded, and the button is then
        // left as it is.
        if (thumbnail == null) {
            return;
        }
        m_activity.runOnUiThread(() -> {
            BitmapDrawable drawable = new BitmapDrawable(m_activity.getResources(), thumbnail);
            // The bounds are a fixed 96x96, whatever the picture's shape.
            drawable.setBounds(0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            m_continue_button.setCompoundDrawables(drawable, null, null, null);
        });
    }

    private void setOperationButtonsEnabled(final boolean aEnabled) {
        m_activity.runOnUiThread(() -> {
            for (int id : m_operation_buttons) {
                m_root.findViewById(id).setEnabled(aEnabled);
            }
        });
    }

    private void setVisibility(final View aView, final int aVisibility, final int aAnimRes) {
        // A resource id of 0 means no animation; either way the final visibility is set at once.
        m_activity.runOnUiThread(() -> {
            if (aAnimRes != 0) {
                aView.startAnimation(AnimationUtils.loadAnimation(m_activity, aAnimRes));
            }
            aView.setVisibility(aVisibility);
        });
    }
}
