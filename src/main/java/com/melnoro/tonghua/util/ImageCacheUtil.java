package com.melnoro.tonghua.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;

/**
 * Picture helpers of the publish screens. The publish and voice folders are FileUtil's, so both
 * classes read and write the same files.
 */
public class ImageCacheUtil {

	public static final String PUBLISH_PATH = FileUtil.PUBLISH_PATH;
	public static final String VOICE_PATH = FileUtil.VOICE_PATH;
	/** The camera's photos taken in multi-picture mode. */
	public static final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).getAbsolutePath() + "/tonghua/";

	static {
		new File(DCIM_PATH).mkdirs();
	}

	public static File getPublishFile() {
		return FileUtil.getPublishFile();
	}

	public static String getPathByUri(Context context, Uri uri) {
		return FileUtil.getPathByUri(context, uri);
	}

	public static Bitmap autoFixOrientation(Bitmap bm, ImageView iv, Uri uri, String path) {
		return FileUtil.autoFixOrientation(bm, iv, uri, path);
	}

	public static Bitmap getResizedImage(Context context, String path, Uri uri,
			int maxSize, boolean square, int degrees) {
		return FileUtil.getResizedImage(context, path, uri, maxSize, square, degrees);
	}

	/**
	 * Saves bm as dir/name (PNG for a .png name, otherwise JPEG at a lower quality off Wi-Fi) and
	 * returns the saved path; null when there is no bitmap.
	 */
	public static String saveFile(Bitmap bm, String dir, String name, boolean isWifi) {
		if (bm == null) {
			return null;
		}
		String path = new File(dir, name).getAbsolutePath();
		FileUtil.saveFile(path, bm, isWifi ? 100 : 80);
		return path;
	}
}
