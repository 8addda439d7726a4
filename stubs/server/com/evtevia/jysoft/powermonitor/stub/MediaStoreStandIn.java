/*
 * Stands in for the phone's media provider (MediaStore, authority "media"), which Robolectric lacks: as the
 * phone's media scanner does, it lists the pictures (images/media) or videos (video/media) under the external
 * storage with their path, size, modification time and folder (bucket), and answers a query on them through
 * SQLite as the phone's provider does, so the callers' selections and sort orders hold. AppHost registers it.
 */
package com.evtevia.jysoft.powermonitor.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_modified INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT)");
        return true;
    }

    /** Scans the storage, runs the query and hands back a copy of its rows. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        db.delete("files", null, null);
        scan(Environment.getExternalStorageDirectory(), uri.getPathSegments().contains("video") ? "mp4|3gp" : "jpg|jpeg|png|gif|bmp|webp");
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        MatrixCursor rows = new MatrixCursor(c.getColumnNames());
        while (c.moveToNext()) {
            Object[] row = new Object[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // Every value comes back as a string, whereas the phone's provider keeps _id,
                // _size and the dates as integers.
                row[i] = c.getString(i);
            }
            rows.addRow(row);
        }
        c.close();
        return rows;
    }

    private void scan(File dir, String extensions) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, extensions);
            } else if (f.getName().toLowerCase(Locale.US).matches(".*\\.(" + extensions + ")")) {
                ContentValues v = new ContentValues();
                v.put("_data", f.getAbsolutePath());
                v.put("_size", f.length());
                v.put("date_modified", f.lastModified() / 1000);
                // the phone's bucket id: the hash of the folder's lower-case path
                v.put("bucket_id", f.getParent().toLowerCase(Locale.US).hashCode());
                v.put("bucket_display_name", dir.getName());
                db.insert("files", null, v);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the phone's provider, which names a MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }
}
