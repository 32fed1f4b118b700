/*
 * Stores strings as one file per key under a cache directory picked once at construction, and
 * reads them back. Writes go through writeString2File and reads through getContentFromFile. Both
 * resolve the key with getFile, which creates an empty file when none exists, so reading an
 * unknown key returns an empty string rather than an error. HttpManager uses the MD5 of the
 * request URL as the key, and clear hashes its argument the same way before resolving it.
 */
package com.melnoro.tonghua.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DiskCacheUtil {

	/**外部存储可用时缓存文件在 /tonghua/urlcache 下,否则在应用缓存目录
	 *  */
	private File cacheDir;
	private static final String TAG = "DiskCache";
	/**
	 * External storage is used only when its state is exactly MEDIA_MOUNTED; mkdirs creates any
	 * missing parent folders, and its result is not checked.
	 */
	public DiskCacheUtil(Context context){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			cacheDir = new File(Environment.getExternalStorageDirectory(), "tonghua/urlcache");
		} else {
			cacheDir=context.getCacheDir();
		}
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		Tlog.info(TAG, cacheDir.getAbsolutePath());
		
	}
	
	/**
	 * The File is returned even when createNewFile fails; that failure is only logged.
	 */
	private File getFile(String name){
		File file = new File(cacheDir, name);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				Tlog.error(TAG, e.getMessage());
			}
		}
		return file;
	}
	
	/**
	 * Overwrites the whole file; errors are logged and not thrown.
	 */
	public void writeString2File(String json,String url) {
		File file = getFile(url);
		FileOutputStream out = null;
		try {
			out = writeFile(file, json);
		} catch (FileNotFoundException e) {
			Tlog.error(TAG, "the cache file "+file.getAbsolutePath() +file.getName() +" dosen't found");
		} catch (IOException e) {
			Tlog.error(TAG, "can't write ");
		} finally {
			closeQuiet(out);
		}
		
	}
	
	private void closeQuiet(OutputStream out) {
		if(out != null){
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the stream still open so the caller's finally block closes it; on a write error it
	 * closes here and rethrows, leaving the caller's reference null. Bytes use the platform
	 * default charset, the same one the reader decodes with.
	 */
	private FileOutputStream writeFile(File file,String json) throws IOException  {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(json.getBytes());
			out.flush();
		} catch (IOException e) {
			closeQuiet(out);
			throw e;
		}
		return out;
	}
	
	public String getContentFromFile(String url){
		File file = getFile(url);
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			FileInputStream in = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(in));
			// Lines are joined with no separator, and reading stops at end of file or at the first
			// empty line, so text after a blank line is not returned.
			for (;;) {
				String content = reader.readLine();
				if(TextUtils.isEmpty(content)){
					break;
				}
				builder.append(content);
			}
		} catch (FileNotFoundException e) {
			Tlog.error(TAG, "the destination file "+file.getAbsolutePath()+file.getName()+" dosen't found");
		} catch (IOException e) {
			Tlog.error(TAG,e.getMessage());
		}finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}
	
	public void clear(String url){
		File file = getFile(MD5Util.getMD5String(url));
		if(file.exists()){
			file.delete();
		}
	}
}
