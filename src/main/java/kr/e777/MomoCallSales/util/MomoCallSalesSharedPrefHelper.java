/*
 * Keeps the app's login state in one private SharedPreferences file, reached through a single
 * lazily made instance: a user token, whether to remember the account, the account ID and an
 * authority flag. Each getter and setter maps to one fixed key and goes through the base class's
 * typed read and write methods, so every write is committed at once.
 */
package kr.e777.MomoCallSales.util;

import android.content.Context;

public class MomoCallSalesSharedPrefHelper extends SharedPrefHelper {
	private static MomoCallSalesSharedPrefHelper instance = null;
	private static Context mCtx = null;

	public static final String PREFERENCE_NAME = "MOMOCALL_SALES_PREFERENCE";
	private static final int PREFERENCE_VER_CODE = 1;

	private static final String USER_TOKEN = "USER_TOKEN";
	private static final String SAVE_ACCOUNT = "SAVE_ACCOUNT";
	private static final String ACCOUNT_ID = "ACCOUNT_ID";
	private static final String AUTHORITY = "AUTHORITY";

	private MomoCallSalesSharedPrefHelper() {
	}

	public static MomoCallSalesSharedPrefHelper getInstance(Context ctx) {
		mCtx = ctx.getApplicationContext();

		// The preferences file is bound only on the first call; later calls reuse that instance
		// whatever context they pass.
		if (instance == null) {
			instance = new MomoCallSalesSharedPrefHelper();
			instance.prefs = ctx.getSharedPreferences(PREFERENCE_NAME,
					Context.MODE_PRIVATE);
		}

		return instance;
	}

	public String getUserToken() {
		return getSharedPreferences(USER_TOKEN, "");
	}

	public void setUserToken(String userToken) {
		setSharedPreferences(USER_TOKEN, userToken);
	}

	public boolean getSaveAccount() {
		return getSharedPreferences(SAVE_ACCOUNT, false);
	}

	public void setSaveAccount(boolean bSave) {
		setSharedPreferences(SAVE_ACCOUNT, bSave);
	}

	public String getAccountID() {
		return getSharedPreferences(ACCOUNT_ID, "");
	}

	public void setAccountID(String id) {
		setSharedPreferences(ACCOUNT_ID, id);
	}

	public void setAuthority(boolean bAuthority) {
		setSharedPreferences(AUTHORITY, bAuthority);
	}
	
	public boolean isAuthority(){
	    // Defaults to true when nothing was ever stored, unlike the other getters, which default
	    // to an empty string or false.
	    return getSharedPreferences(AUTHORITY, true);
	}
	
}
