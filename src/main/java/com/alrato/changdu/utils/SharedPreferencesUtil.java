/*
 * Saves and reads single values in the private preferences file app_data_sp, choosing the typed
 * editor call or getter from the runtime simple class name of the value or default; only Integer,
 * Boolean, String, Float and Long are handled.
 */
package com.alrato.changdu.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrato.changdu.R;

/**
 * @Description SharedPreferences工具类
 */
public class SharedPreferencesUtil {

	/** 保存在手机里面的文件名 */
	private static final String FILE_NAME = "app_data_sp";

	/**
	 * 遍历所有包含的类型：(int、boolean、String、String…)
	 * 
	 * @param context
	 * @param key
	 * @param typeObj
	 */
	public static void saveData(Context context, String key, Object typeObj) {
		String type = typeObj.getClass().getSimpleName();
		SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Any other type matches no branch, so nothing is stored, yet apply still commits the
		// empty edit; a null value fails earlier at getClass.
		if ("Integer".equals(type)) {
			editor.putInt(key, (Integer) typeObj);
		} else if ("Boolean".equals(type)) {
			editor.putBoolean(key, (Boolean) typeObj);
		} else if ("String".equals(type)) {
			editor.putString(key, (String) typeObj);
		} else if ("Float".equals(type)) {
			editor.putFloat(key, (Float) typeObj);
		} else if ("Long".equals(type)) {
			editor.putLong(key, (Long) typeObj);
		}
		editor.apply();
	}

	/**
	 * 获取（某包含类型）的值：(int、boolean、String、String…)
	 * 
	 * @param context
	 * @param key
	 * @param defaultObj
	 * @return
	 */
	public static Object obtainData(Context context, String key, Object defaultObj) {
		String type = defaultObj.getClass().getSimpleName();
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// The default's class decides the getter, so a long key needs a Long default such as 0L; a
		// stored value of another type makes SharedPreferences throw ClassCastException.
		if ("Integer".equals(type)) {
			return sp.getInt(key, (Integer) defaultObj);
		} else if ("Boolean".equals(type)) {
			return sp.getBoolean(key, (Boolean) defaultObj);
		} else if ("String".equals(type)) {
			return sp.getString(key, (String) defaultObj);
		} else if ("Float".equals(type)) {
			return sp.getFloat(key, (Float) defaultObj);
		} else if ("Long".equals(type)) {
			return sp.getLong(key, (Long) defaultObj);
		} else {
			throw new IllegalArgumentException(context.getString(R.string.error_defValue));
		}
	}
}
