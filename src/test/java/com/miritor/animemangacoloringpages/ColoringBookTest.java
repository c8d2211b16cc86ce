/*
 * Drives the full coloring screen through Robolectric. It opens picture 1, a ring of radius 96, or
 * picture 0, which has a sound. Each test touches the canvas or taps buttons and dialogs as a user
 * would. It then reads either the canvas bitmap, where the outline never appears, or a screenshot
 * of the window, where it does. Expected colors follow the screen's starting recent colors: red is
 * current, the third slot holds blue and the fourth gold.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ColoringBookTest extends ColoringScreen {

    /**
     * Reads the bitmap behind an image view, and throws ClassCastException if the drawable is not
     * a BitmapDrawable.
     */
    private static Bitmap shown(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    @Test
    public void pictureOpensWithOutlinesOverAWhiteCanvasAndFiveColors() throws Exception {
        open(1);
        assertTrue(ColoringBook.outlineView.isShown());
        assertTrue(ColoringBook.outlineUpperView.isShown());
        // The screenshot includes the outline views, so the ring pixel reads black there while the
        // canvas bitmap beneath stays white.
        Bitmap screen = screenshot();
        assertEquals(Color.BLACK, screen.getPixel(RING_X, CENTER_Y));
        assertEquals(WHITE, screen.getPixel(CENTER_X, CENTER_Y));
        assertEquals(WHITE, screen.getPixel(OUTSIDE_X, CENTER_Y));
        assertEquals(WHITE, pixel(CENTER_X, CENTER_Y));
        int[] slots = {R.id.colorBtn1, R.id.colorBtn2, R.id.colorBtn3, R.id.colorBtn4, R.id.colorBtn5};
        for (int slot : slots) {
            assertTrue(book.findViewById(slot).isShown());
            // Every slot must already show a bitmap before any color is chosen.
            assertNotNull(shown(book.findViewById(slot)));
        }
        assertTrue(book.findViewById(R.id.toolBtn).isShown());
    }

    @Test
    public void fillColorsTheRegionUnderTheTapBoundedByTheMap() throws Exception {
        open(1);
        chooseTool(R.id.pe_IvFill);
        fill(CENTER_X, CENTER_Y);
        assertEquals(RED, pixel(CENTER_X, CENTER_Y));
        // CENTER_X + 80 = 240 is 80 px from the center, inside the radius of 96, so the fill
        // reaches it.
        assertEquals(RED, pixel(CENTER_X + 80, CENTER_Y));
        // The ring lives only in the outline views, so the canvas pixel under it stays white even
        // though the fill stopped there.
        assertEquals(WHITE, pixel(RING_X, CENTER_Y));
        assertEquals(WHITE, pixel(OUTSIDE_X, CENTER_Y));

        // The third recent slot selects blue.
        book.findViewById(R.id.colorBtn3).performClick();
        fill(OUTSIDE_X, CENTER_Y);
        assertEquals(BLUE, pixel(OUTSIDE_X, CENTER_Y));
        // (160, 100) is 135 px above the center, outside the ring, so the outer fill reaches
        // around it.
        assertEquals(BLUE, pixel(CENTER_X, 100));
        assertEquals(RED, pixel(CENTER_X, CENTER_Y));
        assertEquals(WHITE, pixel(RING_X, CENTER_Y));
    }

    @Test
    public void pencilEraserDotBrushAndFeltTipPaint() throws Exception {
        open(1);
        drag(40, 150, 140, 150);
        assertEquals(RED, pixel(90, 150));
        // The default pencil stroke reaches 7 px below the line but not 30.
        assertEquals(RED, pixel(90, 157));
        assertEquals(WHITE, pixel(90, 180));

        chooseTool(R.id.pe_IvEraser);
        drag(40, 150, 140, 150);
        assertEquals(WHITE, pixel(90, 150));

        chooseTool(R.id.pe_IvDotBrush);
        tap(200, 120);
        idle();
        // idle lets posted drawing run before the dot is read; the dot covers 7 px to the right
        // but not 15.
        assertEquals(RED, pixel(200, 120));
        assertEquals(RED, pixel(207, 120));
        assertEquals(WHITE, pixel(215, 120));

        chooseTool(R.id.pe_IvFm);
        drag(40, 380, 140, 380);
        int felt = pixel(90, 380);
        assertEquals(255, Color.red(felt));
        // If the felt tip lays red at alpha a over white, green is 255 * (1 - a), so the range 150
        // to 200 accepts a from about 0.22 to 0.41.
        assertTrue(Color.green(felt) > 150 && Color.green(felt) < 200);
    }

    @Test
    public void undoStepsBackAStrokeAndAFill() throws Exception {
        open(1);
        // Undo with no history must leave the blank canvas unchanged and not fail.
        book.findViewById(R.id.undoBtn).performClick();
        assertEquals(WHITE, pixel(90, 150));

        drag(40, 150, 140, 150);
        assertEquals(RED, pixel(90, 150));
        book.findViewById(R.id.undoBtn).performClick();
        assertEquals(WHITE, pixel(90, 150));

        chooseTool(R.id.pe_IvFill);
        fill(CENTER_X, CENTER_Y);
        assertEquals(RED, pixel(CENTER_X, CENTER_Y));
        book.findViewById(R.id.undoBtn).performClick();
        // A whole fill is undone as one step, like a stroke.
        assertEquals(WHITE, pixel(CENTER_X, CENTER_Y));
    }

    @Test
    public void paletteSetsTheColorAndMakesItTheFirstRecentOne() throws Exception {
        open(1);
        book.findViewById(R.id.paletteBtn).performClick();
        GridView palette = book.findViewById(R.id.colorView);
        assertTrue(palette.isShown());
        // The palette has ten colors, position 5 is purple 0xFF800080, and picking it closes the
        // grid.
        assertEquals(10, palette.getAdapter().getCount());
        palette.performItemClick(null, 5, 0);
        assertFalse(palette.isShown());

        chooseTool(R.id.pe_IvFill);
        fill(CENTER_X, CENTER_Y);
        assertEquals(0xFF800080, pixel(CENTER_X, CENTER_Y));
        // Slot 0 shows the new color's "_on" image (a full square), slot 1 the old first color.
        assertEquals(0xFF800080, shown(book.findViewById(R.id.colorBtn1)).getPixel(1, 1));
        Bitmap second = shown(book.findViewById(R.id.colorBtn2));
        // Its unselected image is red at the middle but transparent at the corner.
        assertEquals(RED, second.getPixel(24, 24));
        assertEquals(0, Color.alpha(second.getPixel(1, 1)));
        book.findViewById(R.id.colorBtn2).performClick();
        fill(OUTSIDE_X, CENTER_Y);
        // Clicking slot 1 selects red again, so the slot keeps the displaced color.
        assertEquals(RED, pixel(OUTSIDE_X, CENTER_Y));
    }

    @Test
    public void backClosesThePaletteWithoutAskingToExit() throws Exception {
        open(1);
        book.findViewById(R.id.paletteBtn).performClick();
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key is sent as a real down and up pair, then the looper runs so the palette's
        // closing takes effect.
        idle();
        assertFalse(book.findViewById(R.id.colorView).isShown());
        assertTrue(canvas.isShown());
        // The latest dialog is still the dismissed loading dialog: no "Exit?".
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aRecentColorSlotSelectsItsColor() throws Exception {
        open(1);
        ImageButton slot = book.findViewById(R.id.colorBtn4);
        // An unselected slot's corner is transparent. After the click the slot shows its selected
        // image, gold to the corner, and slot 0 loses its own.
        assertEquals(0, Color.alpha(shown(slot).getPixel(1, 1)));
        slot.performClick();
        assertEquals(GOLD, shown(slot).getPixel(1, 1));
        assertEquals(0, Color.alpha(shown(book.findViewById(R.id.colorBtn1)).getPixel(1, 1)));
        chooseTool(R.id.pe_IvFill);
        fill(CENTER_X, CENTER_Y);
        assertEquals(GOLD, pixel(CENTER_X, CENTER_Y));
    }

    @Test
    public void penEditorSwitchesToolsAndAppliesSizesOnOk() throws Exception {
        open(1);
        PenEditorDialog editor = penEditor();
        editor.findViewById(R.id.pe_IvFill).performClick();
        // Picking the fill tool closes the editor at once and swaps the tool button's image to
        // button_fill.
        assertFalse(editor.isShowing());
        assertEquals(ColouringBookView.ControlType.FILL, canvas.getControlType());
        assertEquals(R.drawable.button_fill,
                shadowOf(((ImageButton) book.findViewById(R.id.toolBtn)).getDrawable()).getCreatedFromResId());

        editor = penEditor();
        editor.findViewById(R.id.pe_radioSize_4).performClick();
        editor.findViewById(R.id.pe_IvPencil).performClick();
        // Picking the pencil keeps the editor open, so the chosen size is stored only on OK.
        assertTrue(editor.isShowing());
        editor.findViewById(R.id.pe_btn_ok).performClick();
        assertFalse(editor.isShowing());
        SharedPreferences prefs = book.getSharedPreferences("PenEditorDialogSharePref", 0);
        // OK stores the size and tool under these preference keys; radio 4 means 20.
        assertEquals(20f, prefs.getFloat("PenSize", 0), 0);
        assertEquals("DRAW", prefs.getString("ControlType", ""));
        drag(40, 150, 140, 150);
        // With size 20, the red edge lies between 17 and 23 px below the line.
        assertEquals(RED, pixel(90, 150 + 17));
        assertEquals(WHITE, pixel(90, 150 + 23));

        editor = penEditor();
        // Reopening restores radio 4 from the stored choice.
        assertTrue(((android.widget.RadioButton) editor.findViewById(R.id.pe_radioSize_4)).isChecked());
        editor.findViewById(R.id.pe_radioSize_1).performClick();
        editor.findViewById(R.id.pe_btn_cancel).performClick();
        // Cancel after choosing radio 1 (size 2) leaves the stored size at 20.
        assertEquals(20f, prefs.getFloat("PenSize", 0), 0);

        editor = penEditor();
        ((SeekBar) editor.findViewById(R.id.pe_SeekBar)).setProgress(155);
        // Slider progress counts tenths, so 155 shows 15.5 and unchecks the radio.
        assertEquals("15.5", ((TextView) editor.findViewById(R.id.pe_tv_pensize)).getText().toString());
        assertFalse(((android.widget.RadioButton) editor.findViewById(R.id.pe_radioSize_4)).isChecked());
        editor.findViewById(R.id.pe_btn_ok).performClick();
        assertEquals(15.5f, prefs.getFloat("PenSize", 0), 0);
        // RadioFlag is stored false once the size comes from the slider.
        assertFalse(prefs.getBoolean("RadioFlag", true));

        // A radio, then the slider, in one visit: the slider's size stays on the next OK.
        editor = penEditor();
        editor.findViewById(R.id.pe_radioSize_2).performClick();
        ((SeekBar) editor.findViewById(R.id.pe_SeekBar)).setProgress(120);
        editor.findViewById(R.id.pe_btn_ok).performClick();
        penEditor().findViewById(R.id.pe_btn_ok).performClick();
        // The second OK, with no change, must keep 12 rather than fall back to radio 2's size of
        // 5.
        assertEquals(12f, prefs.getFloat("PenSize", 0), 0);
    }

    @Test
    public void penEditorRadioSizesAndSliderClamp() throws Exception {
        open(1);
        int[] radios = {R.id.pe_radioSize_1, R.id.pe_radioSize_2, R.id.pe_radioSize_3, R.id.pe_radioSize_4, R.id.pe_radioSize_5};
        // Radios 1 to 5 map to these sizes in order.
        float[] sizes = {2, 5, 10, 20, 30};
        PenEditorDialog editor = penEditor();
        for (int i = 0; i < radios.length; i++) {
            editor.findViewById(radios[i]).performClick();
            assertEquals(sizes[i], editor.getPenSize(), 0);
        }
        SeekBar slider = editor.findViewById(R.id.pe_SeekBar);
        slider.setProgress(1);
        // Progress 1 would be 0.1 in tenths, but the size does not drop below 0.2.
        assertEquals(0.2f, editor.getPenSize(), 0.0001);
        slider.setProgress(300);
        // Progress 300 gives 30, the same as the largest radio.
        assertEquals(30f, editor.getPenSize(), 0);
    }

    @Test
    public void pinchZoomsWhenTheFlagIsSetAndADragThenMovesTheView() throws Exception {
        open(1);
        chooseTool(R.id.pe_IvFill);
        touch(MotionEvent.ACTION_DOWN, 140, 235);
        // The second finger goes down 40 px to the right of the first; pointer index 1 is packed
        // into the action bits.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 235, 180, 235);
        touch2(MotionEvent.ACTION_MOVE, 100, 235, 220, 235);
        // The fingers are now 120 px apart: 120 / 40 = 3.
        assertEquals(3.0, canvas.zoomState.getScale(), 0.01);
        touch2(MotionEvent.ACTION_MOVE, 0, 235, 320, 235);
        // 320 / 40 would be 8, but the scale stops at 5.
        assertEquals(5.0, canvas.zoomState.getScale(), 0.01);
        touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 235, 320, 235);
        touch(MotionEvent.ACTION_UP, 0, 235);

        int left = canvas.zoomState.getLeft();
        drag(160, 235, 100, 235);
        // A one-finger drag 60 px leftward after zooming pans the view and raises its left offset.
        assertTrue(canvas.zoomState.getLeft() > left);
    }

    @Test
    public void pinchDoesNotZoomWithTheFlagCleared() throws Exception {
        open(1);
        PenEditorDialog editor = penEditor();
        // The zoom checkbox starts checked, and one click clears it before OK.
        editor.findViewById(R.id.pe_ChkZoomSelect).performClick();
        editor.findViewById(R.id.pe_btn_ok).performClick();
        touch(MotionEvent.ACTION_DOWN, 140, 235);
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 235, 180, 235);
        touch2(MotionEvent.ACTION_MOVE, 100, 235, 220, 235);
        // The same pinch that gave 3.0 in the previous test leaves the scale at 1.
        assertEquals(1.0, canvas.zoomState.getScale(), 0);
    }

    @Test
    public void starMenuOpensThePickerRestartsAndLinks() throws Exception {
        open(1);
        book.findViewById(R.id.starBtn).performClick();
        // The star button opens an OverlayMenuDialog whose list uses the same id as MenuDialog's,
        // so chooseMenuItem works on both.
        OverlayMenuDialog menu = (OverlayMenuDialog) ShadowDialog.getLatestDialog();
        idle();
        // The menu's interstitial loads, is shown and, closed, is let go.
        assertNull(menu.interstitialAd);
        chooseMenuItem(0);
        GridView picker = ShadowDialog.getLatestDialog().findViewById(R.id.select_gridview);
        // Star item 0 opens a picture picker, and its position 2 is ring_large.
        picker.performItemClick(null, 2, 0);
        idle();
        assertEquals("ring_large", book.imageName);
        // The large ring (radius 128 px) now bounds the fill.
        chooseTool(R.id.pe_IvFill);
        fill(CENTER_X, CENTER_Y);
        // 270 is 110 px from the center, beyond the old radius of 96, so red there needs the
        // larger ring.
        assertEquals(RED, pixel(CENTER_X + 110, CENTER_Y));

        book.findViewById(R.id.starBtn).performClick();
        chooseMenuItem(1);
        // Star item 1 restarts the same picture on a blank canvas.
        assertEquals(WHITE, pixel(CENTER_X, CENTER_Y));
        assertEquals("ring_large", book.imageName);

        book.findViewById(R.id.starBtn).performClick();
        chooseMenuItem(3);
        // With nothing able to open the link, item 3 shows a toast instead of failing.
        assertEquals("Browser Error", ShadowToast.getTextOfLatestToast());
        WelcomeActivityTest.installViewer(book.getString(R.string.url_link_2));
        book.findViewById(R.id.starBtn).performClick();
        chooseMenuItem(3);
        // Once WelcomeActivityTest.installViewer has run for url_link_2, the same item starts a
        // VIEW intent for it.
        Intent started = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(book.getString(R.string.url_link_2), started.getDataString());
    }

    @Test
    public void menuSharesTheDrawingAndOpensLinksAndAbout() throws Exception {
        open(1);
        chooseTool(R.id.pe_IvFill);
        fill(CENTER_X, CENTER_Y);
        book.findViewById(R.id.menuBtn).performClick();
        chooseMenuItem(0);
        // Sharing writes the drawing to images/shared.png in the cache directory with the outline
        // merged in, so the ring pixel is black there though white on the canvas.
        Bitmap shared = BitmapFactory.decodeFile(new File(book.getCacheDir(), "images/shared.png").getPath());
        assertEquals(RED, shared.getPixel(CENTER_X, CENTER_Y));
        assertEquals(Color.BLACK, shared.getPixel(RING_X, CENTER_Y));
        Intent chooser = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out inside a chooser through the app's content provider, not as a file
        // path.
        assertEquals("content://com.miritor.animemangacoloringpages.provider/images/shared.png", stream.toString());
        assertEquals("image/png", send.getType());

        // Menu items 1 to 3 open these links in order, and each gets installViewer before its
        // click.
        int[] links = {R.string.more_appsLink, R.string.url_link_3, R.string.url_link_4};
        for (int i = 0; i < links.length; i++) {
            WelcomeActivityTest.installViewer(book.getString(links[i]));
            book.findViewById(R.id.menuBtn).performClick();
            chooseMenuItem(i + 1);
            assertEquals(book.getString(links[i]), shadowOf(book).getNextStartedActivity().getDataString());
        }

        book.findViewById(R.id.menuBtn).performClick();
        chooseMenuItem(4);
        // Item 4 shows the AboutDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void soundButtonPlaysThePicturesSound() throws Exception {
        int chime = R.raw.chime;
        Uri uri = Uri.parse("android.resource://com.miritor.animemangacoloringpages/" + chime);
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // The listener captures the shadow of whichever MediaPlayer the screen creates.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) -> player.set(shadow));
        open(0);
        // Registers a 300 ms clip with no preparation delay for the chime's resource URI so the
        // shadow player can load it; this must happen before the click.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(book, uri), new ShadowMediaPlayer.MediaInfo(300, 0));
        View sound = book.findViewById(R.id.soundBtn);
        assertEquals(View.VISIBLE, sound.getVisibility());
        sound.performClick();
        // Polls up to 100 times, 50 ms apart (about 5 s), because the player may reach STARTED
        // only after the click returns.
        for (int i = 0; i < 100 && (player.get() == null || player.get().getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(50);
        }
        assertEquals(DataSource.toDataSource(book, uri), player.get().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
    }

    @Test
    public void pictureWithoutSoundHidesTheSoundButton() throws Exception {
        open(1);
        // Picture 1 has no sound, so the button is GONE, not merely invisible.
        assertEquals(View.GONE, book.findViewById(R.id.soundBtn).getVisibility());
    }

    @Test
    public void backAsksToExitAndYesReturnsToWelcome() throws Exception {
        open(1);
        book.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(exit).getTitle().toString());
        // No closes the dialog and keeps the coloring screen open without starting anything.
        WelcomeActivityTest.press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(book.isFinishing());
        assertNull(shadowOf(book).getNextStartedActivity());

        book.onBackPressed();
        WelcomeActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Yes starts WelcomeActivity and finishes the coloring screen.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
        assertTrue(book.isFinishing());
    }
}
