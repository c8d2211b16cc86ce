/*
 * Exercises the welcome screen's buttons, its storage-permission handling and its back-button
 * dialogs. Each test gets a freshly set-up WelcomeActivity and acts on it directly or through a
 * dialog. It then reads the outcome from what was started, toasted or shown. press is static so
 * SavingAndGalleryTest reuses it, and nextStarted removes each intent it returns, so successive
 * calls walk through the starts in order.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private WelcomeActivity welcome;

    @Before
    public void openWelcome() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /** Lets an app answer VIEW intents for this uri, as a store or browser would. */
    static void installViewer(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Any package and activity name will do; only the resolve entry matters, so the uri counts
        // as handled.
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    static void press(Dialog dialog, int which) {
        // The app shows both platform and androidx alert dialogs, so the cast follows the dialog's
        // class; any other Dialog throws ClassCastException.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idling the main looper lets the posted click handler run before the caller checks its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void opensWithItsFourButtons() {
        for (int id : new int[]{R.id.startBtn, R.id.browseBtn, R.id.galleryBtn, R.id.helpBtn}) {
            View button = welcome.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        }
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_notification).getVisibility());
    }

    @Test
    public void startOpensARandomPicture() {
        welcome.findViewById(R.id.startBtn).performClick();
        Intent started = nextStarted();
        assertEquals(ColoringBook.class.getName(), started.getComponent().getClassName());
        // -1 as PictureIndex asks for a random picture; the default 0 in getIntExtra keeps a
        // missing extra from passing.
        assertEquals(-1, started.getIntExtra("PictureIndex", 0));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void browseShowsThePicturesAndATapOpensOne() {
        welcome.findViewById(R.id.browseBtn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.select_gridview);
        // Three pictures are listed; tapping position 2 must pass 2 on as PictureIndex and close
        // the picker.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 0);
        Intent started = nextStarted();
        assertEquals(ColoringBook.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("PictureIndex", -1));
        assertFalse(picker.isShowing());
    }

    @Test
    public void galleryOpensTheGridDirectly() {
        welcome.findViewById(R.id.galleryBtn).performClick();
        assertEquals(GridActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void grantedStoragePermissionOpensTheGallery() {
        // 123 is the request code the permission helper uses, as rationaleDialogAsksAgainOrDenies
        // confirms.
        welcome.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(GridActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusedStoragePermissionOffersTheSettings() {
        welcome.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts nothing by itself; it shows an androidx dialog whose positive button
        // opens this app's settings page.
        assertNull(nextStarted());
        androidx.appcompat.app.AlertDialog settings = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        press(settings, DialogInterface.BUTTON_POSITIVE);
        Intent started = nextStarted();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + welcome.getPackageName(), started.getDataString());
    }

    @Test
    public void otherRequestCodesAndEmptyResultsAreIgnored() {
        // A foreign request code, then the right code with empty arrays: neither may start
        // anything or show a dialog.
        welcome.onRequestPermissionsResult(7, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        welcome.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertNull(nextStarted());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rationaleDialogAsksAgainOrDenies() {
        // With a rationale wanted, checkStoragePermission first shows an explanation, and its
        // positive button sends the permission request.
        shadowOf(welcome.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        new PermissionHelper(welcome, welcome).checkStoragePermission();
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        press(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(123, shadowOf(welcome).getLastRequestedPermission().requestCode);

        new PermissionHelper(welcome, welcome).checkStoragePermission();
        Dialog second = ShadowDialog.getLatestDialog();
        press(second, DialogInterface.BUTTON_NEGATIVE);
        // With the rationale still wanted, a denial is silent: no settings dialog follows.
        assertEquals(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpOpensTheStorePage() {
        welcome.findViewById(R.id.helpBtn).performClick();
        // With nothing installed to view the store uri, the click only toasts.
        assertEquals("Browser Error", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        installViewer("market://details?id=com.miritor.animemangacoloringpages");
        welcome.findViewById(R.id.helpBtn).performClick();
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.miritor.animemangacoloringpages", started.getDataString());
    }

    @Test
    public void backAsksForARatingThreeTimesThenToExit() {
        // Each back press stores a higher count and shows the rating dialog; the count reaches 3
        // here.
        for (int press = 1; press <= 3; press++) {
            welcome.onBackPressed();
            ShadowAlertDialog rating = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Please Rate Us", rating.getTitle().toString());
            assertEquals(press, PreferenceHelper.getIntPref(welcome, "count"));
        }
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        press(third, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + welcome.getPackageName(), nextStarted().getDataString());
        assertTrue(welcome.isFinishing());

        // Preferences outlive the first activity, so a new one reads count 3 and offers to exit
        // instead of asking for a rating; the count no longer grows.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        again.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(exit).getTitle().toString());
        assertEquals(3, PreferenceHelper.getIntPref(again, "count"));
        // Negative keeps the app open; a second back press and positive then finish it.
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(again.isFinishing());
        again.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void laterClosesTheRatingDialogAndTheApp() {
        welcome.onBackPressed();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        // The rating dialog's negative button closes it and the app, and opens no store page.
        press(rating, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(rating.isShowing());
        assertTrue(welcome.isFinishing());
        assertNull(nextStarted());
    }
}
