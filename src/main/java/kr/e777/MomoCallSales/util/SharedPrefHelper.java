/*
 * Wraps a SharedPreferences handle with typed reads that return the given default for missing
 * keys, and with writes that each open an editor, put one value and commit synchronously. A
 * subclass must set prefs before any call, or every method throws NullPointerException.
 */
package kr.e777.MomoCallSales.util;

import android.content.SharedPreferences;

public class SharedPrefHelper {

	// preference value setting
	public SharedPreferences prefs = null;

	protected SharedPrefHelper() {

	}

	public boolean getSharedPreferences(String key, boolean defvalue) {
		return prefs.getBoolean(key, defvalue);
	}

	public String getSharedPreferences(String key, String defvalue) {
		return prefs.getString(key, defvalue);
	}

	public int getSharedPreferences(String key, int defvalue) {
		return prefs.getInt(key, defvalue);
	}

	public void setSharedPreferences(String key, boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public void setSharedPreferences(String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void setSharedPreferences(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}


	/**
	 * Uses value only as a direction: a positive value adds one to the stored count, and zero or
	 * negative subtracts one, floored at zero. Example: stored 0 with value -5 gives -1, clamped
	 * to 0; stored 3 with value 10 gives 4.
	 */
	public void setSharedFravoritePreferences(String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		int curValue = getSharedPreferences(key, 0);
		if (value > 0) {
			curValue += 1;
		} else {
			curValue -= 1;

			if (curValue < 0) {
				curValue = 0;
			}
		}

		edit.putInt(key, curValue);
		edit.commit();
	}


}
