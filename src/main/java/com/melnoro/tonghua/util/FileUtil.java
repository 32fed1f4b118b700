package com.melnoro.tonghua.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders under external storage (/tonghua/...) and the file and picture helpers that
 * use them. Folder strings end with a separator, except AVATAR_PIC_DIR, to which callers add a
 * name starting with "/".
 */
public class FileUtil {

	private static final String BASE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/tonghua/";

	/** Copies of the files being published; the retry banner re-reads them from here. */
	public static final String PUBLISH_PATH = BASE_PATH + "publish/";
	/** Where AudioRecorder writes voice.amr. */
	public static final String VOICE_PATH = BASE_PATH + "voice/";
	public static final String AVATAR_PIC_DIR = BASE_PATH + "avatar";
	/** Pictures the user saves from the viewer. */
	public static final String SAVE_IMG_DIR = BASE_PATH + "images/";
	private static final String CACHE_PATH = BASE_PATH + "cache";

	private static File getDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The image cache folder (AQuery's file cache).
	 */
	public static File getCacheFile() {
		return getDir(CACHE_PATH);
	}

	public static File getAvatarFile() {
		return getDir(AVATAR_PIC_DIR);
	}

	/**
	 * The folder of PUBLISH_PATH; the camera writes publish.png here.
	 */
	public static File getPublishFile() {
		return getDir(PUBLISH_PATH);
	}

	/**
	 * Copies in to dir/name and closes in. The copy goes to a temporary file first and then takes
	 * the name, so in may read the target file itself.
	 */
	public static void saveFile(InputStream in, String dir, String name)
			throws FileNotFoundException {
		File target = new File(getDir(dir), name);
		File temp = new File(target.getParentFile(), name + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			out = null;
			target.delete();
			temp.renameTo(target);
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
		} finally {
			close(out);
			close(in);
		}
	}

	/**
	 * Writes bm to path: PNG when the name ends with .png, otherwise JPEG.
	 */
	public static void saveFile(String path, Bitmap bm) {
		saveFile(path, bm, 100);
	}

	/**
	 * As saveFile(String, Bitmap), with the JPEG quality (0-100).
	 */
	static void saveFile(String path, Bitmap bm, int quality) {
		if (bm == null) {
			return;
		}
		File file = new File(path);
		getDir(file.getParent());
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bm.compress(format, quality, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the last recording, VOICE_PATH + "voice.amr".
	 */
	public static void deleteVoiceFile() {
		new File(VOICE_PATH + TApi.VOICE_FILE_NAME + ".amr").delete();
	}

	/**
	 * The file path of a file: Uri, or the MediaStore DATA path of a content: Uri; the Uri's path
	 * when the provider has none.
	 */
	public static String getPathByUri(Context context, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String path = cursor.getString(0);
					if (path != null) {
						return path;
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/**
	 * The file name part of a path; TApi saves its PUBLISH_PATH copies under this name.
	 */
	public static String convertUrlToFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * Fills the three "%@" of a share template in order with id, id2 and tail, by plain text
	 * replacement.
	 */
	public static String convertStringToDeplace(String template, int id, int id2, String tail) {
		String[] values = { String.valueOf(id), String.valueOf(id2), tail };
		StringBuilder builder = new StringBuilder();
		int from = 0;
		for (int i = 0; i < values.length; i++) {
			int at = template.indexOf("%@", from);
			if (at < 0) {
				break;
			}
			builder.append(template, from, at).append(values[i]);
			from = at + 2;
		}
		builder.append(template.substring(from));
		return builder.toString();
	}

	/**
	 * Opens the picture at path when given, otherwise at uri (file: or content:).
	 */
	private static InputStream open(Context context, String path, Uri uri)
			throws FileNotFoundException {
		if (path != null) {
			return new FileInputStream(path);
		}
		if (context == null) {
			context = TApplication.getContext();
		}
		return context.getContentResolver().openInputStream(uri);
	}

	/**
	 * Decodes the picture at path or uri with the given options (with inJustDecodeBounds only the
	 * size is filled in). null when it cannot be read.
	 */
	public static Bitmap decode(Context context, String path, Uri uri,
			BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = open(context, path, uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Decodes the picture at path or uri so that its longer side is at most maxSize, cut to the
	 * centre square when square is set and turned by degrees. null when it cannot be read.
	 */
	public static Bitmap getResizedImage(Context context, String path, Uri uri,
			int maxSize, boolean square, int degrees) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, path, uri, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		if (longer <= 0) {
			return null;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		Bitmap bm = decode(context, path, uri, options);
		if (bm == null) {
			return null;
		}
		if (square) {
			int side = Math.min(bm.getWidth(), bm.getHeight());
			bm = Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2,
					(bm.getHeight() - side) / 2, side, side);
		}
		float scale = Math.min(1f, (float) maxSize / Math.max(bm.getWidth(), bm.getHeight()));
		if (scale < 1f || degrees % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postRotate(degrees);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		return bm;
	}

	/**
	 * Turns bm upright by the EXIF orientation of the file at path (or of uri when path is null),
	 * shows it in iv and returns it.
	 */
	public static Bitmap autoFixOrientation(Bitmap bm, ImageView iv, Uri uri, String path) {
		if (path == null && uri != null) {
			path = getPathByUri(TApplication.getContext(), uri);
		}
		int degrees = 0;
		if (path != null) {
			try {
				int orientation = new ExifInterface(path).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					degrees = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					degrees = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					degrees = 270;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bm != null && degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		iv.setImageBitmap(bm);
		return bm;
	}
}
