// Stand-in for Android's media provider (authority "media"): an in-memory table of videos, filled by insert.
// It decodes no video: a row's thumbnail is its own file read as an image.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " duration INTEGER, _size INTEGER, date_modified INTEGER, _data TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert goes to the one video table and returns a video uri, whatever uri is
        // passed; Android's MediaProvider picks the table from the uri.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, values));
    }

    /** The whole table on EXTERNAL_CONTENT_URI, the one row on .../media/ID. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return db.query("video", projection, "_id = ?", new String[]{ uri.getLastPathSegment() }, null, null, null);
    }

    /** ContentResolver.loadThumbnail's source. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{ MediaStore.Video.Media.DATA }, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("no video " + uri);
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; Android's MediaProvider reports the row's MIME type.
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
