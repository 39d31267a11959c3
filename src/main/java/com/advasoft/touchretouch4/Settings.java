package com.advasoft.touchretouch4;

import android.content.Context;
import android.content.SharedPreferences;

import com.advasoft.photoeditor.ImageFileInfo;

public class Settings
{
    private static SharedPreferences getPreferences(Context aContext) {
        return aContext.getSharedPreferences("last_work", Context.MODE_PRIVATE);
    }

    public static int getLastSessionId(Context aContext, int aDefault) {
        return getPreferences(aContext).getInt("session_id", aDefault);
    }

    public static ImageFileInfo getSessionImageItem(Context aContext, int aSessionId) {
        SharedPreferences preferences = getPreferences(aContext);
        // With nothing stored, the id defaults to -1 and the missing path gives null.
        if (aSessionId != getLastSessionId(aContext, -1) || !preferences.contains("image_path")) {
            return null;
        }
        return new ImageFileInfo(preferences.getString("image_path", null),
                preferences.getInt("image_width", 0), preferences.getInt("image_height", 0));
    }

    // A picture other than the last work's starts a new session; the same picture keeps its id.
    public static void setLastWork(Context aContext, ImageFileInfo aInfo) {
        // For example, on first use the id defaults to 0, getSessionImageItem(0) finds the stored
        // id defaulting to -1 and gives null, so the id becomes 1.
        int session_id = getLastSessionId(aContext, 0);
        ImageFileInfo last = getSessionImageItem(aContext, session_id);
        if (last == null || !last.path.equals(aInfo.path)) {
            session_id++;
        }
        getPreferences(aContext).edit().putInt("session_id", session_id).putString("image_path", aInfo.path)
                .putInt("image_width", aInfo.width).putInt("image_height", aInfo.height).commit();
    }

    public static int getMenuState(Context aContext) {
        return getPreferences(aContext).getInt("menu", 0);
    }

    public static void setMenuState(Context aContext, int aMenuId) {
        getPreferences(aContext).edit().putInt("menu", aMenuId).commit();
    }

    public static void removeLastWork(Context aContext) {
        // clear drops every key, the menu state included.
        getPreferences(aContext).edit().clear().commit();
    }
}
