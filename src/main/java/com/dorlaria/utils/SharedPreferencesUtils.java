/*
 * Static typed getters and setters over one private SharedPreferences file named after the
 * package, reached through a lazily created singleton. The singleton's preferences come either
 * from VPClient's application context or from a context passed to the first getInstance call.
 * Every accessor first checks getInstance() for null. Getters then fall back to the caller's
 * default, and setters do nothing.
 */
package com.dorlaria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dorlaria.app.VPClient;

/**
 * 此类include对SharedPreference 存取的基本操作
 */
public class SharedPreferencesUtils {
	/**
	 * Overwritten by each constructor with the application package name.
	 */
	public static String PREFS_NAME = "";
	private SharedPreferences preferences;

	private static SharedPreferencesUtils sharedPreferencesUtils;

	public String getPrefsName(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	public static String getPrefsName() {
		return VPClient.getInstance().getApplicationContext().getPackageName();
	}

	/**
	 * The first call of either overload creates the instance, and later calls return it whatever
	 * context is passed.
	 */
	public static SharedPreferencesUtils getInstance() {
		if (sharedPreferencesUtils == null) {
			sharedPreferencesUtils = new SharedPreferencesUtils();
		}
		// Returns null while preferences is null. The instance stays cached anyway, and neither
		// overload runs init again, so from then on every accessor uses its default or does
		// nothing.
		return sharedPreferencesUtils.preferences == null ? null : sharedPreferencesUtils;
	}

	public static SharedPreferencesUtils getInstance(Context context) {
		if (sharedPreferencesUtils == null) {
			sharedPreferencesUtils = new SharedPreferencesUtils(context);
		}
		return sharedPreferencesUtils.preferences == null ? null : sharedPreferencesUtils;
	}

	public SharedPreferencesUtils() {
		PREFS_NAME = getPrefsName();
		init();
	}

	public SharedPreferencesUtils(Context context) {
		PREFS_NAME = getPrefsName(context);
		init(context);
	}

	private void init() {
		if (preferences == null) {
			// With no application context yet, preferences stays null.
			if (VPClient.getInstance().getApplicationContext() == null) {
				return;
			}
			preferences = VPClient.getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		}
	}

	private void init(Context context) {
		if (preferences == null) {
			// Uses the package name directly, which is the same value the constructor stored in
			// PREFS_NAME.
			preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Activity.MODE_PRIVATE);
		}
	}

	/**
	 * 获取
	 *
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		// getInstance() is called twice; the second call returns the same cached object.
		if (getInstance() != null)
			return getInstance().preferences.getBoolean(key, defValue);
		else
			return defValue;
	}

	public static int getInt(String key, int defValue) {
		if (getInstance() != null)
			return getInstance().preferences.getInt(key, defValue);
		else
			return defValue;
	}

	public static String getString(String key, String defValue) {
		if (getInstance() != null)
			return getInstance().preferences.getString(key, defValue);
		else
			return defValue;
	}

	public static long getLong(String key, long defValue) {
		if (getInstance() != null)
			return getInstance().preferences.getLong(key, defValue);
		else
			return defValue;
	}

	public static float getFloat(String key, float defValue) {
		if (getInstance() != null)
			return getInstance().preferences.getFloat(key, defValue);
		else
			return defValue;
	}

	/**
	 * 设置
	 *
	 * @param key
	 * @param value
	 */
	public static void setLong(String key, long value) {
		if (getInstance() != null) {
			// commit writes synchronously before returning, so the value is stored on disk when
			// the call ends.
			Editor editor = getInstance().preferences.edit();
			editor.putLong(key, value);
			editor.commit();
		}

	}

	public static void setBoolean(String key, boolean value) {
		if (getInstance() != null) {
			Editor editor = getInstance().preferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}

	}

	public static void setString(String key, String value) {
		if (getInstance() != null) {
			Editor editor = getInstance().preferences.edit();
			editor.putString(key, value);
			editor.commit();
		}

	}

	public static void setInt(String key, int value) {
		if (getInstance() != null) {
			Editor editor = getInstance().preferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}

	}

	public static void setFloat(String key, float value) {
		if (getInstance() != null) {
			Editor editor = getInstance().preferences.edit();
			editor.putFloat(key, value);
			editor.commit();
		}
	}

	/**
	 * 删除
	 *
	 * @param key
	 */
	public static void remove(String key) {
		if (getInstance() != null) {
			Editor editor = getInstance().preferences.edit();
			editor.remove(key);
			editor.commit();
		}

	}

}
