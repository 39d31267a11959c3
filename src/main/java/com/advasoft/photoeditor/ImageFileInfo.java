/*
 * Holds a picture's file path and its pixel width and height, fixed once built.
 */
package com.advasoft.photoeditor;

public class ImageFileInfo
{
    public final String path;
    public final int width;
    public final int height;

    public ImageFileInfo(String aPath, int aWidth, int aHeight) {
        path = aPath;
        width = aWidth;
        height = aHeight;
    }
}
