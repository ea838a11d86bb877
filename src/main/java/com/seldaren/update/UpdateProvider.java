/*
 * Serves a single file, the downloaded package under the app's files directory, through a content
 * URI so the system installer can read it. openFile and getType accept only the exact path
 * /package.apk; any other path gets FileNotFoundException or a null type, and query, insert,
 * delete and update do nothing.
 */
package com.seldaren.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the verified APK to the package installer: content://PACKAGE.updates/package.apk opens
 * files/apk-updates/package.apk read-only; nothing else is served.
 */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The whole path must match, so prefixed or nested paths such as /x/package.apk are
        // refused before any file is touched; the mode argument is ignored and the file always
        // opens read-only.
        if (!"/package.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "apk-updates/package.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "/package.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
