/*
 * Caches, per intent action, which activity answers an intent, so repeated checks skip the package
 * manager until clearCache.
 */
package com.advasoft.photoeditor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ActivityResolver
{
    private static final Map<String, ComponentName> m_cache = new HashMap<String, ComponentName>();

    public static synchronized ComponentName resolve(Context aContext, Intent aIntent) {
        // The test uses containsKey rather than a null check, so an action with no activity is
        // cached as null too; intents that share an action share one entry.
        if (!m_cache.containsKey(aIntent.getAction())) {
            m_cache.put(aIntent.getAction(), aIntent.resolveActivity(aContext.getPackageManager()));
        }
        return m_cache.get(aIntent.getAction());
    }

    public static synchronized void clearCache() {
        m_cache.clear();
    }
}
