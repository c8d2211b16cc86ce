/*
 * Writes image bytes into the shared MediaStore image collection and deletes entries from it,
 * using one Activity for the ContentResolver and for error toasts. saveImage inserts a row with
 * display name and PNG MIME type, adding a relative path under Pictures on Android Q and later. It
 * then streams the bytes to the returned Uri. deleteScopedFile deletes only after a query finds at
 * least one matching row.
 */
package com.miritor.animemangacoloringpages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {

    private final Activity activity;

    public ImageSaver(Activity activity) {
        this.activity = activity;
    }
    /**
     * On Q and later, matching is by RELATIVE_PATH and DISPLAY_NAME. destDirectory must match the
     * stored relative path exactly. Below Q, it is by the full file path in DATA.
     */
    void deleteScopedFile(String destDirectory, String fileName) {
        ContentResolver resolver = activity.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Images.Media.DATA + "=?";
        // Before Q, directory and name are joined without a separator, so destDirectory must end
        // with one.
        String[] selectionArgs = new String[]{destDirectory + fileName};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection = MediaStore.Images.Media.RELATIVE_PATH + "=? AND " + MediaStore.Images.Media.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{destDirectory, fileName};
        }

        // The query only proves that a match exists. delete reuses the same selection and removes
        // every matching row, not just the first.
        try (Cursor cursor = resolver.query(collection, null, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int deleted = resolver.delete(collection, selection, selectionArgs);
                Log.d("TAG", "deleteFileFromScopedStorage: " + deleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveImage(String imageName, ByteArrayOutputStream outputStream) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
        // The bytes are written exactly as given and nothing here encodes them, so callers pass
        // PNG data matching this type.
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later, the image lands in a Pictures subfolder named by
            // AppConfig.picturesFolder.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + AppConfig.picturesFolder);
        }
        ContentResolver resolver = activity.getContentResolver();
        // insert returns null on failure. The user then sees a toast and nothing is written.
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri == null) {
            Toast.makeText(activity, "Error saving image", Toast.LENGTH_SHORT).show();
            return;
        }
        try (OutputStream fos = resolver.openOutputStream(imageUri)) {
            // A null stream writes nothing and shows no message.
            if (fos != null) {
                fos.write(outputStream.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("scope", "saveImageWithScopedStorage: " + e.getMessage());
            Toast.makeText(activity, "Error saving image", Toast.LENGTH_SHORT).show();
        }
    }

}
