/*
 * Lets other apps read files of the app's cache directory through content URIs. openFile takes the
 * URI's last path segment as a file name in the cache dir and opens that file read only, whatever
 * mode the caller asks for. query, getType and insert return null, and delete and update return 0,
 * so reading a file is the provider's only working operation.
 */
package com.peldeto.sa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read only, a file of the app's cache dir by its name, for the export mails:
 * content://authority_export_file_provider/name (trips) and
 * content://authority_export_log_provider/name (traces).
 */
public class ExportFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the last segment is used, so both authorities reach the same directory. A file that
		// does not exist makes open throw FileNotFoundException back to the caller.
		File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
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
