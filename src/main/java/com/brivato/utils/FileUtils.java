/*
 * Static helpers for files on external storage: one creates the Brivato and Brivato/temp folders,
 * and the other checks whether a file holds more than 100 bytes.
 */
package com.brivato.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtils {

    public static void createAppDirectories(){
        //Create Directory if it doesn't exist.
        File folder = new File(Environment.getExternalStorageDirectory(), File.separator +"Brivato");
        folder.mkdirs();
        folder = new File(Environment.getExternalStorageDirectory(), File.separator +"Brivato/");
        folder.mkdirs();
        folder = new File(Environment.getExternalStorageDirectory(), File.separator +"Brivato/temp/");
        folder.mkdirs();
    }

    public static boolean isNonEmptyFile(String filePath){
        File file = new File(filePath);

        // length() is 0 for a missing file, so a missing file returns false, and so does a file of
        // exactly 100 bytes.
        long size = file.length();
        Log.d("FileUtils", filePath + " length in bytes: " + size);
        return (size > 100);

    }
}
