// Stand-in for com.sromku:simple-storage (no registry serves it): the external storage root or the app's files folder.
package com.sromku.simple.storage;

import android.content.Context;
import android.os.Environment;

public class SimpleStorage {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Storage getExternalStorage() {
        return new Storage(Environment.getExternalStorageDirectory());
    }

    public static Storage getInternalStorage(Context context) {
        return new Storage(context.getFilesDir());
    }
}
