package com.melnoro.tonghua.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe readers for the server's JSON. A null object or array never throws: strings give
 * null for a null object and "" for a missing key, numbers give 0, objects and arrays give null.
 */
public class JSONUtil {

	/**
	 * null when obj is null; "" when the key is missing or its value is JSON null.
	 */
	public static String getString(JSONObject obj, String key) {
		if (obj == null) {
			return null;
		}
		if (obj.isNull(key)) {
			return "";
		}
		return obj.optString(key, "");
	}

	public static int getInt(JSONObject obj, String key) {
		if (obj == null) {
			return 0;
		}
		return obj.optInt(key, 0);
	}

	public static long getLong(JSONObject obj, String key) {
		if (obj == null) {
			return 0;
		}
		return obj.optLong(key, 0);
	}

	public static JSONObject getJsonObject(JSONObject obj, String key) {
		if (obj == null) {
			return null;
		}
		return obj.optJSONObject(key);
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		if (obj == null) {
			return null;
		}
		return obj.optJSONArray(key);
	}

	/**
	 * Same as getJsonArray.
	 */
	public static JSONArray getJsonArrays(JSONObject obj, String key) {
		return getJsonArray(obj, key);
	}

	/**
	 * null when the array is null, the index is out of range or the element is not an object.
	 */
	public static JSONObject getJsonObjByIndex(JSONArray array, int index) {
		if (array == null) {
			return null;
		}
		return array.optJSONObject(index);
	}

	/**
	 * The href of the first link whose rel equals rel; null when there is none.
	 */
	public static String getHrefByRel(JSONArray links, String rel) {
		if (links == null || rel == null) {
			return null;
		}
		for (int i = 0; i < links.length(); i++) {
			JSONObject link = links.optJSONObject(i);
			if (link != null && rel.equals(link.optString("rel", null))) {
				if (link.isNull("href")) {
					return null;
				}
				return link.optString("href", null);
			}
		}
		return null;
	}

	/**
	 * Adds every element of src to the end of dest, in dest itself.
	 */
	public static void append(JSONArray dest, JSONArray src) {
		if (dest == null || src == null) {
			return;
		}
		int len = src.length();
		for (int i = 0; i < len; i++) {
			dest.put(src.opt(i));
		}
	}

	/**
	 * A new array with obj first, then the elements of array (which may be null).
	 */
	public static JSONArray appendTop(JSONObject obj, JSONArray array) {
		JSONArray result = new JSONArray();
		result.put(obj);
		append(result, array);
		return result;
	}

	/**
	 * Puts obj at index in array and returns the array.
	 */
	public static JSONArray replaceJSONObject(JSONObject obj, JSONArray array, int index) {
		if (array == null) {
			return null;
		}
		try {
			array.put(index, obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Parses a JSON array; null for null, "" or text that is not an array.
	 */
	public static JSONArray createJSONOArray(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Parses a JSON object; null for null or text that is not an object.
	 */
	public static JSONObject createJSONObject(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A one-element array holding obj.
	 */
	public static JSONArray createJsonArray(JSONObject obj) {
		JSONArray array = new JSONArray();
		array.put(obj);
		return array;
	}

	public static JSONArray array2JsonArray(ArrayList<String> list) {
		JSONArray array = new JSONArray();
		for (String str : list) {
			array.put(str);
		}
		return array;
	}

	public static boolean isNull(JSONObject obj) {
		return obj == null;
	}
}
