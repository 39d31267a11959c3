/*
 * These static helpers are inherited by the test classes. launch and start build MainActivity and
 * take it through setup, while reply answers whatever the activity last started for a result. Each
 * helper that triggers work in the app ends with settle, so callers can assert right after it
 * returns. The helpers must be called in the order the app expects: a reply only works when a
 * started-for-result intent is pending.
 */
package com.jalbenex.objects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

// Plays the Android host's part for the start and the tests: the lifecycle, the user's answers, the GL
// host's calls, and waiting for the app's threads.
public class Host
{
    public static ActivityController<MainActivity> launch(Intent aIntent) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, aIntent).setup();
        settle();
        return controller;
    }

    public static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // The permission is answered only when the launch actually asked for it, so start works
        // whether or not the app requests one.
        if (shadowOf(controller.get()).getLastRequestedPermission() != null) {
            answerPermission(controller.get(), true);
        }
        return controller;
    }

    // The user's answer to the last permission request, as Android delivers it; null: interrupted.
    public static void answerPermission(Activity aActivity, Boolean aAllow) throws InterruptedException {
        // A null answer sends empty name and result arrays, as Android does when a request is
        // interrupted.
        String[] asked = aAllow == null ? new String[0] : shadowOf(aActivity).getLastRequestedPermission().requestedPermissions;
        if (aAllow == Boolean.TRUE) {
            // The permission is granted in the shadow application before replying, so later
            // permission checks agree with the answer delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // These are the extras the framework's permission result carries; reply routes them to the
        // pending request.
        reply(aActivity, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", aAllow == null ? new int[0] : new int[] { aAllow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
    }

    public static void reply(Activity aActivity, int aResult, Intent aData) throws InterruptedException {
        // getNextStartedActivityForResult removes the intent it returns, so each reply answers
        // exactly one request. With none pending it returns null, and the .intent access throws.
        shadowOf(aActivity).receiveResult(shadowOf(aActivity).getNextStartedActivityForResult().intent, aResult, aData);
        settle();
    }

    public static File picture() throws IOException {
        // A new temp file in the cache dir for each call, so two calls give two different paths.
        File picture = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        // Writes fixed base64-decoded bytes; every picture has the same content.
        Files.write(picture.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        return picture;
    }

    public static void open(MainActivity aActivity, File aPicture) throws InterruptedException {
        aActivity.findViewById(R.id.galleryButton).performClick();
        reply(aActivity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(aPicture)));
    }

    public static Intent share(File aPicture) {
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(aPicture));
    }

    public static void playGLHost(MainActivity aActivity) throws InterruptedException {
        DisplayMetrics metrics = aActivity.getResources().getDisplayMetrics();
        // Plays the GL thread's two callbacks in order, with null GL objects and the display's
        // pixel size as the surface.
        aActivity.onSurfaceCreated(null, null);
        aActivity.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
        settle();
    }

    // Runs the main looper until it has stayed idle for a while, so the app's threads have finished.
    public static void settle() throws InterruptedException {
        // A round counts as quiet only if the looper was idle before it ran its tasks; any queued
        // work resets the count. Each round sleeps 20 ms, so the method returns after at least 10
        // × 20 = 200 ms. If work keeps arriving, it never returns.
        for (int quiet = 0; quiet < 10; Thread.sleep(20)) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static boolean shown(Activity aActivity, int aId) {
        // isShown is true only if the view and all its ancestors are visible. An id missing from
        // the layout makes findViewById return null, and the call throws.
        return aActivity.findViewById(aId).isShown();
    }

    public static Map<String, Intent> shortcuts(Context aContext) {
        // The TreeMap sorts by shortcut id, so key strings compare in a fixed order; if an id
        // repeats, the last intent is kept.
        Map<String, Intent> shortcuts = new TreeMap<String, Intent>();
        for (ShortcutInfo shortcut : aContext.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            shortcuts.put(shortcut.getId(), shortcut.getIntent());
        }
        return shortcuts;
    }
}
