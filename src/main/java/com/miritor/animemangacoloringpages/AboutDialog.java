/*
 * Builds a one-button dialog titled with the app name whose message is "Version " plus the
 * installed versionName, looked up once in the constructor.
 */
package com.miritor.animemangacoloringpages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Shows the app's name and version.
 */
public class AboutDialog extends AlertDialog {

    public AboutDialog(Context context) {
        super(context);
        setTitle(R.string.app_name);
        // If the package lookup fails, the stack trace is printed and the message shows "Version "
        // with nothing after it.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setMessage("Version " + version);
        setButton(BUTTON_POSITIVE, "OK", (dialog, which) -> dismiss());
    }
}
