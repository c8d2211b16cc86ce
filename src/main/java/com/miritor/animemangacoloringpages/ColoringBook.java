/*
 * Hosts the coloring screen. It loads a picture's outline drawables into two static ImageViews and
 * a ColouringBookView canvas (templateView), and offers a five-slot recent palette, a full color
 * grid read from the colors_order raw resource, and a set of drawing tools. Saving merges the
 * canvas with the upper outline or overlay bitmap into a PNG. From Android Q the PNG is written
 * through ImageSaver; on older versions a worker thread writes it to external storage folders.
 * navigateTo then opens the gallery or welcome screen. Interstitial ads sit inside that path, and
 * pendingSave, saveInProgress and AppConfig.navigationHandled coordinate navigateTo with
 * onInterstitialDismissed so the next screen is started from one of them.
 */
package com.miritor.animemangacoloringpages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AsyncPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.miritor.animemangacoloringpages.ColouringBookView.ControlType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ColoringBook extends Activity
        implements
        PenEditorDialog.PenSizeListener,
        OverlayMenuDialog.MenuItemListener,
        MenuDialog.MenuListener,
        PermissionHelper.PermissionListener {

    private static final String TAG = "ColoringBook";
    /**
     * While true, an interstitial shown at the start of a save is still on screen; navigateTo then
     * only records the target, and onInterstitialDismissed clears the flag and takes over.
     */
    boolean pendingSave = false;
    /**
     * Set when a save starts and cleared by navigateTo; onInterstitialDismissed reads it to choose
     * between showing the saving dialog and navigating.
     */
    boolean saveInProgress = false;
    /**
     * The global layout listener fires on every layout pass, so this flag limits banner loading to
     * the first one.
     */
    private boolean bannerRequested = false;

    private ImageRepository imageList;
    /**
     * Display size read once in onCreate; it sizes the captured outline bitmaps and, divided by
     * eight, the tool, palette and color buttons.
     */
    int screenWidth, screenHeight;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    public static int templateWidth, templateHeight;
    private boolean hasSound;
    /**
     * Empty means the last save has not failed; the save code stores the exception text here, and
     * navigateTo refuses to leave while it is non-empty.
     */
    String errorMessage = "";
    /**
     * Base name of the picture's drawables: the upper outline is looked up under this name and the
     * map under this name plus "_map". It is also embedded in saved file names between "im-name"
     * markers.
     */
    String imageName = "";
    /**
     * Position of the picture in imageList; it is written into saved file names and recomputed
     * from imageName when a drawing is resumed or restarted.
     */
    int pictureIndex = 0;
    /**
     * Drawable ids found by name in resolveImageResources; getIdentifier yields 0 when no drawable
     * has that name.
     */
    int mapResId = 0;
    int imageResId = 0;
    /**
     * Names of the five palette slots, read as lines of the colors_order raw resource. Each name
     * serves both as an asset base name ("name.png", "name_on.png") and as hex color digits behind
     * "#FF", so a line such as "3366CC" gives the opaque color #FF3366CC.
     */
    private String[] colorFileNames;
    /**
     * Holds 3 while the full color grid is open; onKeyDown checks it so back closes the grid
     * instead of reaching the exit prompt.
     */
    int panelState;
    /**
     * Index, 0 to 4, of the slot shown with its "_on" image; the tools use that slot's color.
     */
    int selectedColorIndex = 0;
    String currentName;
    private ControlType controlType;
    /**
     * Raw resource id of the picture's sound, or -1 when its description is "none"; the sound
     * button plays only when it is not -1.
     */
    int soundResId;
    static int lastPosition;
    static long lastActionTime;
    static int lastAction;
    private RelativeLayout mainLayout;
    private RelativeLayout colorsLayout;
    ProgressDialog saveDialog;
    ProgressDialog loadingDialog;

    /**
     * Only gates making the sound button visible in loadCurrentImage.
     */
    private boolean soundEnabled = true;
    private ImageButton undoButton;
    private ImageButton saveButton;
    private ImageButton toolButton;
    ImageButton soundButton;

    private PermissionHelper permissionHelper;
    /**
     * When positive and overlayBitmap is set, saving and sharing merge overlayBitmap onto the
     * canvas instead of a fresh capture of the upper outline; loadCurrentImage resets it to 0.
     */
    public static int overlayCount = 0;
    public static int idleTime, adCount, currentTimer;
    public static int setupStep, savedHeight, savedWidth;
    public static Bitmap savedBitmap;
    /**
     * The layer drawn over the canvas on save and share when overlayCount is positive; the reset
     * and exit paths set it to null.
     */
    public static Bitmap overlayBitmap;
    AdView adView;
    FrameLayout adContainer;
    /**
     * Null until a load succeeds, and again after the ad is dismissed or fails to show; every show
     * call checks for null first.
     */
    InterstitialAd interstitialAd;
    Display display;

    @SuppressLint("StaticFieldLeak")
    public static ImageView outlineView;
    @SuppressLint("StaticFieldLeak")
    public static ImageView outlineUpperView;
    /**
     * The drawing canvas; it holds the painted bitmap, the flood-fill task and the outline bitmaps
     * captured from the two image views.
     */
    public static ColouringBookView templateView;

    /**
     * Exit through the back prompt. nextScreen is set first, so that when an ad is shown
     * onInterstitialDismissed navigates to the welcome screen after it closes; with no ad loaded,
     * the shared state is cleared and the screen switches at once.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        AppConfig.nextScreen = "WelcomeActivity";
        if (interstitialAd != null) {
            interstitialAd.show(ColoringBook.this);
        } else {
            // Navigation happens here directly, so the pending target is cleared rather than left
            // for an ad callback.
            AppConfig.nextScreen = "";
            AppConfig.savedImagePath = "";
            AppConfig.savedBitmapPath = "";
            ColoringBook.overlayBitmap = null;
            ColoringBook.outlineView.setImageBitmap(null);
            ColoringBook.outlineUpperView.setImageBitmap(null);
            ColoringBook.templateView.setBitmaps(null, null, false);
            ColoringBook.templateView.setBitmap(null);
            ColoringBook.templateView.releaseBitmaps();
            startActivity(new Intent(ColoringBook.this, WelcomeActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Nothing to undo; the AlertDialog dismisses itself after a button click.
     */
    private static void onExitCancelled(DialogInterface dialog, int which) {
    }

    /**
     * The initialization result is not used; ad requests go out regardless of it.
     */
    private static void onAdsInitialized(InitializationStatus status) {
    }

    /**
     * Runs on each layout of the ad container. Waiting for layout lets getAdSize read the
     * container's measured width, and the flag keeps it to one banner request.
     */
    private void onLayoutReady() {
        if (!bannerRequested) {
            bannerRequested = true;
            loadBannerAd();
        }
    }

    /**
     * Bound to saveButton: goToScreen saves the drawing first and then goes to the welcome screen.
     */
    private void onHomeClicked(View view) {
        goToScreen("WelcomeActivity");
    }

    /**
     * Unhighlights the previously selected slot by reloading its plain asset, highlights this slot
     * with its "_on" asset and makes its color current. For example, with slot 3 selected, tapping
     * slot 0 shows "name3.png" on slot 3 and "name0_on.png" on slot 0. The order matters when the
     * tapped slot is already selected: the plain image is set first and then replaced by the
     * highlighted one.
     */
    private void onColorSlot0Clicked(ImageButton[] buttons, View view) {
        buttons[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorFileNames[selectedColorIndex] + ".png"));
        selectedColorIndex = 0;
        buttons[0].setImageBitmap(loadAssetBitmap(colorFileNames[0] + "_on.png"));
        templateView.setColor(Color.parseColor("#FF" + colorFileNames[0]));
    }

    /**
     * Same steps as slot 0, for index 1.
     */
    private void onColorSlot1Clicked(ImageButton[] buttons, View view) {
        buttons[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorFileNames[selectedColorIndex] + ".png"));
        selectedColorIndex = 1;
        buttons[1].setImageBitmap(loadAssetBitmap(colorFileNames[1] + "_on.png"));
        templateView.setColor(Color.parseColor("#FF" + colorFileNames[1]));
    }

    private void onColorSlot2Clicked(ImageButton[] buttons, View view) {
        buttons[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorFileNames[selectedColorIndex] + ".png"));
        selectedColorIndex = 2;
        buttons[2].setImageBitmap(loadAssetBitmap(colorFileNames[2] + "_on.png"));
        templateView.setColor(Color.parseColor("#FF" + colorFileNames[2]));
    }

    private void onColorSlot3Clicked(ImageButton[] buttons, View view) {
        buttons[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorFileNames[selectedColorIndex] + ".png"));
        selectedColorIndex = 3;
        buttons[3].setImageBitmap(loadAssetBitmap(colorFileNames[3] + "_on.png"));
        templateView.setColor(Color.parseColor("#FF" + colorFileNames[3]));
    }

    private void onColorSlot4Clicked(ImageButton[] buttons, View view) {
        buttons[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorFileNames[selectedColorIndex] + ".png"));
        selectedColorIndex = 4;
        buttons[4].setImageBitmap(loadAssetBitmap(colorFileNames[4] + "_on.png"));
        templateView.setColor(Color.parseColor("#FF" + colorFileNames[4]));
    }

    /**
     * Runs on the UI thread after the loading delay; restartImage dismisses the loading dialog and
     * reloads the picture.
     */
    private void onLoadComplete() {
        restartImage();
    }

    /**
     * Runs on a plain background thread started in onCreate. The fixed 2000 ms sleep keeps the
     * loading dialog up before the picture is reloaded, and an interrupt only cuts the wait short.
     * restartImage touches views, so it is posted back to the UI thread.
     */
    private void waitAndFinishLoading() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> onLoadComplete());
    }

    private void finishWithTarget(String target) {
        navigateTo(target);
    }

    /**
     * Runs on the executor thread from saveOnExecutor. Any exception from saveImageToGallery
     * becomes errorMessage text. navigateTo dismisses a dialog and starts activities, so it is
     * posted to the main looper through the handler rather than called here.
     */
    private void saveInBackground(Handler handler, String target) {
        try {
            errorMessage = "";
            saveImageToGallery();
        } catch (Exception e) {
            errorMessage = "" + e;
        }
        handler.post(() -> finishWithTarget(target));
    }

    /**
     * The Yes answer saves through goToScreen, which starts GridActivity only after the save;
     * galleryName is set before that.
     */
    private void onSaveAndGoToGallery(DialogInterface dialog, int which) {
        AppConfig.galleryName = "ColoringBookGallery";
        System.gc();
        goToScreen("GridActivity");
    }

    /**
     * The No answer leaves without saving: it clears the resume paths and shared bitmaps, then
     * opens GridActivity directly.
     */
    private void onDiscardAndGoToGallery(DialogInterface dialog, int which) {
        AppConfig.nextScreen = "";
        AppConfig.savedImagePath = "";
        AppConfig.savedBitmapPath = "";
        ColoringBook.overlayBitmap = null;
        ColoringBook.outlineView.setImageBitmap(null);
        ColoringBook.outlineUpperView.setImageBitmap(null);
        ColoringBook.templateView.setBitmaps(null, null, false);
        ColoringBook.templateView.setBitmap(null);
        ColoringBook.templateView.releaseBitmaps();
        AppConfig.galleryName = "ColoringBookGallery";
        System.gc();
        startActivity(new Intent(ColoringBook.this, GridActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * try-with-resources closes the asset stream whether or not decoding succeeds; decodeStream
     * itself returns null for data it cannot decode.
     */
    private Bitmap loadAssetBitmap(String fileName) {
        AssetManager assetManager = getAssets();
        try (InputStream inputStream = assetManager.open(fileName)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the asset cannot be opened, callers get a null bitmap rather than an exception.
        return null;
    }

    /**
     * Loads the picture at pictureIndex into the outline views and templateView, or resumes the
     * saved drawing named by AppConfig.savedImagePath, then sets up the sound button. It must run
     * on the UI thread because it sets image bitmaps and visibility.
     */
    private void loadCurrentImage() {
        ColoringBook.overlayCount = 0;
        // Cancels any running fill, and resets FloodFiller.initialized, before the template bitmaps
        // are released below.
        if (ColoringBook.templateView.fillTask != null) {
            ColoringBook.templateView.fillTask.cancel(true);
            FloodFiller.initialized = false;
        }
        WelcomeActivity.runGarbageCollection();
        // The two outline views are ImageViews, not ViewGroups, so recycleViewTree only detaches
        // their background callbacks here.
        this.recycleViewTree(ColoringBook.outlineView);
        this.recycleViewTree(ColoringBook.outlineUpperView);
        ColoringBook.templateView.releaseBitmaps();
        ColoringBook.overlayBitmap = null;
        // Sets imageName, pictureIndex for tagged saves, and the two drawable ids; the decodes
        // below depend on them.
        this.resolveImageResources();
        // A non-empty saved path means an earlier drawing is being resumed: the outlines come from
        // the picture's drawables, and the painted layer comes from the saved file.
        if (!AppConfig.savedImagePath.isEmpty()) {
            // Decodes at a power-of-two sample that keeps each side at least 300 pixels; see
            // calculateInSampleSize.
            Bitmap mapBitmap = decodeSampledResource(getResources(), mapResId, 300, 300);
            Bitmap upperBitmap = decodeSampledResource(getResources(), imageResId, 300, 300);
            ColoringBook.outlineView.setImageBitmap(mapBitmap);
            ColoringBook.outlineUpperView.setImageBitmap(upperBitmap);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap loadedBitmap;
            // From Android Q the saved path is looked up through MediaStore by display name and
            // relative path, split at the last slash. For example "Pictures/Coloring/IMG1.png"
            // gives directory "Pictures/Coloring/" and name "IMG1.png". With no slash, lastIndexOf
            // gives -1, so the directory is empty and the whole path becomes the name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String path = AppConfig.savedImagePath;
                int lastSlash = path.lastIndexOf("/") + 1;
                String dir = path.substring(0, lastSlash);
                String file = path.substring(lastSlash);
                loadedBitmap = loadImageFromMediaStore(file, dir);
                // If the lookup returns null, the canvas is not given a bitmap here; the toast
                // from loadImageFromMediaStore is the only sign.
                if (loadedBitmap != null) {
                    templateView.setBitmap(loadedBitmap);
                }
            } else {
                // Before Q, the drawing-only copy that saveImageToGallery writes is decoded from
                // savedBitmapPath in ARGB_8888.
                loadedBitmap = BitmapFactory.decodeFile(AppConfig.savedBitmapPath, options);
                templateView.setBitmap(loadedBitmap);
            }
        } else {
            // For a fresh picture the outlines are set on the image views first, because
            // captureOutlineBitmap and captureUpperBitmap draw those views into the screen-sized
            // bitmaps that templateView then keeps.
            Bitmap mapBitmap = decodeSampledResource(getResources(), mapResId, 300, 300);
            ColoringBook.outlineView.setImageBitmap(mapBitmap);
            Bitmap upperBitmap = decodeSampledResource(getResources(), imageResId, 300, 300);
            ColoringBook.outlineUpperView.setImageBitmap(upperBitmap);
            ColoringBook.templateView.setBitmaps(this.captureOutlineBitmap(), this.captureUpperBitmap(), true);
            templateView.recreateCanvas();
        }

        String soundName = "";
        try {
            // Same three-way choice as resolveImageResources. Paths carrying fileTag and fresh
            // pictures read the Vhd description; other saved paths read the Vsd one.
            // The description is used as a raw resource name, and "none" means the picture has no
            // sound. If the lookup throws, soundName stays empty and takes the sound branch below.
            if (AppConfig.savedImagePath.contains(AppConfig.fileTag)) {
                soundName = this.imageList.getVhdDescription(this.pictureIndex);
            } else if (!AppConfig.savedImagePath.isEmpty()) {
                soundName = this.imageList.getVsdDescription(this.pictureIndex);
            } else {
                soundName = this.imageList.getVhdDescription(this.pictureIndex);
            }
        } catch (Exception e) {
        }

        if (soundName.equals("none")) {
            hasSound = false;
            soundResId = -1;
            soundButton.setVisibility(View.GONE);
        } else {
            hasSound = true;
            // getIdentifier returns 0 for a name with no raw resource, so soundResId is then 0
            // rather than -1.
            soundResId = getResources().getIdentifier(soundName, "raw", "com.miritor.animemangacoloringpages");
            if (soundEnabled) {
                soundButton.setVisibility(View.VISIBLE);
            }
        }

        this.currentName = this.imageName;
    }

    /**
     * Returns a power-of-two divisor for BitmapFactory so the decoded image keeps both sides at or
     * above the requested size. options must already hold outWidth and outHeight from a
     * bounds-only decode. Example: a 1200 by 900 image with 300 by 300 requested gives halves 600
     * and 450. Both exceed 300, so the size doubles to 2; then 600/2 = 300 is not above 300 and
     * the loop stops. So 2 is returned and the image decodes at 600 by 450. An image no larger
     * than the request on both sides gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = 1;
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            int halfHeight = imageHeight / 2;
            int halfWidth = imageWidth / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * RGB_565 uses two bytes per pixel against four for ARGB_8888, but has no alpha channel. The
     * BitmapDrawable constructor without Resources is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static Drawable loadDrawable(Context ctx, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, options);
        return new BitmapDrawable(bitmap);
    }

    /**
     * The last step of every save. It runs on the main thread after the save, dismisses the saving
     * dialog, and then either stays with an error toast or starts the target screen and clears the
     * shared bitmaps.
     */
    private void navigateTo(String target) {
        try {
            // Cleared before anything else, so an ad dismissed from now on navigates instead of
            // showing the saving dialog again.
            saveInProgress = false;
            if (saveDialog != null && saveDialog.isShowing()) {
                saveDialog.dismiss();
            }
            // A failed save keeps the user on this screen with the drawing intact; nextScreen is
            // left as it was.
            if (!errorMessage.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Error found try again", Toast.LENGTH_LONG).show();
                return;
            }
            AppConfig.nextScreen = target;
            // While the interstitial shown for this save is still up, pendingSave is set and
            // navigation is left to onInterstitialDismissed. That method sets navigationHandled
            // once it has navigated, so this call does not start the next screen a second time.
            if (pendingSave || AppConfig.navigationHandled) {
                return;
            }
            // Target names are compared ignoring case; any other value, such as an empty string,
            // leaves the activity as it is.
            if (AppConfig.nextScreen.equalsIgnoreCase("GridActivity")) {
                startActivity(new Intent(ColoringBook.this, GridActivity.class));
                finish();
                overridePendingTransition(0, 0);
                // finish only schedules teardown, so the static views can still be emptied right
                // after the next screen is started.
                ColoringBook.templateView.releaseBitmaps();
                ColoringBook.templateView.setBitmap(null);
                ColoringBook.overlayBitmap = null;
                ColoringBook.outlineView.setImageBitmap(null);
                ColoringBook.outlineUpperView.setImageBitmap(null);
                ColoringBook.templateView.setBitmaps(null, null, false);
            } else if (AppConfig.nextScreen.equalsIgnoreCase("WelcomeActivity")) {
                startActivity(new Intent(ColoringBook.this, WelcomeActivity.class));
                finish();
                overridePendingTransition(0, 0);
                // Only the welcome route clears the resume paths here.
                AppConfig.savedImagePath = "";
                AppConfig.savedBitmapPath = "";
                ColoringBook.templateView.releaseBitmaps();
                ColoringBook.templateView.setBitmap(null);
                ColoringBook.overlayBitmap = null;
                ColoringBook.outlineView.setImageBitmap(null);
                ColoringBook.outlineUpperView.setImageBitmap(null);
                ColoringBook.templateView.setBitmaps(null, null, false);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts a pre-Q save on the UI thread before the worker runs. With an interstitial loaded,
     * the ad is shown and the progress dialog is left to onInterstitialDismissed; otherwise the
     * dialog appears at once. navigationHandled is reset so that navigateTo can navigate for this
     * save.
     */
    private void beginSave(String target) {
        saveInProgress = true;
        errorMessage = "";
        AppConfig.navigationHandled = false;
        if (interstitialAd != null) {
            interstitialAd.show(ColoringBook.this);
            pendingSave = true;
        } else {
            pendingSave = false;
            saveDialog = new ProgressDialog(this);
            saveDialog.setMessage("Saving image to ''My Gallery'', please wait.");
            saveDialog.setCancelable(false);
            saveDialog.show();
        }
    }

    /**
     * Runs on the executor thread and writes two PNGs with the same base name. The canvas merged
     * with the overlay or upper outline goes to the gallery folder. The bare canvas goes to the
     * drawing folder, and that is the file loadCurrentImage reads back before Q.
     */
    private void saveImageToGallery() {
        try {
            Bitmap mergedBitmap;
            Bitmap.CompressFormat format;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The outline layer is drawn on top, so its lines stay visible over the colors.
            if (ColoringBook.overlayCount > 0 && overlayBitmap != null) {
                mergedBitmap = mergeBitmaps(templateView.getBitmap(), overlayBitmap);
                format = Bitmap.CompressFormat.PNG;
            } else {
                mergedBitmap = mergeBitmaps(templateView.getBitmap(), captureUpperBitmap());
                format = Bitmap.CompressFormat.PNG;
            }
            mergedBitmap.compress(format, 100, byteArrayOutputStream);

            Bitmap storedBitmap = templateView.getBitmap();
            String galleryPath = String.valueOf(Environment.getExternalStorageDirectory())
                    + File.separator
                    + AppConfig.galleryFolder
                    + File.separator;
            String drawingPath = Environment.getExternalStorageDirectory()
                    + File.separator
                    + AppConfig.drawingFolder
                    + File.separator;

            File galleryDir = new File(galleryPath);
            if (!galleryDir.exists()) {
                galleryDir.mkdirs();
            }
            File drawingDir = new File(drawingPath);
            if (!drawingDir.exists()) {
                drawingDir.mkdirs();
            }

            // The base name encodes the picture so it can be resumed. With pictureIndex 7 and
            // imageName "cat" it reads "IMGCOLORING" + current milliseconds + fileTag +
            // "_7_im-namecatim-name_". resolveImageResources later splits on "im-name" and takes
            // element 1, "cat". imageName must not itself contain "im-name" for that split to
            // return it.
            String baseName = "IMGCOLORING" +
                    System.currentTimeMillis() +
                    AppConfig.fileTag + "_" +
                    pictureIndex + "_im-name" +
                    imageName + "im-name_";
            String galleryFilePath = galleryPath + baseName + ".png";
            Log.e("file_path_before", galleryFilePath);
            String drawingFilePath = drawingPath + baseName + ".png";
            File outputFile;
            // When the drawing was resumed from saved files, those files are deleted, so a re-save
            // replaces them rather than adding copies.
            if (!AppConfig.savedImagePath.isEmpty()) {
                File existingFile = new File(AppConfig.savedImagePath);
                File existingDrawingFile = new File(AppConfig.savedBitmapPath);
                if (existingFile.exists()) {
                    existingFile.delete();
                }
                if (existingDrawingFile.exists()) {
                    existingDrawingFile.delete();
                }
            }
            // The drawing copy is written before the gallery file; a failure there is only printed
            // by saveBitmapToFile and does not set errorMessage.
            outputFile = new File(galleryFilePath);
            saveBitmapToFile(storedBitmap, new File(drawingFilePath));
            outputFile.createNewFile();
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
            }
            // Only the gallery composite is passed to the media scanner; the completion callback
            // does nothing.
            MediaScannerConnection.scanFile(ColoringBook.this, new String[]{outputFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            // Cleared so later code here no longer treats the drawing as resumed from the deleted
            // files.
            AppConfig.savedImagePath = "";
            AppConfig.savedBitmapPath = "";
        } catch (Exception e) {
            e.printStackTrace();
            // Marks the save as failed for navigateTo.
            errorMessage = "" + e;
        }
    }

    /**
     * Both ending callbacks drop the ad reference before calling onInterstitialDismissed, so each
     * loaded ad is shown at most once. Within this class a new ad is only loaded from onCreate.
     */
    private void setInterstitialCallbacks() {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                onInterstitialDismissed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // An ad that cannot show goes on as a closed one would.
                interstitialAd = null;
                onInterstitialDismissed();
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        });
    }

    /**
     * Switches templateView to the given tool, shows its icon on the tool button and reapplies the
     * selected slot's color. Every drawing tool shows the undo button, and ZOOM1X hides it. Any
     * other ControlType value changes nothing.
     */
    private void selectTool(ControlType type) {
        switch (type) {
            case DRAW: {
                templateView.setControlType(ControlType.DRAW);
                toolButton.setImageResource(R.drawable.button_pencil);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
                undoButton.setVisibility(View.VISIBLE);
            }
            break;
            case ERASE: {
                templateView.setControlType(ControlType.ERASE);
                toolButton.setImageResource(R.drawable.button_eraser);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
                undoButton.setVisibility(View.VISIBLE);
            }
            break;
            case FILL: {
                templateView.setControlType(ControlType.FILL);
                toolButton.setImageResource(R.drawable.button_fill);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case DOTDRAW: {
                templateView.setControlType(ControlType.DOTDRAW);
                toolButton.setImageResource(R.drawable.dotbrush);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case WHITEBOARD_MARKER: {
                templateView.setControlType(ControlType.WHITEBOARD_MARKER);
                toolButton.setImageResource(R.drawable.wm);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case FELTTIP_MARKER: {
                templateView.setControlType(ControlType.FELTTIP_MARKER);
                toolButton.setImageResource(R.drawable.fm);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case AIRBRUSH_MARKER: {
                templateView.setControlType(ControlType.AIRBRUSH_MARKER);
                toolButton.setImageResource(R.drawable.am);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case AIRBRUSH_MARKER_2: {
                templateView.setControlType(ControlType.AIRBRUSH_MARKER_2);
                toolButton.setImageResource(R.drawable.am2);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case FOUNTAINPEN_MARKER: {
                templateView.setControlType(ControlType.FOUNTAINPEN_MARKER);
                toolButton.setImageResource(R.drawable.pm);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case FOUNTAINPEN_MARKER_2: {
                templateView.setControlType(ControlType.FOUNTAINPEN_MARKER_2);
                toolButton.setImageResource(R.drawable.pm2);
                undoButton.setVisibility(View.VISIBLE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            case ZOOM1X: {
                templateView.setControlType(ControlType.ZOOM1X);
                toolButton.setImageResource(R.drawable.zoomselect);
                undoButton.setVisibility(View.GONE);
                templateView.setColor(Color.parseColor("#FF" + colorFileNames[selectedColorIndex]));
            }
            break;
            default:
                break;
        }

    }

    /**
     * Creates a new bitmap with the size and config of base, then draws overlay over it at the
     * origin without scaling, so any part of overlay beyond base's size is cut off. Neither input
     * is changed.
     */
    private Bitmap mergeBitmaps(Bitmap base, Bitmap overlay) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0.0f, 0.0f, null);
        canvas.drawBitmap(overlay, 0.0f, 0.0f, null);
        return result;
    }

    /**
     * Replaces any file at the path. Errors are only printed, so callers cannot tell whether the
     * write succeeded.
     */
    private void saveBitmapToFile(Bitmap bitmap, File outputFile) {
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Queries MediaStore for an image with the given display name and relative path, and decodes
     * the file at the first row's DATA path. A missing row or an exception shows a toast and
     * returns null; loadCurrentImage calls this on the UI thread, where those toasts can be shown.
     */
    private Bitmap loadImageFromMediaStore(String fileName, String directory) {
        ContentResolver resolver = this.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // RELATIVE_PATH exists only from Android Q, so older versions get no selection;
        // loadCurrentImage only calls this from Q on.
        String selection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Images.Media.DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.RELATIVE_PATH + "=?"
                : null;
        String[] selectionArgs = {fileName, directory};
        try (Cursor cursor = resolver.query(collection, null, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String filePath = cursor.getString(pathColumn);
                return BitmapFactory.decodeFile(filePath);
            } else {
                Toast.makeText(ColoringBook.this, "Image not found", Toast.LENGTH_SHORT).show();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ColoringBook.this, "Error loading image", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Decodes the same resource twice. The first pass, with inJustDecodeBounds, only fills in the
     * size so calculateInSampleSize can choose a divisor; the second decodes the pixels at that
     * reduced size.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Writes the merged drawing to images/shared.png in the cache directory, replacing the
     * previous share, and offers it to other apps through a chooser. The FileProvider authority is
     * the package name plus ".provider", which must match a provider declared for the app.
     * FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI.
     */
    @SuppressWarnings("deprecation")
    private void shareDrawing() {
        try {
            Bitmap mergedBitmap;
            Bitmap.CompressFormat format;
            File dir = new File(getCacheDir(), "images");
            dir.mkdirs();
            FileOutputStream outputStream = new FileOutputStream(dir + "/shared.png");
            if (ColoringBook.overlayCount > 0 && overlayBitmap != null) {
                mergedBitmap = mergeBitmaps(templateView.getBitmap(), overlayBitmap);
                format = Bitmap.CompressFormat.PNG;
            } else {
                mergedBitmap = mergeBitmaps(templateView.getBitmap(), captureUpperBitmap());
                format = Bitmap.CompressFormat.PNG;
            }
            // PNG is lossless, so the quality value 80 has no effect on it.
            mergedBitmap.compress(format, 80, outputStream);
            outputStream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        File dir = new File(getCacheDir(), "images");
        File sharedFile = new File(dir, "shared.png");
        Uri fileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", sharedFile);
        if (fileUri != null) {
            String shareText = "Made with Anime and Manga Coloring Book by Maplewood Games:\n\nhttps://play.google.com/store/apps/details?id=" + this.getPackageName();
            Intent shareIntent = new Intent();
            shareIntent.setAction("android.intent.action.SEND");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(fileUri, this.getContentResolver().getType(fileUri));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "See my drawing");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(shareIntent, "Share your drawing using: "));
        }
    }

    /**
     * Detaches the background drawable's callback, so the drawable no longer refers back to the
     * view. It then recurses into any children and removes them from the group. System.gc is
     * requested once per view, including each child visited in the recursion.
     */
    private void recycleViewTree(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                this.recycleViewTree(child);
            }
            ((ViewGroup) view).removeAllViews();
        }
        System.gc();
    }

    /**
     * While a save is still running, this shows the progress dialog that beginSave or goToScreen
     * skipped while the ad was up and leaves the navigation to navigateTo, which dismisses it
     * later. Otherwise it performs the navigation stored in nextScreen and marks it handled.
     */
    public void onInterstitialDismissed() {
        // True only while the save has not yet reached navigateTo, so the dialog covers the rest
        // of the save.
        if (this.saveInProgress) {
            this.pendingSave = false;
            // If the save already failed, no dialog is shown; navigateTo reports the error when it
            // runs.
            if (errorMessage.isEmpty()) {
                saveDialog = new ProgressDialog(this);
                saveDialog.setMessage("Saving image to ''My Gallery'', please wait.");
                saveDialog.setCancelable(false);
                saveDialog.show();
            }
        } else {
            // The save has finished or none was running, so the stored target is carried out here.
            this.pendingSave = false;
            if (AppConfig.nextScreen.equalsIgnoreCase("GridActivity")) {
                AppConfig.navigationHandled = true;
                templateView.releaseBitmaps();
                templateView.setBitmap(null);
                ColoringBook.overlayBitmap = null;
                ColoringBook.outlineView.setImageBitmap(null);
                ColoringBook.outlineUpperView.setImageBitmap(null);
                ColoringBook.templateView.setBitmaps(null, null, false);
                AppConfig.nextScreen = "";
                startActivity(new Intent(ColoringBook.this, GridActivity.class));
                finish();
                overridePendingTransition(0, 0);
            } else if (AppConfig.nextScreen.equalsIgnoreCase("WelcomeActivity")) {
                AppConfig.navigationHandled = true;
                templateView.releaseBitmaps();
                templateView.setBitmap(null);
                AppConfig.nextScreen = "";
                AppConfig.savedImagePath = "";
                AppConfig.savedBitmapPath = "";
                ColoringBook.overlayBitmap = null;
                ColoringBook.outlineView.setImageBitmap(null);
                ColoringBook.outlineUpperView.setImageBitmap(null);
                ColoringBook.templateView.setBitmaps(null, null, false);
                startActivity(new Intent(ColoringBook.this, WelcomeActivity.class));
                finish();
                overridePendingTransition(0, 0);
            } else if (interstitialAd != null) {
                interstitialAd.show(ColoringBook.this);
            }
        }
    }

    public void OnMenuButtonClick(View v) {
        this.openOptionsMenu();
    }

    public void OnUndoButtonClick(View v) {
        // As in the other reset paths, a flood fill still running is stopped before templateView
        // redraws.
        if (ColoringBook.templateView.fillTask != null) {
            ColoringBook.templateView.fillTask.cancel(true);
            FloodFiller.initialized = false;
        }
        ColoringBook.templateView.redraw();
    }

    /**
     * Renders the outline view, as currently laid out, into a new bitmap of the full display size
     * in ColouringBookView.BITMAP_CONFIG. It is called when a fresh picture is loaded.
     */
    Bitmap captureOutlineBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, ColouringBookView.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        ColoringBook.outlineView.draw(canvas);
        return bitmap;
    }

    /**
     * Same capture for the upper view. Saving, sharing and goToScreen call it each time no overlay
     * is in use, so each of those allocates a screen-sized bitmap.
     */
    Bitmap captureUpperBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, ColouringBookView.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        ColoringBook.outlineUpperView.draw(canvas);
        return bitmap;
    }

    /**
     * Chooses imageName from one of three sources. A fresh picture uses the repository's Vhd list.
     * A saved path containing fileTag uses the name embedded between "im-name" markers, and its
     * index is then looked up again. Any other saved path uses the Vsd list. The drawable ids are
     * then found by name, and a missing name yields 0.
     */
    public void resolveImageResources() {
        if (AppConfig.savedImagePath.isEmpty()) {
            this.imageName = this.imageList.getVhdName(this.pictureIndex);
        } else if (AppConfig.savedImagePath.contains(AppConfig.fileTag)) {
            Log.e("file_path_after", AppConfig.savedImagePath);
            this.imageName = AppConfig.savedImagePath.split("im-name")[1];
            this.pictureIndex = this.imageList.indexOfVhd(this.imageName);
        } else {
            this.imageName = this.imageList.getVsdName(this.pictureIndex);
        }
        this.mapResId = getResources().getIdentifier(this.imageName + "_map", "drawable", "com.miritor.animemangacoloringpages");
        this.imageResId = getResources().getIdentifier(this.imageName, "drawable", "com.miritor.animemangacoloringpages");
    }

    // PenEditorDialog.PenSizeListener
    @Override
    public void onPenChanged(float size, ControlType type) {
        // The size goes to templateView first; selectTool then switches the tool, icon and color.
        templateView.setPencilSize(size);
        selectTool(type);
    }

    // OverlayMenuDialog.MenuItemListener
    @Override
    public void onMenuItemSelected(String data) {
        // Dispatches the overlay menu by item label; any other label is ignored.
        if (Objects.equals(data, "New Image")) {
            // Uses the deprecated managed-dialog API: onCreateDialog builds dialog 2 on first use,
            // and later calls reuse it.
            showDialog(2);
        } else if (Objects.equals(data, "Restart Current Image")) {
            // The ad, if one is loaded, is shown while the picture is reset underneath it.
            if (interstitialAd != null) {
                interstitialAd.show(ColoringBook.this);
            }
            // Already on the UI thread here, so runOnUiThread runs the reset immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ColoringBook.outlineUpperView.setVisibility(View.VISIBLE);
                    ColoringBook.outlineView.setVisibility(View.VISIBLE);
                    if (ColoringBook.templateView.fillTask != null) {
                        ColoringBook.templateView.fillTask.cancel(true);
                        FloodFiller.initialized = false;
                        templateView.recreateCanvas();
                    }
                    ColoringBook.overlayBitmap = null;
                    // Clearing the saved paths makes loadCurrentImage take the fresh-picture
                    // branch, and pictureIndex is recomputed from imageName so a resumed drawing
                    // restarts from its own picture.
                    AppConfig.savedImagePath = "";
                    AppConfig.savedBitmapPath = "";
                    ColoringBook.outlineView.setImageBitmap(null);
                    ColoringBook.outlineUpperView.setImageBitmap(null);
                    ColoringBook.templateView.setBitmap(null);
                    ColoringBook.templateView.releaseBitmaps();
                    pictureIndex = imageList.indexOfVhd(imageName);
                    loadCurrentImage();
                    AppConfig.nextScreen = "";
                }
            });
        } else if (Objects.equals(data, "Get our other free apps in Google Play")) {
            try {
                Uri uri = Uri.parse(getString(R.string.url_link_2));
                Intent browserIntent = new Intent("android.intent.action.VIEW", uri);
                // resolveActivity checks for an app that can open the link before starting it, so
                // a device without one gets a toast instead of an exception.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
            }
        } else if (Objects.equals(data, "Show Gallery")) {
            // The answer decides whether goToScreen saves the drawing before the gallery opens.
            AlertDialog alertDialog = new AlertDialog.Builder(ColoringBook.this).create();
            alertDialog.setMessage("Do you want to save this drawing?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                    (dialog, which) -> onSaveAndGoToGallery(dialog, which));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                    (dialog, which) -> onDiscardAndGoToGallery(dialog, which));
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        }
    }

    @Override
    public void onMenuAction(String data) {
        // Matches the main menu's action against string resources. The link actions open a browser
        // only when one resolves, and any other value is ignored.
        if (data.equals(this.getString(R.string.share))) {
            shareDrawing();
        } else if (data.equals(this.getString(R.string.more_apps))) {
            try {
                Uri uri = Uri.parse(this.getResources().getString(R.string.more_appsLink));
                Intent browserIntent = new Intent("android.intent.action.VIEW", uri);
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
            }
        } else if (data.equals(this.getString(R.string.link_3))) {
            try {
                Uri uri = Uri.parse(this.getString(R.string.url_link_3));
                Intent browserIntent = new Intent("android.intent.action.VIEW", uri);
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
            }
        } else if (data.equals(this.getString(R.string.link_4))) {
            try {
                Uri uri = Uri.parse(this.getString(R.string.url_link_4));
                Intent browserIntent = new Intent("android.intent.action.VIEW", uri);
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Browser Error", Toast.LENGTH_SHORT).show();
            }
        } else if (data.equals(this.getString(R.string.about_page))) {
            AboutDialog aboutDialog = new AboutDialog(ColoringBook.this);
            aboutDialog.show();
        }
    }

    @Override
    public void onPermissionGranted() {
        // Resumes the save that goToScreen deferred while storage permission was requested;
        // nextScreen still holds the target it stored.
        goToScreen(AppConfig.nextScreen);

    }

    @Override
    public void onPermissionDenied() {
        // shouldShowRequestPermissionRationale is false when the user has chosen not to be asked
        // again; in that case the helper's settings dialog is shown, and otherwise nothing is.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.permissionHelper.showSettingsDialog();
        }
    }

    public void loadBannerAd() {
        // The ad unit and size are set on the AdView before loadAd. This runs once, from
        // onLayoutReady.
        adView.setAdUnitId(getString(R.string.admob_banner_id));
        AdSize adSize = this.getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @SuppressWarnings("deprecation")
    private AdSize getAdSize() {
        AdSize adSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = this.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            float adWidthPixels = adContainer.getWidth();
            if (adWidthPixels == 0.0f) {
                adWidthPixels = bounds.width();
            }
            float density = this.getResources().getDisplayMetrics().density;
            int adWidth = (int) (adWidthPixels / density);
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } else {
            Display display = this.getWindowManager()
                    .getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int) (widthPixels / density);
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
        return adSize;
    }

    /**
     * Loading is asynchronous. Until onAdLoaded runs, every show path finds interstitialAd null
     * and goes on without an ad, and the full-screen callbacks are attached as soon as the ad
     * arrives.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(ColoringBook.this, getString(R.string.admob_interstitial_id),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d("TAG", adError.toString());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        setInterstitialCallbacks();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; while the color grid is open, onKeyDown takes the back key
        // first.
        new AlertDialog.Builder(this)
                .setTitle("Exit?")
                .setMessage("Do you want to exit?")
                .setPositiveButton("Yes", (dialog, which) -> onExitConfirmed(dialog, which))
                .setNegativeButton("No", (dialog, which) -> onExitCancelled(dialog, which)).show();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The screen is kept in portrait: when a landscape configuration arrives, sensor portrait
        // is requested again.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: a full-screen portrait window, ads, the shared views, the palette
        // from colors_order, the click handlers and the first picture. The intent must carry a
        // "PictureIndex" extra.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.main);
        // Test device ids go in through the request configuration, which is applied after
        // initialize has started.
        List<String> testDeviceIds = Collections.singletonList("DEVICEID");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.initialize(this, status -> onAdsInitialized(status));
        MobileAds.setRequestConfiguration(configuration);
        this.permissionHelper = new PermissionHelper(this, this);
        // A new screen starts with no navigation done, so navigateTo is not blocked by a flag left
        // over from an earlier screen.
        AppConfig.navigationHandled = false;
        WelcomeActivity.runGarbageCollection();
        display = getWindowManager()
                .getDefaultDisplay();
        // The deprecated Display getters give the display size in pixels.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        prefs = getSharedPreferences("PenEditorDialogSharePref", PenEditorDialog.prefsMode);
        prefsEditor = prefs.edit();
        templateView = this.findViewById(R.id.template);
        saveButton = this.findViewById(R.id.save_button);
        ImageButton[] colorButtons = new ImageButton[5];
        colorFileNames = new String[5];
        imageList = new ImageRepository(this);
        // The array from pickRandom is read as a name at index 0 and a sound description at index
        // 1. pictureIndex comes from the intent below, and loadCurrentImage later replaces this
        // sound setup.
        String[] imageData = this.imageList.pickRandom();
        panelState = 2;
        currentName = imageData[0];
        ColoringBook.outlineView = this.findViewById(R.id.outline);
        ColoringBook.outlineUpperView = this.findViewById(R.id.outline_upper);
        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adContainer.addView(adView);
        ViewTreeObserver viewTreeObserver = adContainer.getViewTreeObserver();
        // The listener stays registered for every later layout, hence the flag in onLayoutReady.
        viewTreeObserver.addOnGlobalLayoutListener(() -> onLayoutReady());
        loadInterstitialAd();
        // AsyncPlayer prepares and plays sounds on its own thread, so taps on the sound button do
        // not block the UI.
        AsyncPlayer audioPlayer = new AsyncPlayer("sound");
        mainLayout = this.findViewById(R.id.mainLayout);
        mainLayout.setDrawingCacheEnabled(false);
        colorsLayout = this.findViewById(R.id.colorsLayout);
        colorsLayout.setDrawingCacheEnabled(false);
        colorButtons[0] = this.findViewById(R.id.colorBtn1);
        colorButtons[1] = this.findViewById(R.id.colorBtn2);
        colorButtons[2] = this.findViewById(R.id.colorBtn3);
        colorButtons[3] = this.findViewById(R.id.colorBtn4);
        colorButtons[4] = this.findViewById(R.id.colorBtn5);
        toolButton = this.findViewById(R.id.toolBtn);
        ImageButton starButton = this.findViewById(R.id.starBtn);
        ImageButton paletteButton = this.findViewById(R.id.paletteBtn);
        ImageButton menuButton = this.findViewById(R.id.menuBtn);
        undoButton = this.findViewById(R.id.undoBtn);
        RelativeLayout mainTopMenu = findViewById(R.id.mainTopMenu);
        soundButton = this.findViewById(R.id.soundBtn);
        RelativeLayout bottomBar = findViewById(R.id.bottomBar);
        String soundName = imageData[1];
        if (soundName.equals("none")) {
            hasSound = false;
            soundResId = -1;
            soundButton.setVisibility(View.GONE);
        } else {
            hasSound = true;
            soundResId = getResources().getIdentifier(soundName, "raw", "com.miritor.animemangacoloringpages");
            soundButton.setVisibility(View.VISIBLE);
        }

        Log.d(TAG, "CONTROL_TYPE : " + prefs.getString("ControlType", ""));
        // The tool always starts as DRAW, whatever was stored; the stored value is only logged and
        // then overwritten along with ZoomFlag, and commit writes synchronously.
        controlType = ControlType.DRAW;
        prefsEditor.putString("ControlType", controlType.toString());
        prefsEditor.putBoolean("ZoomFlag", true);
        prefsEditor.commit();
        templateView.setControlType(controlType);
        System.gc();
        int gridIndex = this.getIntent().getExtras().getInt("PictureIndex");
        // A negative index asks the repository for a random picture instead.
        if (gridIndex < 0) {
            gridIndex = this.imageList.nextRandomIndex();
            Log.d("Except", "Some called");
        }
        this.pictureIndex = gridIndex;
        try {
            // A failure while loading is only logged, and the screen is left without a picture.
            loadCurrentImage();
        } catch (Exception e) {
            Log.d("Except", "Some" + e);
        }
        mainLayout.setVisibility(View.VISIBLE);
        colorsLayout.setVisibility(View.GONE);
        GridView colorGrid = this.findViewById(R.id.colorView);
        ColorOrderAdapter colorAdapter = new ColorOrderAdapter(this);
        colorGrid.setAdapter(colorAdapter);
        // Picking a color from the full grid applies it, closes the grid and pushes the color into
        // slot 0 of the palette.
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    templateView.setColor(readColorValue(position));
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

                adContainer.setVisibility(View.VISIBLE);
                colorsLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                // Shifts the slots right and drops the last one: slots A B C D E become X A B C D
                // after X is picked. Copying from index 4 down to 1 reads each name before it is
                // overwritten, and reloading the plain images also clears the old highlight.
                for (int i = 4; i > 0; --i) {
                    colorFileNames[i] = colorFileNames[i - 1];
                    colorButtons[i].setImageBitmap(loadAssetBitmap(colorFileNames[i] + ".png"));
                }
                try {
                    // An IOException here can leave slot 0's image or name unchanged, even though
                    // the shift above has already happened.
                    colorButtons[0].setImageBitmap(loadColorBitmap(position, "_on"));
                    colorFileNames[0] = readColorName(position);
                } catch (IOException ignored) {
                }
                // The new color is always in slot 0, so slot 0 becomes the selection.
                selectedColorIndex = 0;
            }
        });

        outlineView.bringToFront();
        outlineUpperView.bringToFront();
        starButton.bringToFront();
        soundButton.bringToFront();
        toolButton.bringToFront();
        // Buttons are square at one eighth of the display width, for example 135 pixels on a
        // display 1080 pixels wide.
        toolButton.getLayoutParams().height = screenWidth / 8;
        toolButton.getLayoutParams().width = screenWidth / 8;
        bottomBar.bringToFront();
        paletteButton.bringToFront();
        paletteButton.getLayoutParams().height = screenWidth / 8;
        paletteButton.getLayoutParams().width = screenWidth / 8;
        // Fills the five slots from the first five lines of colors_order; an IOException leaves
        // that slot without an image or a name.
        for (int i = 0; i < 5; ++i) {
            colorButtons[i].getLayoutParams().width = screenWidth / 8;
            colorButtons[i].getLayoutParams().height = screenWidth / 8;
            colorButtons[i].bringToFront();
            try {
                colorButtons[i].setImageBitmap(loadColorBitmap(i, ""));
                colorFileNames[i] = readColorName(i);
            } catch (IOException ignored) {
            }
        }

        try {
            // Highlights slot 0 to match selectedColorIndex, which starts at 0.
            colorButtons[0].setImageBitmap(loadColorBitmap(0, "_on"));
        } catch (IOException ignored) {
        }

        templateView.setColoringBook(this);
        paletteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The banner is hidden while the grid shows, and panelState 3 marks the grid as
                // open for the back key.
                adContainer.setVisibility(View.GONE);
                colorsLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                colorsLayout.bringToFront();
                colorGrid.bringToFront();
                panelState = 3;
            }
        });

        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OverlayMenuDialog overlayMenuDialog = new OverlayMenuDialog(ColoringBook.this, ColoringBook.this);
                overlayMenuDialog.show();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuDialog menuDialog = new MenuDialog(ColoringBook.this);
                menuDialog.show();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 marks a picture without sound. The resource is played once, without looping,
                // through an android.resource URI built from the package and id.
                if (soundResId != -1) {
                    audioPlayer.play(view.getContext(), Uri.parse("android.resource://com.miritor.animemangacoloringpages/" + soundResId), false, 3);
                }
            }
        });

        toolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PenEditorDialog(ColoringBook.this).show();
            }
        });

        // saveButton takes the user home through goToScreen, so the drawing is saved on the way.
        saveButton.setOnClickListener(view -> onHomeClicked(view));
        colorButtons[0].setOnClickListener(view -> onColorSlot0Clicked(colorButtons, view));
        colorButtons[1].setOnClickListener(view -> onColorSlot1Clicked(colorButtons, view));
        colorButtons[2].setOnClickListener(view -> onColorSlot2Clicked(colorButtons, view));
        colorButtons[3].setOnClickListener(view -> onColorSlot3Clicked(colorButtons, view));
        colorButtons[4].setOnClickListener(view -> onColorSlot4Clicked(colorButtons, view));
        // Runs after the palette is loaded, because it reads colorFileNames[selectedColorIndex] to
        // set the color.
        selectTool(controlType);

        // For a fresh picture on API levels above Lollipop, a loading dialog covers the screen.
        // waitAndFinishLoading then reloads the picture through restartImage after two seconds,
        // even though loadCurrentImage has already run above.
        if (AppConfig.savedImagePath.isEmpty() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading image please wait");
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            new Thread(() -> waitAndFinishLoading()).start();

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 1) {
            final CharSequence[] sizes = {"THIN", "NORMAL", "THICK"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pencil Size");
            builder.setItems(sizes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // == works here only because sizes holds the same interned string literals
                    // used in the comparisons. A label from any other source would need equals.
                    if (sizes[item] == "THIN") {
                        // The three labels map to pencil sizes 5, 10 and 15.
                        templateView.setPencilSize(5);
                    } else if (sizes[item] == "NORMAL") {
                        templateView.setPencilSize(10);
                    } else if (sizes[item] == "THICK") {
                        templateView.setPencilSize(15);
                    }

                }
            });
            dialog = builder.create();
            return dialog;
        } else if (id == 2) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View inflatedView;
            inflatedView = inflater.inflate(R.layout.image_select_layout, null);
            GridView gridView = inflatedView.findViewById(R.id.select_gridview);
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(gridView);
            // The repository doubles as the grid's adapter, so a clicked position is the picture
            // index that loadCurrentImage uses.
            gridView.setAdapter(new ImageRepository(this));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The picker closes before the ad, if one is loaded, is shown.
                    dialog.dismiss();
                    if (interstitialAd != null) {
                        interstitialAd.show(ColoringBook.this);
                    }
                    ColoringBook.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ColoringBook.outlineUpperView.setVisibility(View.VISIBLE);
                            ColoringBook.outlineView.setVisibility(View.VISIBLE);
                            pictureIndex = position;
                            ColoringBook.outlineView.setImageBitmap(null);
                            ColoringBook.outlineUpperView.setImageBitmap(null);
                            ColoringBook.templateView.setBitmap(null);
                            // Clearing the saved paths makes loadCurrentImage start the chosen
                            // picture fresh rather than resume a drawing.
                            AppConfig.savedImagePath = "";
                            AppConfig.savedBitmapPath = "";
                            loadCurrentImage();
                            AppConfig.nextScreen = "";
                        }
                    });
                }
            });
            return dialog;
        } else {
            return null;
        }
    }


    @Override
    public void onDestroy() {
        System.out.println("call on destroy");
        // AdView.destroy releases the banner's resources along with the activity.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the color grid open, back closes it and brings back the main layout and the banner;
        // the exit prompt is not reached.
        if (keyCode == KeyEvent.KEYCODE_BACK && panelState == 3) {
            adContainer.setVisibility(View.VISIBLE);
            colorsLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            panelState = 1;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        System.out.println("Call on pause");
        adView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result goes on to the helper, which was created with this activity as its listener.
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        System.out.println("call on resume");
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        // Passes templateView to the next instance across a configuration restart, where
        // getLastNonConfigurationInstance can read it back.
        return templateView;
    }

    /**
     * Called after the loading delay. It dismisses the loading dialog, stops any running fill,
     * clears the views and the canvas, and loads the picture again.
     */
    public void restartImage() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ColoringBook.outlineUpperView.setVisibility(View.VISIBLE);
        ColoringBook.outlineView.setVisibility(View.VISIBLE);
        if (ColoringBook.templateView.fillTask != null) {
            ColoringBook.templateView.fillTask.cancel(true);
            FloodFiller.initialized = false;
            templateView.recreateCanvas();
        }
        ColoringBook.overlayBitmap = null;
        ColoringBook.outlineView.setImageBitmap(null);
        ColoringBook.outlineUpperView.setImageBitmap(null);
        ColoringBook.templateView.setBitmap(null);
        ColoringBook.templateView.releaseBitmaps();
        loadCurrentImage();
    }

    /**
     * Saves the drawing and then opens target. From Android Q the PNG is written through
     * ImageSaver right here on the UI thread. Before Q it is written on a worker thread, once
     * storage permission is granted on versions from M on that require it.
     */
    void goToScreen(String target) {
        // The merged PNG is built before the version check but only written on the Q path; the
        // older path merges again in saveImageToGallery.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap mergedBitmap;
        if (ColoringBook.overlayCount > 0 && overlayBitmap != null) {
            mergedBitmap = mergeBitmaps(templateView.getBitmap(), overlayBitmap);
        } else {
            mergedBitmap = mergeBitmaps(templateView.getBitmap(), captureUpperBitmap());
        }
        mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        Bitmap storedBitmap = templateView.getBitmap();
        String baseName = "IMGCOLORING" + System.currentTimeMillis() + AppConfig.fileTag + "_" + pictureIndex + "_im-name" + imageName + "im-name_";
        String fileName = baseName + ".png";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveInProgress = true;
            AppConfig.navigationHandled = false;
            errorMessage = "";
            if (interstitialAd != null) {
                interstitialAd.show(ColoringBook.this);
                pendingSave = true;
            } else {
                pendingSave = false;
                saveDialog = new ProgressDialog(this);
                saveDialog.setMessage("Saving image to ''My Gallery'', please wait.");
                saveDialog.setCancelable(false);
                saveDialog.show();
            }
            ImageSaver imageSaver = new ImageSaver(this);
            String previousPath = AppConfig.savedImagePath;
            // The previous saved image is deleted so a re-save replaces it. The path is split at
            // the last slash, so "Pictures/Coloring/IMG1.png" gives "Pictures/Coloring/" and
            // "IMG1.png", and an empty path gives two empty strings.
            int lastSlash = previousPath.lastIndexOf('/') + 1;
            imageSaver.deleteScopedFile(previousPath.substring(0, lastSlash),
                    previousPath.substring(lastSlash));
            imageSaver.saveImage(fileName, byteArrayOutputStream);
            // The save is done by now. With an ad showing, pendingSave makes navigateTo only
            // record the target and clear saveInProgress. The later dismissal then takes the
            // navigation branch of onInterstitialDismissed.
            navigateTo(target);
        } else {
            // Below Android Q, from M on, saving needs storage permission. Without it the
            // permission is requested and nothing is saved yet. The target is kept in nextScreen,
            // where onPermissionGranted finds it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionHelper.hasStoragePermission()) {
                AppConfig.nextScreen = target;
                permissionHelper.checkStoragePermission();
                return;
            } else {
                saveOnExecutor(target);
            }
        }
    }

    void saveOnExecutor(String target) {
        // beginSave runs first, so the dialog or ad is already up on the UI thread before the
        // worker starts.
        beginSave(target);
        // Creates a new single-thread executor for each save, whose thread ends once the save is
        // done. The save runs off the UI thread while beginSave's dialog or ad is showing.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> saveInBackground(handler, target));
        // shutdown lets the queued save finish and then ends the thread; it does not wait for it.
        executor.shutdown();

    }

    /**
     * Each of these three readers opens colors_order again, reads from its first line and skips
     * index lines, so it returns the line at that zero-based index; past the end, readLine returns
     * null. This one loads the asset named by that line plus suffix, where "_on" gives the
     * highlighted image.
     */
    private Bitmap loadColorBitmap(int index, String suffix) throws IOException {
        String line;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        this.getResources().openRawResource(R.raw.colors_order)))) {
            for (int i = 0; i < index; ++i) {
                line = reader.readLine();
            }
            line = reader.readLine();
        }
        String filePath = line + suffix + ".png";
        return loadAssetBitmap(filePath);
    }

    /**
     * Turns the line into an opaque color by putting "#FF" in front of it.
     */
    private int readColorValue(int index) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        this.getResources().openRawResource(R.raw.colors_order)))) {

            String line;
            for (int i = 0; i < index; ++i) {
                line = reader.readLine();
            }
            line = reader.readLine();
            return Color.parseColor("#FF".concat(line));
        }
    }

    /**
     * Returns the line unchanged; callers store it in colorFileNames.
     */
    private String readColorName(int index) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        this.getResources().openRawResource(R.raw.colors_order)))) {

            String line;
            for (int i = 0; i < index; ++i) {
                line = reader.readLine();
            }
            line = reader.readLine();
            return line;
        }
    }

}
