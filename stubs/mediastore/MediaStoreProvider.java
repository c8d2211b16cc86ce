/*
 * Stand-in for Android's media store, which Robolectric lacks: a small ContentProvider for the
 * authority MediaStore.AUTHORITY ("media"), backed by SQLite, keeping the columns the app uses.
 * The app's manifest does not declare it (a device has its own); the start and the tests register it.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, " + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                        + MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, " + MediaStore.MediaColumns.DATA + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Android stores RELATIVE_PATH ending in '/'.
        String dir = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        dir = dir == null ? "" : dir.endsWith("/") ? dir : dir + "/";
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        // The file lives under the app's own files folder, not shared storage as on a device; DATA
        // holds that path.
        File file = new File(new File(getContext().getFilesDir(), "media"), dir + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so an item's uri still searches every row; the real store narrows to
        // that item.
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns._ID + "=?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real store answers with the item's MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing here; the real store updates the matching rows.
        return 0;
    }
}
