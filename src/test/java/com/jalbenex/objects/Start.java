/*
 * A single Robolectric test used as a runner, not a check: it launches MainActivity from the
 * launcher, or with a share of the file named by the image property. It then grants permission,
 * plays the GL host, and prints which views are shown, the latest toast and the shortcut ids. It
 * asserts nothing.
 */
package com.jalbenex.objects;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// The app's start under Robolectric: mvn -q test -Dtest=Start [-Dimage=PATH]
@RunWith(RobolectricTestRunner.class)
public class Start extends Host
{
    @Test
    public void run() throws InterruptedException {
        String image = System.getProperty("image", "");
        // An empty property, which is the default, selects the launcher intent; a path is made
        // absolute before it is shared.
        MainActivity activity = launch(image.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : share(new File(image).getAbsoluteFile())).get();
        answerPermission(activity, true);
        playGLHost(activity);
        System.out.println("main menu: " + shown(activity, R.id.view_main_menu)
                + "\ncontinue button: " + shown(activity, R.id.continueButton)
                + "\ninfo panel: " + shown(activity, R.id.infoPanel)
                + "\neditor: " + shown(activity, R.id.editor)
                + "\nlock screen: " + shown(activity, R.id.lockScreen)
                + "\ntoast: " + ShadowToast.getTextOfLatestToast()
                + "\nshortcuts: " + shortcuts(activity).keySet());
    }
}
