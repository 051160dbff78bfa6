// Stand-in for the Google Play APK Expansion downloader library: gives the app's external data folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

public class Helpers {

    /** The app's external data folder; callers replace "/data" with "/obb" for the expansion folder. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().toString() + "/Android/data/" + c.getPackageName();
    }
}
