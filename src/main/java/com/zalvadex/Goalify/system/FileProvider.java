/*
 * Serves files from the app's private files directory through content URIs. getFileUri builds a
 * URI under a fixed authority from a relative path and an optional extension, and openFile maps
 * that URI's path back onto the files directory and returns a descriptor, creating the file first
 * when writing. The other provider operations return null or zero.
 */
package com.zalvadex.Goalify.system;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zalvadex.Goalify.helpers.H;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class FileProvider extends ContentProvider {
    public static Uri getFileUri(String path, String extension) {
        try {
            String uriString = "content://com.zalvadex.Goalify.fileprovider/";
            if (H.allStringsFilled(path)) {
                uriString += path;
            }
            // Both "pdf" and ".pdf" become ".pdf"; a lone "." adds nothing, so "a/b" with "."
            // gives ".../a/b".
            if (H.allStringsFilled(extension) && ! extension.equalsIgnoreCase(".")) {
                uriString +=  ! extension.startsWith(".") ? "." + extension : extension;
            }
            return Uri.parse(uriString);
        } catch (Exception err) {
            return null;
        }
    }




    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // Canonical paths resolve ".." and links, so the prefix check compares real locations;
            // the trailing separator keeps siblings such as "files2" out.
            String contextPath = getContext().getFilesDir().getCanonicalPath();
            File file = new File(getContext().getFilesDir(), Objects.requireNonNull(uri.getPath()));
            // Only files inside the app's files directory may be opened
            if (!file.getCanonicalPath().startsWith(contextPath + File.separator)) {
                throw new IllegalArgumentException();
            }

            // Any 'w' in the mode, such as "rw" or "wt", creates a missing file before it is
            // opened.
            if (mode.toLowerCase().indexOf('w') != -1) {
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        catch (IOException | NullPointerException e)
        {
            // A null URI path or an I/O failure gives null, while the IllegalArgumentException for
            // outside paths reaches the caller.
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,String sortOrder) {
        return null;
    }
    @Override
    public String getType(Uri uri) { return null; }
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) { return null; }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) { return 0; }
}
