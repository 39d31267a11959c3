/*
 * Robolectric tests that drive MainActivity through the Host helpers. Each test plays the user,
 * the permission dialog and the GL thread, calls settle so background work finishes, and then
 * checks three things: which views are shown, what the TouchRetouch4Lib stub recorded, and which
 * dynamic shortcuts are published. The stub keeps its state in static fields, so some tests clear
 * or overwrite those fields before asserting, so that only the current step's effect is seen.
 */
package com.jalbenex.objects;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.advasoft.photoeditor.enums.PEAction;
import com.advasoft.touchretouch4.MainMenu;
import com.advasoft.touchretouch4.Settings;
import com.advasoft.touchretouch4.TouchRetouch4Lib;
import com.advasoft.touchretouch4.UIMenus.UIMenu;
import com.pdfeditor.DialogRateApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends Host
{
    /**
     * Checks the full state after a load: the engine holds this path, the editor and tool menu are
     * visible, the main menu and lock screen are not, and exactly three shortcuts are published.
     */
    private static void assertLoaded(MainActivity aActivity, File aPicture) {
        assertEquals(aPicture.getPath(), TouchRetouch4Lib.m_image);
        assertTrue(aActivity.isImageLoaded() && shown(aActivity, R.id.editor) && shown(aActivity, R.id.toolMenuLayout));
        assertFalse(shown(aActivity, R.id.view_main_menu) || shown(aActivity, R.id.lockScreen));
        // shortcuts returns a TreeMap, so the key list is always alphabetical, whatever order the
        // app published the shortcuts in.
        assertEquals("[CLEAR_CACHE, CONTINUE, OPEN_GALLERY]", shortcuts(aActivity).keySet().toString());
    }

    /**
     * Loads a picture through the gallery pick, then plays the surface callbacks so the editor has
     * a surface size and panel margins before the test starts.
     */
    private static MainActivity startWithPicture() throws Exception {
        MainActivity activity = start().get();
        open(activity, picture());
        playGLHost(activity);
        return activity;
    }

    // A picture loaded, then the app left with back from the editor and the main menu.
    private static MainActivity leaveWithLastWork(File aPicture) throws Exception {
        MainActivity activity = start().get();
        open(activity, aPicture);
        // Four back presses, with a settle after each, are what it takes to go from a fresh load
        // to finishing; if that count changes, the assert below fails.
        for (int i = 0; i < 4; ++i) {
            activity.onBackPressed();
            settle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    // Launch

    @Test
    public void launchAsksStorageUntilAllowedOrDenied() throws Exception {
        // A denied storage request at launch must end in finishing.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        answerPermission(activity, false);
        assertTrue(activity.isFinishing());

        activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // A null answer replies with empty name and result arrays, as for an interrupted request.
        // The activity must neither finish nor go on, and the request is checked to be for write
        // storage.
        answerPermission(activity, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // reply consumes the next pending request, so this grant only lands if the app asked again
        // after the interrupted answer.
        answerPermission(activity, true);
        playGLHost(activity);
        // With nothing loaded yet, the main menu shows the logo and no continue button, and only
        // the gallery shortcut is published.
        assertTrue(shown(activity, R.id.view_main_menu) && shown(activity, R.id.productLogo));
        assertFalse(shown(activity, R.id.continueButton) || shown(activity, R.id.editor) || shown(activity, R.id.lockScreen));
        assertEquals("[OPEN_GALLERY]", shortcuts(activity).keySet().toString());
    }

    // Open a picture

    @Test
    public void galleryPickLoadsPicture() throws Exception {
        MainActivity activity = start().get();
        activity.findViewById(R.id.galleryButton).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.findViewById(R.id.galleryButton).isEnabled());
        File picture = picture();
        reply(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertLoaded(activity, picture);
        assertTrue(activity.findViewById(R.id.galleryButton).isEnabled());

        // settle lets any posted update run before the progress bar's value of 42 is read back.
        activity.notifyProgress(42);
        settle();
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.mainMenuProgress)).getProgress());
    }

    @Test
    public void cancelledOrUnreadablePickEndsLongOperation() throws Exception {
        MainActivity activity = start().get();
        activity.findViewById(R.id.galleryButton).performClick();
        // A cancelled pick must re-enable the button even though nothing was loaded.
        reply(activity, Activity.RESULT_CANCELED, null);
        assertTrue(activity.findViewById(R.id.galleryButton).isEnabled());

        activity.findViewById(R.id.galleryButton).performClick();
        // The path /none.png does not exist. The app must report it in a toast naming the file,
        // re-enable the button and leave no image loaded.
        reply(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/none.png"))));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("none.png"));
        assertTrue(activity.findViewById(R.id.galleryButton).isEnabled() && !activity.isImageLoaded());
    }

    @Test
    public void cameraAsksPermissionThenTakesPhoto() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The first click, after the camera permission is granted, finds no activity for image
        // capture and only shows a toast.
        activity.findViewById(R.id.cameraButton).performClick();
        answerPermission(activity, true);
        assertEquals("No camera app found", ShadowToast.getTextOfLatestToast());

        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        controller.pause().resume();
        activity.findViewById(R.id.cameraButton).performClick();
        // Plays the camera app: it writes the picture's bytes into the EXTRA_OUTPUT uri the app
        // handed over, then returns RESULT_OK with no data, so the app must rely on that uri
        // alone.
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
            photo.write(Files.readAllBytes(picture().toPath()));
        }
        reply(activity, Activity.RESULT_OK, null);
        // The loaded path must be a file in the cache dir named by the uri's last segment, which
        // ties the uri to where the app reads the photo from.
        assertLoaded(activity, new File(activity.getCacheDir(), output.getLastPathSegment()));
    }

    @Test
    public void shareAtLaunchAndWhileRunning() throws Exception {
        File first = picture();
        // An ACTION_SEND share at launch must load the picture once permission is granted and the
        // surface exists, with the tool panels visible.
        ActivityController<MainActivity> controller = launch(share(first));
        answerPermission(controller.get(), true);
        playGLHost(controller.get());
        assertLoaded(controller.get(), first);
        assertTrue(controller.get().getMainToolMenu().isPanelsVisible());

        File second = picture();
        // A second share arriving through onNewIntent while running replaces the first picture,
        // which is why picture makes a distinct file each time.
        controller.newIntent(share(second));
        settle();
        assertLoaded(controller.get(), second);
    }

    @Test
    public void shareWithoutPictureIsCancelled() throws Exception {
        ActivityController<MainActivity> controller = start();
        // An image share with no EXTRA_STREAM must be refused with a toast, RESULT_CANCELED and
        // finishing.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/*"));
        assertEquals("No picture to open", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    // The last work

    @Test
    public void backSavesAndContinueRestores() throws Exception {
        File picture = picture();
        leaveWithLastWork(picture);
        // Clears the stub's current path so that the later equality proves the restore came from
        // the saved session, not from a leftover value.
        TouchRetouch4Lib.m_image = null;
        MainActivity activity = start().get();
        assertTrue(shown(activity, R.id.continueButton));
        // Index 0 of getCompoundDrawables is the left drawable, which the continue button must
        // carry when a last work exists.
        assertNotNull(((Button) activity.findViewById(R.id.continueButton)).getCompoundDrawables()[0]);

        activity.findViewById(R.id.continueButton).performClick();
        // The lock screen is checked before settle, while the restore is still pending, and after
        // settle it must be gone again.
        assertTrue(shown(activity, R.id.lockScreen));
        settle();
        assertEquals(picture.getPath(), TouchRetouch4Lib.m_image);
        assertTrue(activity.isImageLoaded() && shown(activity, R.id.editor));
        assertFalse(shown(activity, R.id.view_main_menu) || shown(activity, R.id.lockScreen));
    }

    @Test
    public void clearCacheShortcutForgetsLastWork() throws Exception {
        // The CLEAR_CACHE intent is read from the shortcuts published by the finished activity and
        // used to launch a fresh one.
        MainActivity activity = launch(shortcuts(leaveWithLastWork(picture())).get("CLEAR_CACHE")).get();
        assertFalse(shown(activity, R.id.continueButton));
        playGLHost(activity);
        // -1 is passed as the default, so reading -1 back means no session id is stored; session
        // item 1 must also be gone.
        assertEquals(-1, Settings.getLastSessionId(activity, -1));
        assertNull(Settings.getSessionImageItem(activity, 1));
        assertEquals("[OPEN_GALLERY]", shortcuts(activity).keySet().toString());
    }

    @Test
    public void openGalleryShortcutStartsPick() throws Exception {
        ActivityController<MainActivity> controller = start();
        // The OPEN_GALLERY shortcut, delivered as a new intent, must start the same GET_CONTENT
        // pick as the gallery button.
        controller.newIntent(shortcuts(controller.get()).get("OPEN_GALLERY"));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void restoreWithNothingStoredUnlocks() throws Exception {
        MainActivity activity = start().get();
        // Restoring with no saved session must leave nothing loaded and must not leave the lock
        // screen or tool progress showing.
        activity.restoreLastSession();
        settle();
        assertFalse(activity.isImageLoaded() || shown(activity, R.id.lockScreen) || shown(activity, R.id.toolProgress));
    }

    // The editor

    @Test
    public void surfaceHandsShadersAndMarginsToEngine() throws Exception {
        MainActivity activity = start().get();
        assertFalse(activity.isGLSurfaceCreated());
        // Null GL arguments are enough here, since the stub engine never touches GL.
        activity.onSurfaceCreated(null, null);
        // The shaders arrive in m_shaders keyed by these resource names; their text, not the
        // names, shows which is the vertex and which the fragment shader.
        assertTrue(new String(TouchRetouch4Lib.m_shaders.get("abc_btn_colored_material")).contains("gl_Position"));
        assertTrue(new String(TouchRetouch4Lib.m_shaders.get("abc_btn_default_mtrl_shape")).contains("gl_FragColor"));
        assertTrue(activity.isGLSurfaceCreated());

        // After the first size change the margins (left, top, right, bottom) are all zero. After
        // the second they are the panel height at the top and bottom, and a new main tool menu
        // object has been built.
        activity.onSurfaceChanged(null, 320, 470);
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, TouchRetouch4Lib.m_margins);
        Object first_menu = activity.getMainToolMenu();
        activity.onSurfaceChanged(null, 320, 470);
        // The panel height is the dimension rounded to whole pixels, so it can be compared with
        // the engine's int margins.
        int panel = Math.round(activity.getResources().getDimension(R.dimen.notification_template_big_media_custom));
        assertArrayEquals(new int[] { 0, panel, 0, panel }, TouchRetouch4Lib.m_margins);
        assertNotSame(first_menu, activity.getMainToolMenu());

        // The engine's queries come back through onAction: the interface parameter 3 gives the
        // panel height, the max tap size gives 50, and the unknown action id 99 gives -1.
        assertEquals(panel, activity.onAction(-1, PEAction.KGetInterfaceParameter.getId(), 3, 0), 0);
        assertEquals(50, activity.onAction(-1, PEAction.KGetMaxTapSize.getId(), 0, 0), 0);
        assertEquals(-1, activity.onAction(-1, 99, 0, 0), 0);
    }

    @Test
    public void frameDrawsBlurClippedUnderPanels() throws Exception {
        MainActivity activity = startWithPicture();
        // Shifts the tool menu root down by 30 px, so its blurred rect would reach below the
        // screen if it were not clipped.
        activity.getMainToolMenuRoot().setTranslationY(30);
        activity.onDrawFrame(null);
        assertEquals(1, TouchRetouch4Lib.m_blurred_rects.size());
        // One blurred rect is expected, and its bottom must equal the screen height rather than
        // height plus 30.
        float bottom = TouchRetouch4Lib.m_blurred_rects.get(0)[3];
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, bottom, 0);
        // The stub sets the texture id to 1 when it is taken and to 0 when it is freed, so 0 shows
        // the frame released the texture it took.
        assertEquals(0, TouchRetouch4Lib.m_blurred_texture);

        UIMenu.RectF rect = UIMenu.getAllMenusRects()[0];
        rect.left = -20;
        rect.top = -5;
        rect.right = 1300;
        rect.bottom = 2000;
        // Each edge is clamped into the 320 by 470 surface: left -20 becomes 0, top -5 becomes 0,
        // right 1300 becomes 320, bottom 2000 becomes 470.
        activity.clipToFitScreen(rect, 320, 470);
        assertArrayEquals(new float[] { 0, 0, 320, 470 }, new float[] { rect.left, rect.top, rect.right, rect.bottom }, 0);
    }

    @Test
    public void touchGoesToEngineUnlessScreenLocked() throws Exception {
        MainActivity activity = startWithPicture();
        // Clears touches recorded while the picture was loading, so that index 0 is this down
        // event.
        TouchRetouch4Lib.m_touches.clear();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
        activity.findViewById(R.id.glViewEditor).dispatchTouchEvent(down);
        settle();
        assertArrayEquals(new float[] { MotionEvent.ACTION_DOWN, 10, 20 }, TouchRetouch4Lib.m_touches.get(0), 0);

        activity.lockScreen();
        // Once locked, the lock screen view must consume the touch (it returns true), and the
        // engine's touch count stays at 1.
        assertTrue(activity.findViewById(R.id.lockScreen).dispatchTouchEvent(down));
        settle();
        assertEquals(1, TouchRetouch4Lib.m_touches.size());
    }

    @Test
    public void backClosesHintThenToolMenuThenShowsMainMenu() throws Exception {
        MainActivity activity = startWithPicture();
        assertTrue(shown(activity, R.id.toolHint));
        // Each back press peels one layer: first the tool hint (without a settle), then the tool
        // menu, leaving neither it nor the main menu showing, then the main menu with the continue
        // button.
        activity.onBackPressed();
        assertTrue(!shown(activity, R.id.toolHint) && shown(activity, R.id.toolMenuLayout));
        activity.onBackPressed();
        settle();
        assertFalse(shown(activity, R.id.toolMenuLayout) || shown(activity, R.id.view_main_menu));
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity, R.id.view_main_menu) && shown(activity, R.id.continueButton));
        // The CONTINUE shortcut must return from the main menu to the editor.
        activity.onNewIntent(shortcuts(activity).get("CONTINUE"));
        settle();
        assertTrue(shown(activity, R.id.editor) && !shown(activity, R.id.view_main_menu));
    }

    @Test
    public void backClosesInfoPanelAndPromptsRateEveryThirdTime() throws Exception {
        MainActivity activity = start().get();
        int[] prompts = new int[5];
        for (int i = 0; i < prompts.length; ++i) {
            activity.findViewById(R.id.infoButton).performClick();
            assertTrue(shown(activity, R.id.infoPanel));
            activity.onBackPressed();
            assertFalse(shown(activity, R.id.infoPanel) || activity.isFinishing());
            // getShownDialogs keeps every dialog shown so far, so the count only grows.
            prompts[i] = ShadowDialog.getShownDialogs().size();
        }
        // The counts 1,1,1,2,2 mean a rate dialog opened on back presses 1 and 4, so one in every
        // three presses, starting with the first.
        assertArrayEquals(new int[] { 1, 1, 1, 2, 2 }, prompts);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Rate must open the market page for this package and set the flag, so isShowRate turns
        // false.
        assertEquals("market://details?id=com.jalbenex.objects", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(DialogRateApp.isShowRate(activity));
    }

    @Test
    public void configurationChanges() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Keeps the old menu to check below that the same activity object builds a new main menu
        // for the new configuration.
        MainMenu menu = activity.m_main_menu;
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.screenWidthDp = 600;
        config.screenHeightDp = 900;
        controller.configurationChange(config);
        settle();
        assertNotSame(menu, activity.m_main_menu);
        // 600 by 900 dp gives a smallest screen width of 600.
        assertTrue(activity.getSmallestScreenWidth() == 600 && shown(activity, R.id.productLogo));

        // Entering multi-window mode must clear FLAG_FULLSCREEN and set the status bar color from
        // this color resource.
        activity.onMultiWindowModeChanged(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(activity.getColor(R.color.Base_Widget_AppCompat_Button_Small), activity.getWindow().getStatusBarColor());

        config.setLocale(Locale.FRENCH);
        controller.configurationChange(config);
        // A locale change is expected to kill the app's process rather than rebuild the menus.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
