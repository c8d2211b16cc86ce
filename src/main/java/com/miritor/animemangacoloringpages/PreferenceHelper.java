/*
 * Reads and writes single int values in the app's private "animemangacoloringpages" preferences
 * file; a missing key reads as 0, and each write is committed synchronously before returning.
 */
package com.miritor.animemangacoloringpages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper
{
    public static int getIntPref(Context mContext, String key)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "animemangacoloringpages", Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    public static void putIntPref(Activity activity, String key, int value)
    {
        SharedPreferences prefs = activity.getSharedPreferences(
                "animemangacoloringpages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }
}
