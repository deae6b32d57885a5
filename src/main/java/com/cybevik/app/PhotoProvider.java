package com.cybevik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends files from the app's private cache to other apps (the installer reads downloaded
 * updates through it). It is not exported: a reader needs the grant that comes with the intent.
 */
public class PhotoProvider extends ContentProvider {

    /** content://&lt;package&gt;.photos/&lt;path inside the cache dir&gt; */
    static Uri uriFor(Context c, File f) {
        String rel = c.getCacheDir().toURI().relativize(f.toURI()).getPath();
        return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".photos")
                .path(rel).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getPath()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : null;
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
