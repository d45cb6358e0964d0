/*
 * Hands files of the app's URL cache to other readers as read-only descriptors, addressed by
 * content URIs of the form constructUri builds. openFile is the only operation with real work.
 * Every query, insert, delete, update and type lookup answers null or zero, so callers can read
 * through the provider but can never list or change the cache.
 */
package com.raltalor.mbservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Serves the files of the URL cache read-only under content://AUTHORITY/encodedName, fetching a
 * file that is not cached yet.
 */
public class CacheContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.ixtatia.servicebmbs.android.urlcache";

	/**
	 * The name is joined in exactly as given, with no escaping of its own.
	 */
	public static String constructUri(String encodedName) {
		return "content://" + AUTHORITY + "/" + encodedName;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is not looked at, so a caller asking for "w" still gets a read-only
		// descriptor.
		return ParcelFileDescriptor.open(App.getCache(getContext()).getCachedFile(uri, true),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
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
