/*
 * Serves the update ClientUpdate stored in cache/update/gardevex.apk read-only under
 * content://<package>.update/gardevex.apk, the URI its openInstaller hands the package installer.
 */
package com.gardevex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves one fixed file through openFile; the other content operations return null or 0.
 */
public final class UpdateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // true marks the provider as loaded; openFile works out the cache path on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other last segment, and any mode other than exactly "r", is refused with
        // FileNotFoundException.
        if (!"gardevex.apk".equals(uri.getLastPathSegment()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        // The path does not depend on the URI, so any URI ending in gardevex.apk opens the same
        // file. If the file is missing, this throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "update"), "gardevex.apk"),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Given for any URI, including ones openFile refuses.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
