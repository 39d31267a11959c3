/*
 * Turns a gallery pick, a camera shot or any shared URI into a local file path plus its EXIF
 * rotation, handed to an OnPickImageListener. Camera capture takes two steps: startPickFromCamera
 * remembers a cache path and asks the listener to start the camera, then onActivityResult, fed the
 * activity's result, picks that path. URIs other than file: are copied into the cache before they
 * are read. PhotoProvider serves the content URI the camera writes through, mapping its last
 * segment to the same cache file.
 */
package com.advasoft.photoeditor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.advasoft.photoeditor.utils.ActivityResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ImagePicker
{
    /**
     * These request codes are the ones onActivityResult matches, and they differ from
     * PermissionManager's codes 1 and 2.
     */
    public static final int GALLERY_REQUEST = 301;
    public static final int CAMERA_REQUEST = 302;

    /**
     * Cache path of the pending camera shot, set before the camera starts and read when its result
     * comes back; being one static field, it allows only one pending shot at a time.
     */
    private static String m_camera_photo;

    public static void startPickFromCamera(Activity aActivity, OnPickImageListener aListener) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Resolution is cached per action, so a missing camera app stays reported missing until
        // ActivityResolver's cache is cleared.
        if (ActivityResolver.resolve(aActivity, intent) == null) {
            aListener.onError(new Exception("No camera app found"));
            return;
        }
        // The name is both the cache file's name and the URI's last segment, which PhotoProvider
        // uses to find the same file.
        String name = "camera_" + System.currentTimeMillis() + ".jpg";
        m_camera_photo = new File(aActivity.getCacheDir(), name).getPath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.parse("content://" + aActivity.getPackageName() + ".photos/" + name));
        // The camera app needs this grant to write through the provider.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        aListener.onNeedToStartActivity(aActivity, intent, CAMERA_REQUEST);
    }

    public static void onActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData,
                                        OnPickImageListener aListener) {
        // A cancelled or failed pick ends here without calling the listener.
        if (aResultCode != Activity.RESULT_OK) {
            return;
        }
        if (aRequestCode == GALLERY_REQUEST && aData != null && aData.getData() != null) {
            pickFromUri(aActivity, aData.getData(), aListener);
        }
        else if (aRequestCode == CAMERA_REQUEST && m_camera_photo != null) {
            pick(m_camera_photo, aListener);
        }
    }

    // A file: URI is used where it lies; any other stream is copied into the app's cache first.
    public static void pickFromUri(Activity aActivity, Uri aUri, OnPickImageListener aListener) {
        if ("file".equals(aUri.getScheme())) {
            pick(aUri.getPath(), aListener);
            return;
        }
        File copy = new File(aActivity.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = aActivity.getContentResolver().openInputStream(aUri)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException | RuntimeException e) {
            aListener.onError(e);
            return;
        }
        pick(copy.getPath(), aListener);
    }

    private static void pick(String aPath, OnPickImageListener aListener) {
        int orientation;
        try {
            orientation = new ExifInterface(aPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException e) {
            aListener.onError(e);
            return;
        }
        // Other EXIF values, such as flips, or an absent tag read as normal, give 0; for example
        // ORIENTATION_ROTATE_270 gives 270.
        int rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        aListener.onImagePicked(aPath, new ImageOptions(rotation));
    }

    // Lets the camera app write its photo into the app's cache: a file: URI may not leave the app.
    public static class PhotoProvider extends ContentProvider
    {
        @Override
        public ParcelFileDescriptor openFile(Uri aUri, String aMode) throws FileNotFoundException {
            // Only the last segment counts: for a URI ending in camera_1.jpg the file is
            // camera_1.jpg in the cache directory.
            File photo = new File(getContext().getCacheDir(), aUri.getLastPathSegment());
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(aMode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri aUri, String[] aColumns, String aWhere, String[] aArgs, String aOrder) { return null; }
        @Override public String getType(Uri aUri) { return "image/jpeg"; }
        @Override public Uri insert(Uri aUri, ContentValues aValues) { return null; }
        @Override public int delete(Uri aUri, String aWhere, String[] aArgs) { return 0; }
        @Override public int update(Uri aUri, ContentValues aValues, String aWhere, String[] aArgs) { return 0; }
    }
}
