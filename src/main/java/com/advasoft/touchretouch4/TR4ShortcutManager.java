/*
 * Publishes dynamic shortcuts for the given ids, and removes and disables them again.
 * addOpenShortcut publishes only OPEN_GALLERY, and getAdditionalButtonsIDs lists the other two ids
 * for callers to pass.
 */
package com.advasoft.touchretouch4;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The app's dynamic shortcuts. Each starts the activity with ACTION_MAIN and a true boolean extra named
// as the shortcut's id; its label is the string of that name.
public class TR4ShortcutManager
{
    public static final String OPEN_GALLERY = "OPEN_GALLERY";
    public static final String CONTINUE = "CONTINUE";
    public static final String CLEAR_CACHE = "CLEAR_CACHE";

    /**
     * aClass is the activity that each shortcut's intent starts.
     */
    public static void addOpenShortcut(Context aContext, Class<?> aClass) {
        addShortcuts(new String[] { OPEN_GALLERY }, aContext, aClass);
    }

    public static String[] getAdditionalButtonsIDs() {
        return new String[] { CONTINUE, CLEAR_CACHE };
    }

    public static void addShortcuts(String[] aIds, Context aContext, Class<?> aClass) {
        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        for (String id : aIds) {
            Intent intent = new Intent(aContext, aClass).setAction(Intent.ACTION_MAIN).putExtra(id, true);
            // Each id needs a string resource of the same name; getIdentifier gives 0 when there
            // is none.
            int label = aContext.getResources().getIdentifier(id, "string", aContext.getPackageName());
            shortcuts.add(new ShortcutInfo.Builder(aContext, id).setShortLabel(aContext.getString(label))
                    .setIntent(intent).build());
        }
        // Shortcuts whose ids are already published are updated rather than added twice.
        aContext.getSystemService(ShortcutManager.class).addDynamicShortcuts(shortcuts);
    }

    public static void disableShortcuts(String[] aIds, Context aContext, Class<?> aClass) {
        ShortcutManager manager = aContext.getSystemService(ShortcutManager.class);
        // Removing drops the dynamic shortcuts; disabling also covers copies the user has pinned,
        // which cannot be removed.
        manager.removeDynamicShortcuts(Arrays.asList(aIds));
        manager.disableShortcuts(Arrays.asList(aIds));
    }
}
