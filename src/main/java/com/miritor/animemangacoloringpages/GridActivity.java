/*
 * Fills a grid with thumbnails of saved drawings, queried from MediaStore on Android Q and later
 * or listed as PNG files from a folder before that. Each drawing adds one entry to two parallel
 * lists: the name ColoringBook loads, and the file decoded for the thumbnail. A tap writes the
 * chosen paths into AppConfig's static fields and then starts ColoringBook.
 */
package com.miritor.animemangacoloringpages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * "My Gallery": the drawings ColoringBook saved. A tap reopens one on the coloring screen.
 */
public class GridActivity extends Activity {

    // The saved path of each drawing, as ColoringBook.loadCurrentImage reads it, and the file shown.
    private final List<String> savedPaths = new ArrayList<>();
    /**
     * Stays index-aligned with savedPaths, because both branches add to the two lists together and
     * a grid position indexes both.
     */
    private final List<String> imageFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_select_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ImageSaver's folder; MediaStore stores RELATIVE_PATH with a trailing slash.
            String dir = Environment.DIRECTORY_PICTURES + File.separator + AppConfig.picturesFolder + File.separator;
            // Matches RELATIVE_PATH exactly, so drawings in subfolders are left out;
            // try-with-resources skips close when the query returns null.
            try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Images.Media.RELATIVE_PATH + "=?", new String[]{dir}, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // For example, a row named a.png gives Pictures/<picturesFolder>/a.png as the
                    // saved name, while the thumbnail uses the DATA column's full path.
                    savedPaths.add(dir + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                    imageFiles.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                }
            }
        } else {
            File[] files = new File(Environment.getExternalStorageDirectory(), AppConfig.galleryFolder)
                    .listFiles((folder, name) -> name.endsWith(".png"));
            // listFiles returns null for a missing or unreadable folder, which leaves the grid
            // empty.
            if (files != null) {
                for (File file : files) {
                    savedPaths.add(file.getPath());
                    imageFiles.add(file.getPath());
                }
            }
        }
        GridView gridView = findViewById(R.id.select_gridview);
        gridView.setAdapter(new ArrayAdapter<String>(this, R.layout.image_adapter_layout, imageFiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when there is one; the root of the row layout must be an
                // ImageView for the cast.
                ImageView image = (ImageView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.image_adapter_layout, parent, false));
                // Decodes the whole file on every bind; a file that cannot be decoded yields null
                // and an empty cell.
                image.setImageBitmap(BitmapFactory.decodeFile(getItem(position)));
                return image;
            }
        });
        gridView.setOnItemClickListener((parent, view, position, id) -> openDrawing(position));
    }

    private void openDrawing(int position) {
        String path = savedPaths.get(position);
        // Only the file name carries over to the template path, so a.png in any folder maps to
        // drawingFolder/a.png under external storage.
        AppConfig.savedImagePath = path;
        // Below Q the plain template was saved under the same name in drawingFolder.
        AppConfig.savedBitmapPath = Environment.getExternalStorageDirectory() + File.separator
                + AppConfig.drawingFolder + File.separator + new File(path).getName();
        Intent intent = new Intent(GridActivity.this, ColoringBook.class);
        // ColoringBook takes the picture from the saved name; the index is only read.
        intent.putExtra("PictureIndex", 0);
        startActivity(intent);
        finish();
        // Finishing with a zero transition swaps screens without animation and drops the grid from
        // the back stack.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Starts the welcome screen explicitly instead of calling super, then finishes.
        startActivity(new Intent(GridActivity.this, WelcomeActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }
}
