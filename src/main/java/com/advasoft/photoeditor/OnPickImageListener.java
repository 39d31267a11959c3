/*
 * Callbacks through which ImagePicker reports a picked path with its options, a failure, or an
 * activity the listener must start for a result.
 */
package com.advasoft.photoeditor;

import android.app.Activity;
import android.content.Intent;

public interface OnPickImageListener
{
    void onImagePicked(String aPath, ImageOptions aOptions);

    void onError(Exception aError);

    void onNeedToStartActivity(Activity aCurrent, Intent aIntent);

    void onNeedToStartActivity(Activity aCurrent, Intent aIntent, int aRequestCode);
}
