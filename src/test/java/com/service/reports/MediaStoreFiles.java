/*
 * An in-memory SQLite table answers MediaStore queries, inserts, updates and deletes, and openFile
 * hands out one cache file per row id. install() registers the provider under the MediaStore
 * authority, so resolver calls on MediaStore URIs reach it.
 */
package com.service.reports;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test helper: the device's MediaStore files table, which Robolectric lacks. Rows lie in a table,
 * each row's content in a file named by its id; relative paths end in a slash, as MediaStore's do.
 */
public class MediaStoreFiles extends ContentProvider {
	private SQLiteDatabase db;

	public static void install() {
		Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so rows last only as long as the provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, mime_type TEXT,"
				+ " _size INTEGER, relative_path TEXT, date_modified INTEGER, is_favorite INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The URI is ignored, so every MediaStore collection shares the one files table.
		return db.query("files", projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// "Download/Reports" is stored as "Download/Reports/"; a null path is stored as is.
		String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
		if (path != null && !path.endsWith("/"))
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/");
		// The new row id becomes the returned URI's last segment, which update, delete and
		// openFile read back.
		return ContentUris.withAppendedId(uri, db.insert("files", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// The selection and its arguments are ignored; the row is picked only by the id at the end
		// of the URI.
		return db.update("files", values, "_id = ?", new String[]{uri.getLastPathSegment()});
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("files", "_id = ?", new String[]{uri.getLastPathSegment()});
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
		// MODE_CREATE is added so the file for a new row is created on first open, whatever mode
		// is asked.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
	}
}
