/*
 * Runs the main editor screen, which owns a menu overlay, two tool menu containers, a view that
 * blocks touches, and an OpenGL surface. It routes launcher shortcuts, shared or viewed images,
 * the camera and the gallery into image loading. At startup, init binds the views, and then
 * write-storage permission is checked. The shortcut or intent-image handling in
 * performPermissionDependentInitActions runs only once that permission is held. Work that needs
 * the GL surface is run on background threads that poll isGLSurfaceCreated every 50 ms and then
 * post back to the UI thread. The renderer callbacks load shader data, set margins and create the
 * tool menu, and draw blurred menu backgrounds on each frame.
 */
package com.jalbenex.objects;

import a.a.App;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.advasoft.photoeditor.ImageFileInfo;
import com.advasoft.photoeditor.ImageOptions;
import com.advasoft.photoeditor.ImagePicker;
import com.advasoft.photoeditor.OnPickImageListener;
import com.advasoft.photoeditor.SystemOperations;
import com.advasoft.photoeditor.UndoDataManager;
import com.advasoft.photoeditor.commerce.EMarkets;
import com.advasoft.photoeditor.commerce.Market;
import com.advasoft.photoeditor.enums.PEAction;
import com.advasoft.photoeditor.utils.ActivityResolver;
import com.advasoft.photoeditor.utils.PermissionManager;
import com.advasoft.touchretouch4.MainMenu;
import com.advasoft.touchretouch4.Settings;
import com.advasoft.touchretouch4.TR4ShortcutManager;
import com.advasoft.touchretouch4.TouchRetouch4Lib;
import com.advasoft.touchretouch4.UIMenus.MainToolMenu;
import com.advasoft.touchretouch4.UIMenus.PhotoEditorActivity;
import com.advasoft.touchretouch4.UIMenus.UIMenu;
import com.advasoft.touchretouch4.help.ToolHintsManager;
import com.main.sdk_removeobject.R;
import com.main.sdk_removeobject.Stats;
import com.pdfeditor.DialogRateApp;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

/**
 * The activity is its own image-pick listener, GL renderer and touch listener, so the picker, the
 * GL view and the lock view all call back into this one object.
 */
public class MainActivity extends PhotoEditorActivity
        implements OnPickImageListener, GLSurfaceView.Renderer,
        View.OnClickListener, View.OnTouchListener
{

    private Dialog m_dialog;
    /**
     * Both menu roots are found in init and exposed through getMainToolMenuRoot and
     * getToolMenuRoot.
     */
    private ViewGroup m_tools_main_menu_root;
    private ViewGroup m_tool_menu_root;
    /**
     * The visibility of this view is the lock state: VISIBLE means locked, and isScreenLocked
     * reads nothing else.
     */
    private View m_lock_screen;
    private GLSurfaceView m_gl_view;
    /**
     * Set in onImagePicked when no tool menu exists or the launch came from a share, so the image
     * can be picked up later through checkIsNewImageLoaded; this class never resets it.
     */
    protected boolean m_is_new_image_loaded;
    /**
     * Measured in dp: init derives it from display metrics, and onConfigurationChanged compares it
     * with the new configuration.
     */
    private int m_smallest_screen_width;
    private Locale m_current_locale;
    protected MainMenu m_main_menu;
    /**
     * True when the launch was handled by a shortcut action or by an image in the intent; it
     * suppresses the start animations and stops the tool menu's onImagePicked call.
     */
    private boolean m_started_via_share;
    /**
     * Set by onNewIntent and never cleared here; it marks the activity as already running, which
     * changes how the shortcut actions behave.
     */
    private boolean m_on_new_intent;

    static {
        // Runs once when the class loads, before any instance exists, so the native library and
        // market are set up before onCreate calls into them.
        SystemOperations.setApplication("TouchRetouch", 2);
        SystemOperations.loadLibrary();

        Market.set(EMarkets.GOOGLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.onResume();
    }

    @Override
    public void onBackPressed() {
        // Because of the short-circuit &&, countBack advances its counter only while the rate
        // dialog is eligible; the back handling below still runs after the dialog is shown.
        if(DialogRateApp.isShowRate(this) && countBack(this)) {
            DialogRateApp.showRateBackPressed(this);
        }
        // The back press is consumed in priority order: visible hints first, then the main menu,
        // then the editor, and the editor only while the screen is not locked.
        if (ToolHintsManager.areHintsVisible()) {
            ToolHintsManager.hideAllHints();
        }
        else if (m_main_menu.isVisible()){
            // If hideInfo does not consume the press, the session is saved when an image is loaded
            // and the activity handles back normally.
            if (!m_main_menu.hideInfo()) {
                saveStateToSessionIfImageLoaded();
                super.onBackPressed();
            }
        }
        else if (!isScreenLocked()) {
            if (isImageLoaded()) {
                // The tool menu gets the first chance at the press; the main menu is brought back
                // only if the tool menu is absent or did not process it.
                if (getMainToolMenu() == null || !getMainToolMenu().onBackPressedProcessed()) {
                    updateMainMenu();
                    m_main_menu.show(R.anim.background_floating_material_dark);
                }
            }
            else {
                // With no image loaded there is no editor to return to, so the main menu is always
                // shown.
                m_main_menu.show(R.anim.background_floating_material_dark);
            }
        }
    }

    // Returns true on every third call, counting the stored back presses.
    private boolean countBack(Activity aActivity) {
        boolean result = true;
        SharedPreferences sharedPreferences = aActivity.getSharedPreferences("COUNT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Trace: stored 0 writes 1 and returns true, 1 writes 2 and returns false, 2 writes 3 and
        // returns false, and 3 gives 3%3==0, so it writes 1 and returns true again.
        int count = sharedPreferences.getInt("COUNT_DOWN", 0);
        if (count%3 == 0) {
            editor.putInt("COUNT_DOWN", 1);
            editor.commit();
        }
        else {
            editor.putInt("COUNT_DOWN", count + 1);
            editor.commit();
            result = false;
        }
        return  result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        SystemOperations.d("onCreate 1");
        super.onCreate(savedInstanceState);
        SystemOperations.d("onCreate 2");
        // The navigation-hiding layout is used when the system auto-hides the navigation bar.
        setContentView(SystemOperations.isNavigationBarAutoHideEnabled() ? com.advasoft.touchretouch4.R.layout.activity_main_navigation_hider :  com.advasoft.touchretouch4.R.layout.activity_main);

        Stats.init(this);

        SystemOperations.d("onCreate 3");
        // init must come before the permission branch, because that branch uses m_main_menu.
        init();

        boolean has_permission =
                PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, the shortcut and intent handling waits for
        // onRequestPermissionsResult.
        if (!has_permission) {
            PermissionManager.requestPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST);
        }
        else {
            // Multi-window mode exists only from API 24, so the status bar and menu layout are
            // adjusted only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manageStatusBarVisibility(isInMultiWindowMode());
                m_main_menu.updateUIInMultiWindow(isInMultiWindowMode());
            }

            performPermissionDependentInitActions();

            TR4ShortcutManager.addOpenShortcut(this, getClass());
        }
    }

    @Override
    protected void onNewIntent(Intent aIntent) {
        // setIntent must come first, because onNewShortCutIntent reads getIntent rather than the
        // argument.
        setIntent(aIntent);
        m_on_new_intent = true;

        // Shortcut extras are handled first; only otherwise is a SEND or VIEW action treated as an
        // incoming image.
        if (!onNewShortCutIntent() &&
                (aIntent.getAction() == Intent.ACTION_SEND || aIntent.getAction() == Intent.ACTION_VIEW)) {

            // If the image cannot be taken from the intent, the user sees a toast and the activity
            // finishes with RESULT_CANCELED.
            if (!processImageFromExtras(aIntent)) {
                String message = getString(com.intuit.sdp.R.string.give_us_a_review_landmine_main_layout);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Handles launcher shortcut intents on API 25 and above by checking the extras OPEN_GALLERY,
     * CONTINUE and CLEAR_CACHE in that order, with the first match winning. Returns true when one
     * was handled and stores that in m_started_via_share; below API 25 it returns false and leaves
     * the flag unchanged.
     */
    private boolean onNewShortCutIntent() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            Intent intent = getIntent();
            if ((intent != null && intent.getAction() == Intent.ACTION_MAIN) ||
                    (intent.getAction() == Intent.ACTION_MAIN && m_on_new_intent)) {
                if (intent.getBooleanExtra("OPEN_GALLERY", false)) {
                    openPictureFromLibrary();
                    updateMainMenu();
                    // The start animation plays only on a cold launch; a shortcut delivered to a
                    // running activity skips it.
                    if (!m_on_new_intent) {
                        m_main_menu.playStartAnimation();
                    }
                    result = true;
                } else if (intent.getBooleanExtra("CONTINUE", false)) {
                    // If the activity is already running or an image is loaded, the editor is just
                    // revealed; otherwise the last session must be restored once GL is ready.
                    if (m_on_new_intent || isImageLoaded()) {
                        m_main_menu.hide(R.anim.abc_search_url_text_selected);
                        showEditor(R.anim.accent_material_dark);
                    } else {
                        // Wait for the GL surface before restoring the session
                        new Thread() {
                            @Override
                            public void run() {
                                while (!isGLSurfaceCreated()) {
                                    try {
                                        // The polling interval is 50 ms; an interrupt is logged
                                        // and the loop keeps waiting.
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        SystemOperations.e("onNewShortCutIntent " + e);
                                        e.printStackTrace();
                                    }
                                }
                                // createMainToolMenu runs before restoreLastSession, so a tool
                                // menu exists when the restored image reaches onImageLoaded.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        createMainToolMenu();
                                        restoreLastSession();
                                    }
                                });
                            }
                        }.start();
                    }
                    result = true;
                } else if (intent.getBooleanExtra("CLEAR_CACHE", false)) {
                    // On a running activity, the main menu is brought back if it was hidden,
                    // because the work it leads to is being removed.
                    if (m_on_new_intent && !m_main_menu.isVisible()) {
                        m_main_menu.show(R.anim.background_floating_material_dark);
                    }
                    // The continue button is hidden because there will be no previous work to
                    // continue.
                    m_main_menu.hideContinueButton();
                    new Thread() {
                        @Override
                        public void run() {
                            while (!isGLSurfaceCreated()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This override of removeLastWork also disables the extra
                                    // shortcuts that onImageLoaded added.
                                    removeLastWork();
                                    m_main_menu.playStartAnimation();
                                    m_main_menu.playProductLogoAnimation();
                                }
                            });

                        }
                    }.start();
                    result = true;
                }
            }
            m_started_via_share = result;
            SystemOperations.d("TST onNewShortCutIntent = " + result);
        }

        return result;
    }

    /**
     * Runs only once storage permission is held. A shortcut action takes precedence; otherwise any
     * image in the launch intent is processed, and success marks the launch as a share.
     */
    protected void performPermissionDependentInitActions() {
        if (!onNewShortCutIntent()) {
            updateMainMenu();
            m_started_via_share = processImageFromExtras(getIntent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Empty result arrays mean the request was interrupted. The storage request is asked
        // again, while other interrupted requests are dropped.
        if (permissions.length == 0 || grantResults.length == 0) {
            if (requestCode == PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST) {
                PermissionManager.requestPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST);
            }
            return;
        }
        if (requestCode == PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST) {
            // The JUnit assert throws if the first permission is not the one requested.
            Assert.assertEquals(permissions[0], Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performPermissionDependentInitActions();
                TR4ShortcutManager.addOpenShortcut(this, getClass());
            } else {
                // Denying storage closes the activity, because none of the permission-dependent
                // setup can run.
                finish();
            }
        } else if (requestCode == PermissionManager.CAMERA_REQUEST) {
            Assert.assertEquals(permissions[0], Manifest.permission.CAMERA);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The camera pick that was waiting for this permission is retried now that it is
                // granted.
                openPictureFromCamera();
            }
        }
    }

    /**
     * Also called again from onConfigurationChanged when the smallest width changes, so it
     * rebuilds MainMenu and re-binds every view and listener.
     */
    protected void init() {
        ViewGroup main_menu_view = findViewById(com.advasoft.touchretouch4.R.id.view_main_menu);
        m_main_menu = new MainMenu(this, main_menu_view);
        m_tools_main_menu_root = findViewById(com.advasoft.touchretouch4.R.id.toolsMainMenuLayout);
        m_tool_menu_root = findViewById(com.advasoft.touchretouch4.R.id.toolMenuLayout);
        m_lock_screen = findViewById(com.advasoft.touchretouch4.R.id.lockScreen);
        m_lock_screen.setOnTouchListener(this);
        m_gl_view = findViewById(com.advasoft.touchretouch4.R.id.glViewEditor);
        m_gl_view.setOnTouchListener(this);
        initGLView(m_gl_view);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            m_current_locale = getResources().getConfiguration().getLocales().get(0);
        }
        else {
            m_current_locale = getResources().getConfiguration().locale;
        }

        DisplayMetrics m = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(m);
        // Example: a 1080x2340 px screen at density 2.625 gives min 1080 / 2.625 = 411 dp.
        m_smallest_screen_width = (int) (Math.min(m.widthPixels, m.heightPixels) / m.density);
    }

    protected void updateMainMenu()
    {
        // The continue button is offered when an image is loaded or a saved session can be
        // continued.
        if (isImageLoaded() || shouldShowContinueButton()) {
            m_main_menu.showContinueButton();
        }
    }

    public ViewGroup getMainToolMenuRoot() {
        return m_tools_main_menu_root;
    }
    @Override
    protected ViewGroup getToolMenuRoot() {
        return m_tool_menu_root;
    }

    protected GLSurfaceView getGLView() {
        return m_gl_view;
    }

    @Override
    public void onConfigurationChanged(Configuration new_config)
    {
        // The main menu is notified both before and after the base class applies the new
        // configuration.
        m_main_menu.onConfigurationGoingToChange(new_config);

        super.onConfigurationChanged(new_config);

        m_main_menu.onConfigurationChanged(new_config);

        Locale new_locale =  null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new_locale = new_config.getLocales().get(0);
            m_main_menu.updateUIInMultiWindow(isInMultiWindowMode());
        } else {
            new_locale = new_config.locale;
        }

        if (!m_current_locale.equals(new_locale)) {
            SystemOperations.d("onConfigurationChanged " + "User changed locale to = " + new_locale + " previous = " + m_current_locale);

            m_current_locale = new_locale;
            recreate();

            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // init recomputes the width from display metrics, but the stored value is then replaced by
        // the configuration's dp value, so later comparisons use that value.
        if (Math.min(new_config.screenWidthDp, new_config.screenHeightDp) != m_smallest_screen_width) {
            init();
            updateMainMenu();
            m_main_menu.showProductLogo();
            m_smallest_screen_width = Math.min(new_config.screenWidthDp, new_config.screenHeightDp);
            SystemOperations.d("MW smallestScreenWidthDp = " + m_smallest_screen_width);
        }

    }


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {

        super.onMultiWindowModeChanged(isInMultiWindowMode);

        manageStatusBarVisibility(isInMultiWindowMode);
        SystemOperations.d("MW onMultiWindowModeChanged isInMultiWindowMode = " + isInMultiWindowMode);
    }

    /**
     * Multi-window mode drops fullscreen and tints the status bar; otherwise the window returns to
     * fullscreen. setStatusBarColor needs API 21, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    private void manageStatusBarVisibility(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(getResources().getColor(R.color.Base_Widget_AppCompat_Button_Small));
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public int getSmallestScreenWidth() {
        return m_smallest_screen_width;
    }

    public boolean isThisASmallTablet() {
        return isThisASmallTablet(this);
    }

    /**
     * The cast requires aContext to be an Activity. Example: 1080x1920 px at density 3.0 gives a
     * diagonal of ceil(2202.9) = 2203 px, and 2203 / 480 = 4.59 inches, so the result is true.
     */
    public static boolean isThisASmallTablet(Context aContext) {
        boolean result = false;

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) aContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width_in_pixels = metrics.widthPixels;
        int height_in_pixels = metrics.heightPixels;
        int diag_pixels = (int) Math.ceil((Math.sqrt(width_in_pixels * width_in_pixels + height_in_pixels * height_in_pixels )));

        // Screen diagonal in inches
        float diag_size = diag_pixels / (metrics.density * DisplayMetrics.DENSITY_DEFAULT);

        // Any screen under 7.5 inches diagonal counts as small.
        result = diag_size < 7.5;

        return result;
    }

    public int getTotalRAM() {
        return SystemOperations.getTotalRAM();
    }

    public void openPictureFromCamera() {
        boolean has_permission =
                PermissionManager.checkPermission(this, Manifest.permission.CAMERA);

        if (!has_permission) {
            // The camera pick is retried from onRequestPermissionsResult once the user grants the
            // permission.
            PermissionManager.requestPermission(this,
                    Manifest.permission.CAMERA, PermissionManager.CAMERA_REQUEST);
        }
        else {
            m_main_menu.startLongOperation();
            ImagePicker.startPickFromCamera(this, this);
            m_main_menu.finishLongOperation();
        }
    }


    /**
     * The result goes to the base class through onActivityResult, which here additionally handles
     * only cancellation.
     */
    public void openPictureFromLibrary() {
        SystemOperations.d("openPictureFromLibrary");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, ImagePicker.GALLERY_REQUEST);
    }

    /**
     * The screen is locked and the GL thread started on the UI thread. The native restore then
     * runs on the GL thread, which reads the last session id (default -1) and its image;
     * onImageLoaded runs only if that image exists, otherwise just the progress is hidden.
     */
    public void restoreLastSession()
    {
        lockScreen();
        m_main_menu.hide(R.anim.abc_search_url_text_selected);
        runGLThread();
        m_gl_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_main_menu.showProgress();
                TouchRetouch4Lib.restoreLastSession();

                m_main_menu.hideProgress();
                restoreMenuState();

                int session_id = Settings.getLastSessionId(MainActivity.this, -1);

                ImageFileInfo image_info = Settings.getSessionImageItem(MainActivity.this, session_id);

                if (image_info != null) {
                    onImageLoaded(image_info);
                }
                else {
                    hideProgress();
                }
            }
        });
    }

    public boolean isScreenLocked() {
        return m_lock_screen.getVisibility() == View.VISIBLE;
    }

    /**
     * Posting to the UI thread lets GL and background threads lock and unlock the screen.
     */
    @Override
    public void lockScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_lock_screen.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void unlockScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_lock_screen.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The progress methods synchronize on the activity, as onTouch and the logging stubs do, so
     * progress updates and touches from different threads do not overlap.
     */
    @Override
    public synchronized void showProgress() {
        showToolProgress();
    }

    @Override
    public synchronized void hideProgress() {
        hideToolProgress();
    }

    @Override
    public synchronized void notifyProgress(float aProgress) {
        notifyToolProgress(aProgress);
        SystemOperations.d("Progress " + aProgress + " %");
        // Progress goes to both the tool menu and the main menu, because either may be on screen.
        m_main_menu.notifyProgress(aProgress);
    }

    /**
     * The editor is the GL view's parent; the animation plays only when the editor was not already
     * visible, so repeated calls do not replay it.
     */
    public void showEditor(final int aAnimRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View editor = (View) m_gl_view.getParent();
                if (editor.getVisibility() != View.VISIBLE) {
                    editor.setVisibility(View.VISIBLE);
                    editor.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, aAnimRes));
                }
            }
        });
    }

    /**
     * Unlike showEditor, this animates even if the editor is already hidden.
     */
    public void hideEditor(final int aAnimRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View editor = (View) m_gl_view.getParent();
                editor.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, aAnimRes));
                editor.setVisibility(View.GONE);
            }
        });
    }


    protected synchronized void showZoomInfo(int aPers)
    {
        SystemOperations.d("TODO: showZoomInfo");
    }

    protected synchronized void showCaptionOnTheUIThread(String title)
    {
        SystemOperations.d("TODO: showCaptionOnTheUIThread");
    }

    protected synchronized void downloadExpansionFile(String aReason) {
        SystemOperations.d("TODO: downloadExpansionFile");
    }

    protected synchronized void downloadExpansionFileWithDialog(
           String aReason) {
        SystemOperations.d("TODO: downloadExpansionFileWithDialog");
    }

    protected void showNeedToApplyChangesDialog()
    {
        SystemOperations.d("TODO: showNeedToApplyChangesDialog");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery result ends the busy state started for the pick.
        if (resultCode == Activity.RESULT_CANCELED) {
            m_main_menu.finishLongOperation();
        }
    }

    /**
     * UI work is posted with runOnUiThread, so this callback may arrive on any thread. Image
     * decoding then runs on a separate thread so the editor can appear first.
     */
    @Override
    public void onImagePicked(final String path, final ImageOptions options)
    {
        SystemOperations.d("MainActivity onImagePicked start");
        m_main_menu.finishLongOperation();
        SystemOperations.d("MainActivity onImagePicked 1");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemOperations.d("MainActivity onImagePicked 2");
                runGLThread();
                SystemOperations.d("MainActivity onImagePicked 3");
                switchMenu(1, false);
                SystemOperations.d("MainActivity onImagePicked 4");
                m_main_menu.hide();
                SystemOperations.d("MainActivity onImagePicked 5");
                showEditor(R.anim.abc_primary_text_material_dark);
                SystemOperations.d("MainActivity onImagePicked 6");
                // A shared launch, or a missing tool menu, defers the tool menu's handling by
                // setting m_is_new_image_loaded instead.
                if (getMainToolMenu() != null && !m_started_via_share) {
                    getMainToolMenu().onImagePicked();
                } else {
                    m_is_new_image_loaded = true;
                }

                new Thread() {
                    @Override
                    public void run() {
                        SystemOperations.d("MainActivity onImagePicked 7");
                        processImagePath(path, options);
                        SystemOperations.d("MainActivity onImagePicked 8");
                    }
                }.start();
                SystemOperations.d("MainActivity onImagePicked 9");
            }
        });

        SystemOperations.d("MainActivity onImagePicked end");
    }

    /**
     * Called from the GL thread by restoreLastSession, so the tool menu notification is posted to
     * the UI thread.
     */
    @Override
    public void onImageLoaded(ImageFileInfo image_info) {
        super.onImageLoaded(image_info);
        m_main_menu.hide(R.anim.abc_search_url_text_selected);
        m_main_menu.setThumbnail();
        hideProgress();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getMainToolMenu() != null) {
                    getMainToolMenu().onImageLoaded();
                }
            }

        });

        // These extra shortcuts stay enabled until removeLastWork disables them.
        TR4ShortcutManager.addShortcuts(TR4ShortcutManager.getAdditionalButtonsIDs(), this, getClass());
    }

    @Override
    public void onError(final Exception e)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_main_menu.finishLongOperation();
                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                SystemOperations.d(e.getMessage());
            }
        });
    }


    @Override
    public void onClick(View v) { }

    // The lock screen swallows all touches
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        // Touches on any other view, such as the GL view, go to the base class handling.
        return v == m_lock_screen ? true : super.onTouch(v, event);
    }

    @Override
    public void onNeedToStartActivity(Activity current, Intent intent) {
        // Requests without an explicit code use 302.
        startActivityForResult(intent, 302);
    }

    @Override
    public void onNeedToStartActivity(Activity current, Intent intent, int reques_code) {
        startActivityForResult(intent, reques_code);
    }

    protected void onHintPosChanged(int x0, int y0, int width, int height)
    {
        SystemOperations.d("onHintPosChanged");
    }

    /**
     * Each raw resource is passed to setShaderBinData under its resource entry name.
     * onSurfaceCreated calls this before the base class, so the data is already set when the base
     * surface setup runs.
     */
    public void loadShadersFromResources() {
        Resources resources = getResources();
        Context context = getApplicationContext();

        final int [] files = {
                R.raw.abc_btn_colored_material,
                R.raw.abc_btn_default_mtrl_shape
        };

        for (int i = 0; i < files.length; ++i) {
            int id = files[i];
            String name = resources.getResourceEntryName(id);
            byte[] resource_data = SystemOperations.getByteArayForResource(id, context);
            int array_size = resource_data.length;
            setShaderBinData(name, resource_data, array_size);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        loadShadersFromResources();
        super.onSurfaceCreated(gl, config);

    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Each surface change sets margins, replays the start animation and calls
        // createMainToolMenu again.
        super.onSurfaceChanged(gl, width, height);

        int left = 0, top = 0, right = 0, bottom = 0;

        MainToolMenu tool_menu = getMainToolMenu();
        // With the tool panels visible, equal top and bottom margins of one dimension are
        // reserved; otherwise all margins stay zero.
        if (tool_menu != null && tool_menu.isPanelsVisible()) {
            bottom = Math.round(getResources().getDimension(com.google.firebase.R.dimen.notification_template_big_media_custom));
            top = bottom;
        }

        setMargins(left, top, right, bottom);

        SystemOperations.d("Test onSurfaceChanged setMargins = " + left +  " " + top + " " + right + " " + bottom);
        playStartAnimation();
        createMainToolMenu();
    }

    protected void playStartAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A shared launch skips the animations, but the product logo is shown in either
                // case.
                if (!m_started_via_share) {
                    m_main_menu.playStartAnimation();
                    m_main_menu.playProductLogoAnimation();
                }
                m_main_menu.showProductLogo();
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        super.onDrawFrame(gl);
        drawBlurredBg(gl);
    }

    /**
     * Runs on the GL thread every frame. For each menu rectangle, it advances the rectangle's
     * animated bounds to the current uptime, clips them to the screen, and draws the blurred
     * texture there. The texture is freed after the loop.
     */
    protected void drawBlurredBg(GL10 aGL) {

        if (UIMenu.drawBlurredBackground()) {

            DisplayMetrics display_metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(display_metrics);

            int tex = TouchRetouch4Lib.getBlurredScreenTexture();
            UIMenu.RectF rects [] = UIMenu.getAllMenusRects();

            for (UIMenu.RectF rect: rects) {
                if(rect == null) continue;

                // Each rectangle is locked while its bounds are updated and read, so a concurrent
                // change to them cannot interleave.
                synchronized (rect) {
                    long cur_time_millisec = SystemClock.uptimeMillis();

                    rect.updateBounds(cur_time_millisec);

                    clipToFitScreen(rect, display_metrics.widthPixels, display_metrics.heightPixels);

                    TouchRetouch4Lib.drawBlurredBg(tex, rect.left, rect.top, rect.right, rect.bottom);
                }
            }

            TouchRetouch4Lib.freeBlurredScreenTexture();
        }
    }

    /**
     * Clamps each edge into [0, width] or [0, height]; for example, left -20 and right 1200 on a
     * 1080 px screen become 0 and 1080.
     */
    protected void clipToFitScreen(UIMenu.RectF aRect, int aWidth, int aHeight)
    {
        aRect.left = Math.max(0, Math.min(aRect.left, aWidth));
        aRect.right = Math.max(0, Math.min(aRect.right, aWidth));
        aRect.top = Math.max(0, Math.min(aRect.top, aHeight));
        aRect.bottom = Math.max(0, Math.min(aRect.bottom, aHeight));
    }

    /**
     * Answers two native queries here, the interface parameter lookup and a maximum tap size of
     * 50, and passes every other action to the base class.
     */
    @Override
    protected double onAction(double aDefault, int aAction, double aFirst,
                              double aSecond) {

        double result;

        if (aAction == PEAction.KGetInterfaceParameter.getId()) {
            int id = (int) aFirst;
            result = getInterfaceParameter(id);
        }
        else if (aAction == PEAction.KGetMaxTapSize.getId()) {
            result = 50;
        } else {
            result = super.onAction(aDefault, aAction, aFirst, aSecond);
        }
        return result;
    }

    @Override
    protected void onPause() {
        // The resolver cache is cleared before the base onPause runs.
        ActivityResolver.clearCache();
        App.onPause();
        super.onPause();
    }

    @Override
    public void finish() {
        // The wait happens after super.finish and blocks the thread that called finish, polling
        // every 50 ms.
        super.finish();

        // Wait until pending undo data has been written
        while (UndoDataManager.isWorking(false)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                SystemOperations.e("finish " + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The process is killed before super.onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    public void changeHelpButtonStateIfNeeded() {

    }

    @Override
    protected void showStorageMemoryWarning() {

    }

    public void showHelpForTheFirstTime() {

    }

    @Override
    public void onFileSaved() {

    }

    @Override
    public void goHome() {

    }

    @Override
    public void onResetParameters() {

    }

    public boolean checkIsNewImageLoaded() {
        return m_is_new_image_loaded;
    }

    /**
     * INVISIBLE keeps the view's layout space, while hideEditor removes the editor parent with
     * GONE.
     */
    public void showGLView() {
        m_gl_view.setVisibility(View.VISIBLE);
    }

    public void hideGLView() {
        m_gl_view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void removeLastWork() {
        // This undoes the addShortcuts call made in onImageLoaded.
        super.removeLastWork();

        TR4ShortcutManager.disableShortcuts(TR4ShortcutManager.getAdditionalButtonsIDs(), this, getClass());
    }
}
