/*
 * String constants naming link kinds, such as the version, item and user targets.
 */
package com.melnoro.tonghua.framework;

/**
 * 跳转的URL常量
 */
public class LinkDef {
	public static final String PUPULARIZE = "popularize";
	public static final String UPDATE = "version";
	public static final String ITEM = "item";
	public static final String USER = "user";

}
