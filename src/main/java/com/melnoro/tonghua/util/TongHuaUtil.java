/*
 * Holds process-wide paging state in static fields that any caller can read and overwrite, plus
 * checks on external storage. sdCardHasEnoughSpace returns false when storage isn't mounted, and
 * true as soon as any byte is free.
 */
package com.melnoro.tonghua.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;

/**
 * 工具类
 *
 */
public class TongHuaUtil {

	private final static String TAG ="TongHuaUtil";
	
	public static String firstUrl = "";//最新故事首页第一页url
	public static String nextUrl = "";//最新故事首页下一页url
	
	public static String storyFirstUrl = "";//最热故事首页第一页url
	public static String storyNextUrl = "";//最热故事首页下一页url
	
	public static String bookFirstUrl = "";//绘本首页第一页url
	public static String bookNextUrl = "";//绘本首页下一页url
	public static String firstTagUrl = "";//标签首页第一页url
	public static String nextTagUrl = "";//标签首页下一页url
	public static String topicNextUrl = "";//话题首页下一页url
	
	public static int position = 0;//页签位置
	/**
	 * Starts null, so callers must create the list before adding to it.
	 */
	public static ArrayList<String> url = null;//保存请求数据的url
	
	
	/**
	 * 检查 sdcard 是否可用
	 * 
	 * @return 如果sdcard不可用则返回false ,否则返回true
	 */
	public static boolean sdCardIsAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 判断是否 有足够的空间  存储sdcard
	 * @return 如果sdcard已满或不存在，则返回false ,否则返回true
	 */
	public static boolean sdCardHasEnoughSpace() {
		boolean hasSpace = false;
		if (sdCardIsAvailable()) {
			long realSize = getRealSizeOnSdCard();
			Tlog.info(TAG, realSize+"");
			hasSpace = realSize > 0;
		}
		return hasSpace;
	}
	
	private static long getRealSizeOnSdCard() {
		File sdcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		StatFs stat = new StatFs(sdcard.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		// Both counts are held as long, so the product is computed in 64 bits: 4096-byte blocks
		// times 1,000,000 free blocks gives 4,096,000,000, which would overflow int.
		return blockSize * availableBlocks;
	}
	
	


	
}
