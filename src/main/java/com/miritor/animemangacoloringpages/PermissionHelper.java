/*
 * Runs the runtime storage-write permission flow for one activity and reports the outcome to a
 * PermissionListener. checkStoragePermission either reports a grant at once (below API 23, or
 * already granted), shows a rationale dialog first, or asks the system directly. The host activity
 * must pass onRequestPermissionsResult into handlePermissionResult, which matches request code 123
 * and calls back granted or denied. The rationale dialog's Grant button makes the same request,
 * and its Deny button reports denial without asking the system.
 */
package com.miritor.animemangacoloringpages;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * Used for the permission checks, for building the dialogs and for starting the settings
     * screen.
     */
    private final Activity activity;
    /**
     * Gets the granted or denied result from each path in this class that reports one.
     */
    private final PermissionListener callback;

    public PermissionHelper(Activity activity, PermissionListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

    // Check if the storage permission is granted
    public boolean hasStoragePermission() {
        // Below API 23 the permission is granted at install time, so only newer versions check the
        // live grant state.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // Handle the result of permission request
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the code 123, which both request methods use, is handled. An empty grantResults
        // array, as from an interrupted request, reports nothing. Only one permission is
        // requested, so the first result decides.
        if (requestCode == 123 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionGranted();
            } else {
                callback.onPermissionDenied();
            }
        }
    }

    // Check and request storage permission if necessary
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // This is true after an earlier denial without "don't ask again", so the
                // explanation is shown first. On a first request, or after a permanent denial, the
                // system prompt appears directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showRationaleDialog();
                } else {
                    requestStoragePermission();
                }
            } else {
                // When the permission is already held, the callback fires synchronously inside
                // this call.
                callback.onPermissionGranted();
            }
        } else {
            callback.onPermissionGranted();
        }
    }

    // Show a dialog pointing the user to the app settings
    public void showSettingsDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("Permission Denied")
                .setMessage("You need to go to the related settings to enable location settings")
                .setPositiveButton("Ok", this::openAppSettings)
                .setNegativeButton("Cancel", PermissionHelper::onCancelClicked)
                .show();
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's package name tells the details screen which app to
        // show.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Empty on purpose: the negative button already dismisses the dialog.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
        // Handle cancel button click if necessary
    }

    // Show a dialog explaining why the permission is needed
    public void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Permission Required");
        builder.setMessage("The app requires access to external storage to function properly.");
        // Overload resolution picks the two-argument requestStoragePermission, which matches
        // DialogInterface.OnClickListener.
        builder.setPositiveButton("Grant", this::requestStoragePermission);
        builder.setNegativeButton("Deny", this::onDenyClicked);
        // Not cancelable, so the user must choose Grant or Deny and one of those two paths always
        // runs.
        builder.setCancelable(false);
        builder.create().show();
    }


    // Request storage permission
    private void requestStoragePermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                123
        );
    }

    private void onDenyClicked(DialogInterface dialog, int which) {
        callback.onPermissionDenied();
    }

    /**
     * No-argument form used by checkStoragePermission; it makes the same request as the
     * dialog-button form.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                123
        );
    }

    // Define the callback interface
    public interface PermissionListener {
        void onPermissionGranted();
        void onPermissionDenied();
    }


}
