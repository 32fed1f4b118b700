package com.melnoro.tonghua.util;

/**
 * Build switches. isDebug picks the test host and turns on Tlog and off the update check;
 * is91 reports the 91 channel id at start.
 */
public class Config {

	public static boolean isDebug = false;

	public static boolean is91 = false;
}
