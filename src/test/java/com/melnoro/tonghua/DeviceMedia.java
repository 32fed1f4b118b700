/*
 * Provides a Robolectric content provider for device pictures, backed by a static list of files
 * whose positions double as the ids in their images Uris. add stores a file, builds a Uri ending
 * in that file's index, and registers stream suppliers with the shadow content resolver so opening
 * the Uri reads or writes the file itself. query answers the DATA column with file paths, newest
 * first, for either the whole images collection or one id. call passes its string argument through
 * add and returns the resulting Uri under EXTRA_STREAM. insert, delete and update change nothing.
 */
package com.melnoro.tonghua;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's media store: the pictures on the device, and the scan that turns a camera intent's file Uri
 * into a content Uri (Intent.migrateExtraStreamToClipData does that for apps targeting SDK < 30).
 */
public class DeviceMedia extends ContentProvider {
	/**
	 * Static, so every provider instance and every add call share one list; a file's position here
	 * is the id in its Uri, so removing an entry would shift the ids of every later file.
	 */
	static final List<File> pictures = new ArrayList<>();

	static Uri add(File file) {
		pictures.add(file);
		// The id is the index just taken: for the third picture added, the size is 3 and the Uri
		// ends in "2".
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (pictures.size() - 1));
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// The supplier opens a fresh stream on each request; the checked IOException is wrapped
		// because the supplier cannot throw it.
		resolver.registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// A FileOutputStream opened this way truncates the file, so a writer replaces the picture
		// rather than appending to it.
		resolver.registerOutputStreamSupplier(uri, () -> {
			try {
				return new FileOutputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return uri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		// Walking from the last index down puts the newest pictures first. A collection Uri
		// matches every index; any other Uri matches only where its last segment equals the index,
		// so a Uri ending in "2" gives just the third file.
		for (int i = pictures.size() - 1; i >= 0; i--) {
			if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals("" + i)) {
				cursor.addRow(new Object[] { pictures.get(i).getPath() });
			}
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// The argument is treated as a file path, and the file is registered like any other
		// picture, so it gets the next id.
		out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri reports the same JPEG type, whatever file it points to.
		return "image/jpeg";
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
