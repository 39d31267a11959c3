/*
 * Base activity that ties the Android views to the native engine in TouchRetouch4Lib. As the
 * GLSurfaceView renderer it forwards surface events and frames to the engine, queues touches and
 * image loads onto the GL thread, and posts view changes to the UI thread. Pictures arrive through
 * ImagePicker callbacks, are loaded by processImagePath and end in onImageLoaded, which records
 * the last work in Settings. Subclasses supply the views, progress display and screen locking
 * through the abstract methods.
 */
package com.advasoft.touchretouch4.UIMenus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.advasoft.photoeditor.ImageFileInfo;
import com.advasoft.photoeditor.ImageOptions;
import com.advasoft.photoeditor.ImagePicker;
import com.advasoft.photoeditor.OnPickImageListener;
import com.advasoft.photoeditor.UndoDataManager;
import com.advasoft.touchretouch4.R;
import com.advasoft.touchretouch4.Settings;
import com.advasoft.touchretouch4.TouchRetouch4Lib;
import com.advasoft.touchretouch4.help.ToolHintsManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class PhotoEditorActivity extends Activity
        implements OnPickImageListener, GLSurfaceView.Renderer
{
    private GLSurfaceView m_gl_view;
    private boolean m_gl_thread_running;
    /**
     * These are volatile because they are written on the GL or a worker thread and read on others.
     */
    private volatile boolean m_gl_surface_created;
    private volatile boolean m_image_loaded;
    private volatile MainToolMenu m_main_tool_menu;
    /**
     * Id of the active tool, where 0 is the main tool menu; it is package-visible so MainToolMenu
     * can read it for back handling.
     */
    volatile int m_current_menu;
    // By id: 0 to 3 the margins (left, top, right, bottom), 4 and 5 the surface's width and height.
    private final double[] m_interface_parameters = new double[6];

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        ToolHintsManager.hideAllHints();
    }

    protected void initGLView(GLSurfaceView aView) {
        m_gl_view = aView;
    }

    // Starts the GL thread that queueEvent runs on; the renderer can be set once only.
    protected synchronized void runGLThread() {
        if (!m_gl_thread_running) {
            // The client version must be set before setRenderer, which starts the thread; OpenGL
            // ES 2 is requested.
            m_gl_view.setEGLContextClientVersion(2);
            m_gl_view.setRenderer(this);
            m_gl_thread_running = true;
        }
    }

    public boolean isGLSurfaceCreated() {
        return m_gl_surface_created;
    }

    @Override
    public void onSurfaceCreated(GL10 aGL, EGLConfig aConfig) {
        TouchRetouch4Lib.onSurfaceCreated();
        m_gl_surface_created = true;
    }

    @Override
    public void onSurfaceChanged(GL10 aGL, int aWidth, int aHeight) {
        m_interface_parameters[4] = aWidth;
        m_interface_parameters[5] = aHeight;
        TouchRetouch4Lib.onSurfaceChanged(aWidth, aHeight);
    }

    @Override
    public void onDrawFrame(GL10 aGL) {
        TouchRetouch4Lib.onDrawFrame();
    }

    protected void setShaderBinData(String aName, byte[] aData, int aSize) {
        TouchRetouch4Lib.setShaderBinData(aName, aData, aSize);
    }

    protected void setMargins(int aLeft, int aTop, int aRight, int aBottom) {
        m_interface_parameters[0] = aLeft;
        m_interface_parameters[1] = aTop;
        m_interface_parameters[2] = aRight;
        m_interface_parameters[3] = aBottom;
        TouchRetouch4Lib.setMargins(aLeft, aTop, aRight, aBottom);
    }

    protected double getInterfaceParameter(int aId) {
        // Ids outside 0 to 5 throw ArrayIndexOutOfBoundsException.
        return m_interface_parameters[aId];
    }

    protected double onAction(double aDefault, int aAction, double aFirst, double aSecond) {
        // Answers every action with the given default; subclasses may override this.
        return aDefault;
    }

    public boolean onTouch(View aView, MotionEvent aEvent) {
        // The values are copied out now because the event object is reused once dispatch returns,
        // before the queued runnable runs.
        final int action = aEvent.getActionMasked();
        final float x = aEvent.getX();
        final float y = aEvent.getY();
        // The first touch starts the GL thread if it is not running yet, because queueEvent needs
        // it.
        runGLThread();
        m_gl_view.queueEvent(() -> TouchRetouch4Lib.onTouch(action, x, y));
        return true;
    }

    protected boolean processImageFromExtras(Intent aIntent) {
        // ACTION_SEND carries the picture in EXTRA_STREAM and ACTION_VIEW carries it in the data
        // URI; any other action gives false.
        Uri uri = Intent.ACTION_SEND.equals(aIntent.getAction())
                ? aIntent.getParcelableExtra(Intent.EXTRA_STREAM)
                : Intent.ACTION_VIEW.equals(aIntent.getAction()) ? aIntent.getData() : null;
        if (uri == null) {
            return false;
        }
        // The result comes back through this activity's OnPickImageListener methods, possibly
        // after the picture is copied into the cache.
        ImagePicker.pickFromUri(this, uri, this);
        return true;
    }

    // Runs on a worker thread; the engine loads the picture on the GL thread.
    protected void processImagePath(final String aPath, final ImageOptions aOptions) {
        // Cleared first so isImageLoaded reports false while the new picture loads.
        m_image_loaded = false;
        showProgress();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size is read, not the pixels; if decoding fails, outWidth and outHeight are -1.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(aPath, bounds);
        final ImageFileInfo image_info = new ImageFileInfo(aPath, bounds.outWidth, bounds.outHeight);
        notifyProgress(50);
        // Loading, progress 100 and onImageLoaded run in that order on the GL thread, after any
        // touches already queued.
        m_gl_view.queueEvent(() -> {
            TouchRetouch4Lib.loadImage(aPath, aOptions.rotation);
            notifyProgress(100);
            onImageLoaded(image_info);
        });
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Camera and gallery results go to ImagePicker, which acts only on its own request codes.
        ImagePicker.onActivityResult(this, aRequestCode, aResultCode, aData, this);
    }

    public void onImageLoaded(ImageFileInfo aImageInfo) {
        // Called on the GL thread; the flag is set before the last work is saved and the editor is
        // shown.
        m_image_loaded = true;
        Settings.setLastWork(this, aImageInfo);
        showEditor(R.anim.accent_material_dark);
    }

    public boolean isImageLoaded() {
        return m_image_loaded;
    }

    public void switchMenu(final int aId, final boolean aAnimate) {
        // The field and the engine's tool change on the calling thread; only the views wait for
        // the UI thread.
        m_current_menu = aId;
        TouchRetouch4Lib.setActiveTool(aId);
        runOnUiThread(() -> {
            ViewGroup root = getToolMenuRoot();
            // Menu 0 hides the tool menu root; any other id shows it, animated if asked, together
            // with its hint.
            root.setVisibility(aId == 0 ? View.GONE : View.VISIBLE);
            if (aId != 0) {
                if (aAnimate) {
                    root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.accent_material_dark));
                }
                ToolHintsManager.showHint(root.findViewById(R.id.toolHint));
            }
        });
    }

    // The screen stays locked while the tool progress shows.
    public void showToolProgress() {
        lockScreen();
        updateToolProgress(View.VISIBLE, 0);
    }

    public void notifyToolProgress(float aProgress) {
        // -1 leaves the visibility alone, because updateToolProgress sets it only for values of 0
        // or more.
        updateToolProgress(-1, aProgress);
    }

    public void hideToolProgress() {
        updateToolProgress(View.GONE, 0);
        unlockScreen();
    }

    private void updateToolProgress(final int aVisibility, final float aProgress) {
        runOnUiThread(() -> {
            ProgressBar progress = findViewById(R.id.toolProgress);
            progress.setProgress(Math.round(aProgress));
            // View.VISIBLE and View.GONE are both 0 or more, so only the -1 sentinel skips this
            // step.
            if (aVisibility >= 0) {
                progress.setVisibility(aVisibility);
            }
        });
    }

    public boolean shouldShowContinueButton() {
        // True when Settings still holds a picture for the stored session id.
        return Settings.getSessionImageItem(this, Settings.getLastSessionId(this, -1)) != null;
    }

    public void saveStateToSessionIfImageLoaded() {
        if (m_image_loaded) {
            // The menu is read now, so a menu switch after this call does not change what is
            // saved.
            final int menu = m_current_menu;
            // Saving runs on an UndoDataManager thread, and isWorking(true) waits for it to
            // finish.
            UndoDataManager.write(() -> {
                TouchRetouch4Lib.saveSession();
                Settings.setMenuState(this, menu);
            });
        }
    }

    public void restoreMenuState() {
        switchMenu(Settings.getMenuState(this), false);
    }

    public void removeLastWork() {
        // The engine session and the stored settings are dropped together, so the continue button
        // no longer shows.
        TouchRetouch4Lib.removeSession();
        Settings.removeLastWork(this);
    }

    public void createMainToolMenu() {
        // Building a MainToolMenu replaces any earlier one in UIMenu's registry.
        m_main_tool_menu = new MainToolMenu(this);
    }

    public MainToolMenu getMainToolMenu() {
        return m_main_tool_menu;
    }

    protected abstract ViewGroup getToolMenuRoot();

    public abstract ViewGroup getMainToolMenuRoot();

    public abstract boolean checkIsNewImageLoaded();

    public abstract void showEditor(int aAnimRes);

    public abstract void lockScreen();

    public abstract void unlockScreen();

    public abstract void showProgress();

    public abstract void hideProgress();

    public abstract void notifyProgress(float aProgress);

    protected abstract void showStorageMemoryWarning();

    public abstract void onFileSaved();

    public abstract void goHome();

    public abstract void onResetParameters();
}
