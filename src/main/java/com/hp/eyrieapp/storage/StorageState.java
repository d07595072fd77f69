package com.hp.eyrieapp.storage;

import android.os.Environment;

/**
 * Reports whether external storage, where the test files live, can be read.
 */
public class StorageState {

    /**
     * 1 when external storage is mounted read-write, 2 when mounted read-only, and 3 when it is
     * not available at all (unmounted, removed, shared, checking...).
     */
    public static int getStorageStatus() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 1;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 2;
        }
        return 3;
    }
}
