// Stand-in for the native photo engine's Java face: the engine is not rebuilt here. It keeps what it is
// handed (shaders, surface size, margins, touches, the picture and its session) and draws nothing.
package com.advasoft.touchretouch4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TouchRetouch4Lib
{
    public static final Map<String, byte[]> m_shaders = new HashMap<String, byte[]>();
    public static final List<float[]> m_touches = new ArrayList<float[]>();
    public static final List<float[]> m_blurred_rects = new ArrayList<float[]>();
    public static int[] m_surface_size;
    public static int[] m_margins;
    public static int m_active_tool;
    public static int m_blurred_texture;
    public static String m_image;
    public static int m_image_rotation;
    private static String m_session_image;

    public static synchronized void setShaderBinData(String aName, byte[] aData, int aSize) {
        m_shaders.put(aName, Arrays.copyOf(aData, aSize));
    }

    public static void onSurfaceCreated() { }

    public static synchronized void onSurfaceChanged(int aWidth, int aHeight) {
        m_surface_size = new int[] { aWidth, aHeight };
    }

    public static void onDrawFrame() { }

    public static synchronized void setMargins(int aLeft, int aTop, int aRight, int aBottom) {
        m_margins = new int[] { aLeft, aTop, aRight, aBottom };
    }

    public static synchronized void setActiveTool(int aTool) {
        m_active_tool = aTool;
    }

    public static synchronized void onTouch(int aAction, float aX, float aY) {
        m_touches.add(new float[] { aAction, aX, aY });
    }

    public static synchronized void loadImage(String aPath, int aRotation) {
        m_image = aPath;
        m_image_rotation = aRotation;
    }

    public static synchronized void saveSession() {
        m_session_image = m_image;
    }

    public static synchronized void restoreLastSession() {
        m_image = m_session_image;
    }

    public static synchronized void removeSession() {
        m_session_image = null;
    }

    public static synchronized int getBlurredScreenTexture() {
        m_blurred_rects.clear();
        return m_blurred_texture = 1;
    }

    public static synchronized void drawBlurredBg(int aTexture, float aLeft, float aTop, float aRight, float aBottom) {
        m_blurred_rects.add(new float[] { aLeft, aTop, aRight, aBottom });
    }

    public static synchronized void freeBlurredScreenTexture() {
        m_blurred_texture = 0;
    }
}
