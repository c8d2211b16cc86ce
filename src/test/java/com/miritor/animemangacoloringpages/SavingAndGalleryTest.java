/*
 * Drives the coloring screen through each way it saves a drawing and checks what it leaves behind:
 * media-store rows, the PNG each row points to, and the screen opened next. Each test opens
 * picture 1 and fills inside its ring with the inherited helpers. It then saves by the save
 * button, the star menu's gallery item or the background save. Finally it reads rows with
 * savedDrawings and checks single decoded pixels. nextScreen consumes Robolectric's record of
 * started activities, so each call sees a newer start.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SavingAndGalleryTest extends ColoringScreen {

    /**
     * Built to equal the RELATIVE_PATH the provider stores, which always ends in '/'; the query
     * below matches with '=', so without the slash nothing would be found.
     */
    private static final String FOLDER = "Pictures/" + AppConfig.picturesFolder + "/";

    @Before
    public void registerMediaStore() {
        // Runs before each test so the app's inserts and the query in savedDrawings reach one
        // provider; its database has no file name, so each test starts with an empty table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** {display name, file} of each saved drawing. */
    private List<String[]> savedDrawings() {
        List<String[]> rows = new ArrayList<>();
        // A null projection returns every column, which the two getColumnIndex calls below rely
        // on; rows under any other RELATIVE_PATH are left out, and an empty list means nothing was
        // saved.
        try (Cursor cursor = book.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.RELATIVE_PATH + "=?", new String[]{FOLDER}, null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))});
            }
        }
        return rows;
    }

    private String nextScreen() {
        // getNextStartedActivity removes the intent it returns, so a second call after a single
        // start gives null.
        Intent started = shadowOf(book).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * color is the view id of a palette button, not a color value; the tests expect the fill to
     * stop at the black ring around the centre.
     */
    private void fillInside(int color) throws Exception {
        chooseTool(R.id.pe_IvFill);
        book.findViewById(color).performClick();
        fill(CENTER_X, CENTER_Y);
    }

    @Test
    public void homeSavesTheDrawingThenOpensWelcome() throws Exception {
        open(1);
        fillInside(R.id.colorBtn1);
        book.findViewById(R.id.save_button).performClick();
        // The interstitial posts its dismissal to the main looper, so the screen change is checked
        // only after idle; the no-ad test below needs no such wait.
        idle();
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
        List<String[]> saved = savedDrawings();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0)[0].matches("IMGCOLORING\\d+versionhd_1_im-namering_mediumim-name_\\.png"));
        Bitmap png = BitmapFactory.decodeFile(saved.get(0)[1]);
        // Centre RED, ring BLACK and outside WHITE show the file holds the filled drawing at the
        // screen's own coordinates.
        assertEquals(RED, png.getPixel(CENTER_X, CENTER_Y));
        assertEquals(Color.BLACK, png.getPixel(RING_X, CENTER_Y));
        assertEquals(WHITE, png.getPixel(OUTSIDE_X, CENTER_Y));
    }

    @Test
    public void aSaveWithoutAnAdShowsProgressThenOpensWelcome() throws Exception {
        open(1);
        // Restarting shows the loaded interstitial, so the save below has no ad to show.
        book.findViewById(R.id.starBtn).performClick();
        chooseMenuItem(1);
        assertEquals(null, book.interstitialAd);
        fillInside(R.id.colorBtn3);
        book.findViewById(R.id.save_button).performClick();
        // No idle here: with no ad the click switches screens at once and the progress dialog is
        // already closed.
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
        assertTrue(!book.saveDialog.isShowing());
        assertEquals(BLUE, BitmapFactory.decodeFile(savedDrawings().get(0)[1]).getPixel(CENTER_X, CENTER_Y));
    }

    /** Saves as an older device does (files, on a background thread), then waits for it. */
    private void saveOnOlderDevice() throws InterruptedException {
        book.saveOnExecutor("WelcomeActivity");
        // Polls at most 50 times, 100 ms apart (about five seconds), running the main looper each
        // round so posted results can land; it stops once saveInProgress clears, and a save that
        // never ends only shows as failing asserts afterwards.
        for (int i = 0; i < 50 && book.saveInProgress; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void olderDeviceSaveLeavesAfterTheAdAndStaysWhenTheWriteFails() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), AppConfig.galleryFolder);
        open(1);
        fillInside(R.id.colorBtn1);
        // The interstitial closes before the save ends.
        saveOnOlderDevice();
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
        assertEquals(RED, BitmapFactory.decodeFile(folder.listFiles()[0].getPath()).getPixel(CENTER_X, CENTER_Y));

        // Emptying the folder and putting a plain file in its place makes the next write fail,
        // since nothing can be created beneath a file.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        folder.createNewFile();
        open(1);
        saveOnOlderDevice();
        // A failed write toasts and starts no screen, so the user stays on the drawing.
        assertEquals("Error found try again", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextScreen());
    }

    @Test
    public void showGalleryYesSavesAndNoDoesNot() throws Exception {
        open(1);
        fillInside(R.id.colorBtn1);
        book.findViewById(R.id.starBtn).performClick();
        chooseMenuItem(2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to save this drawing?", shadowOf(ask).getMessage().toString());
        // press runs the main looper, so the gallery start is already recorded when nextScreen
        // reads it.
        WelcomeActivityTest.press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GridActivity.class.getName(), nextScreen());
        assertEquals(0, savedDrawings().size());

        open(1);
        fillInside(R.id.colorBtn1);
        book.findViewById(R.id.starBtn).performClick();
        chooseMenuItem(2);
        WelcomeActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(GridActivity.class.getName(), nextScreen());
        assertEquals(1, savedDrawings().size());
    }

    @Test
    public void galleryReopensADrawingAndSavingItAgainReplacesIt() throws Exception {
        GridActivity gallery = Robolectric.buildActivity(GridActivity.class).setup().get();
        assertEquals(0, ((GridView) gallery.findViewById(R.id.select_gridview)).getAdapter().getCount());

        open(1);
        fillInside(R.id.colorBtn1);
        book.findViewById(R.id.save_button).performClick();
        idle();
        String first = savedDrawings().get(0)[0];

        gallery = Robolectric.buildActivity(GridActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.select_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent reopen = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ColoringBook.class.getName(), reopen.getComponent().getClassName());

        // book and canvas are both reassigned so the inherited helpers act on the reopened screen,
        // not on the first one.
        book = Robolectric.buildActivity(ColoringBook.class, reopen).setup().get();
        canvas = ColoringBook.templateView;
        assertEquals(RED, pixel(CENTER_X, CENTER_Y));
        assertEquals(Color.BLACK, screenshot().getPixel(RING_X, CENTER_Y));
        fillInside(R.id.colorBtn3);
        assertEquals(BLUE, pixel(CENTER_X, CENTER_Y));
        book.findViewById(R.id.colorBtn1).performClick();
        fill(OUTSIDE_X, CENTER_Y);
        assertEquals(RED, pixel(OUTSIDE_X, CENTER_Y));
        book.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
        List<String[]> saved = savedDrawings();
        assertEquals(1, saved.size());
        // Still one row, under a new name: saving a reopened drawing replaces its old entry
        // instead of adding a second.
        assertTrue(!saved.get(0)[0].equals(first));
        Bitmap png = BitmapFactory.decodeFile(saved.get(0)[1]);
        assertEquals(BLUE, png.getPixel(CENTER_X, CENTER_Y));
        assertEquals(RED, png.getPixel(OUTSIDE_X, CENTER_Y));

        gallery = Robolectric.buildActivity(GridActivity.class).setup().get();
        gallery.onBackPressed();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }
}
