/*
 * Carries the degrees, 0, 90, 180 or 270 as ImagePicker sets them, that go with each picked path.
 */
package com.advasoft.photoeditor;

// What the picker learned of a picture that loading needs: how far it must be turned to stand upright.
public class ImageOptions
{
    public final int rotation;

    public ImageOptions(int aRotation) {
        rotation = aRotation;
    }
}
