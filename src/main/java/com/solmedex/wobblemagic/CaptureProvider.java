package com.solmedex.wobblemagic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens the app's private capture file for the camera app, which MainActivity grants write access
 * to CAPTURE_URI alone. Not exported, so no other app reaches it.
 */
public class CaptureProvider extends ContentProvider {
	public static final Uri CAPTURE_URI = Uri.parse("content://com.solmedex.wobblemagic.capture/"
			+ WobbleActivity.CAPTURE_FILE_NAME);

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The camera only writes the picture.
		return ParcelFileDescriptor.open(new File(getContext().getFilesDir(),
				WobbleActivity.CAPTURE_FILE_NAME), ParcelFileDescriptor.MODE_WRITE_ONLY
				| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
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
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
