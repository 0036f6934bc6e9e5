/*
 * Implements only file access. openFile maps a content URI to the file of the same last segment
 * under getFilesDir and opens it in the requested mode. getType guesses the MIME type from the
 * URI's extension. The table methods are empty: query returns null, and insert, delete and update
 * change nothing.
 */
package com.brivato.helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets another app (the camera) read and write a temp photo in this app's files folder, for when
 * external storage is not mounted. A URI's last segment names the file; CONTENT_URI is the
 * profile photo, riff_profile.jpg.
 */
public class InternalStorageContentProvider extends ContentProvider {

    /**
     * The authority must match the authority the provider is declared with for this URI to resolve
     * to this class.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.brivato.helpers.InternalStorageContentProvider/riff_profile.jpg");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // For example, CONTENT_URI resolves to riff_profile.jpg directly inside the files folder.
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        // parseMode turns mode strings such as "r", "w" and "rw" into open flags. Opening a
        // missing file for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // For riff_profile.jpg this gives image/jpeg; an unknown extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
