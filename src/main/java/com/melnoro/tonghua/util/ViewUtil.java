/*
 * Distinct int ids from 0 to 7, one per page, declared as compile-time constants so they can serve
 * as switch case labels.
 */
package com.melnoro.tonghua.util;

public class ViewUtil {
	public final static int USER_PAGE = 0;
	public final static int ACTIVITY_PAGE = 1;
	public final static int MESSAGE_PAGE = 2;
	public final static int MORE_SETTING_PAGE = 3;
	public final static int HOME_PAGE = 4;
	public final static int TAG_PAGE = 5;
	public final static int TOPIC_PAGE = 6;
	public final static int POINT_PAGE = 7;
}
