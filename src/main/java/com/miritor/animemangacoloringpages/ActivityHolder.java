/*
 * Holds one Activity reference, set once by the constructor.
 */
package com.miritor.animemangacoloringpages;

import android.app.Activity;

public class ActivityHolder {
    Activity activity;
    public ActivityHolder(Activity activity){
        this.activity = activity;
    }
}
