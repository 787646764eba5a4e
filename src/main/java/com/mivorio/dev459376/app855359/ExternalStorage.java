/*
 * Wraps the Environment calls for the shared storage's mount state and the public podcasts folder.
 */
package com.mivorio.dev459376.app855359;

import android.os.Environment;

import java.io.File;

/**
 * External storage: whether it can be written, and the folder downloaded episodes go to.
 */
public final class ExternalStorage
{
    private ExternalStorage()
    {
    }

    public static boolean isAvailable()
    {
        // Storage mounted read-only gives false, because that state is reported as a different
        // constant.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static File getDownloadDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
    }
}
