/*
 * Static instanceof checks on an arbitrary Object, used to classify values; every method returns
 * false for null.
 */
package com.dorlaria.appshop.plugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 数据类型判断
 */
public class DataTypeUtils {
	public static boolean isString(Object str) {
		return str != null && str instanceof String;
	}

	public static boolean isIntenger(Object integer) {
		return integer != null && integer instanceof Integer;
	}

	public static boolean isDouble(Object number) {
		return (number != null && number instanceof Long)
				|| (number != null && number instanceof Integer);
	}

	/**
	 * Only an actual String[] passes; an Object[] that happens to hold strings returns false.
	 */
	public static boolean isStringArray(Object strArray) {
		return strArray != null && strArray instanceof String[];
	}
	
	public static boolean isIntegerArray(Object integerArray){
		return integerArray!=null && integerArray instanceof Integer[];
	}

	/**
	 * Also true for Integer[] through isIntegerArray, so either boxed whole-number array type
	 * passes.
	 */
	public static boolean isLongArray(Object longArray){
		return (longArray!=null && longArray instanceof Long[]) || isIntegerArray(longArray);
	}
	public static boolean isDoubleArray(Object doubleArray){
		return doubleArray!=null && doubleArray instanceof Double[];
	}

	public static boolean isJSONObject(Object jsonObject) {
		return jsonObject != null && jsonObject instanceof JSONObject;
	}

	public static boolean isJSONArray(Object jsArray) {
		return jsArray != null && jsArray instanceof JSONArray;
	}
}
