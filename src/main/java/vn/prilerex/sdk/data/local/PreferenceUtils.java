package vn.prilerex.sdk.data.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preferences file, the same whichever Context opens it.
 */
public class PreferenceUtils {

	private static final String PREF_NAME = "sgame_sdk";

	private SharedPreferences mPrefs;

	public PreferenceUtils(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void saveString(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	public String getString(String key, String defaultValue) {
		return mPrefs.getString(key, defaultValue);
	}

	/**
	 * Gives "" for a missing key, as these values are sent as request fields.
	 */
	public String getString(String key) {
		return getString(key, "");
	}

	/**
	 * Signs the player out: all goes but the device's own device_id and log_install.
	 */
	public void clear() {
		mPrefs.edit().clear().putString("device_id", getString("device_id", null))
				.putString("log_install", getString("log_install", null)).apply();
	}

}
