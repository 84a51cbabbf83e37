package com.nordaren.intlock.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    private FileUtils() { }

    /**
     * Copies the stream into the file, replacing it, and closes the stream.
     *
     * @return false when the copy failed.
     */
    public static boolean copyFile(InputStream in, File file) {
        try {
            IOUtils.copy(in, new FileOutputStream(file));
            return true;
        } catch (IOException e) {
            Log.e("ERROR", "" + e.getMessage());
            return false;
        }
    }
}
