/*
 * Reads and writes single int, long, boolean and string values in the app's private preferences
 * file. A fixed default is returned when a key is absent.
 */
package telverio.com.telverio.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over one private preferences file, "TelverioPrefs". Every call looks the file up again
 * through the given context.
 */
public class TelverioPreferences {

    private static TelverioPreferences ourInstance = new TelverioPreferences();

    private static final String PREFS_NAME = "TelverioPrefs";

    public static TelverioPreferences getInstance() {
        return ourInstance;
    }

    private SharedPreferences getSharedPref(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    public int getIntegerFromPrefs(Context context, String key) {
        // Returns 0 for a missing key, so a stored 0 and an absent key look the same.
        return getSharedPref(context).getInt(key, 0);
    }

    public void putIntegerInPrefs(Context context, String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, with
        // no report of failure.
        getSharedPref(context).edit().putInt(key, value).apply();
    }

    public void putLongInPrefs(Context context, String key, long value) {
        getSharedPref(context).edit().putLong(key, value).apply();
    }

    public void putBooleanInPrefs(Context context, String key, Boolean value) {
        // The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
        getSharedPref(context).edit().putBoolean(key, value).apply();
    }

    public Boolean getBooleanFromPrefs(Context context, String key) {
      // Returns false for a missing key.
      return getSharedPref(context).getBoolean(key, false);
    }

    public void putStringInPrefs(Context context, String key, String value) {
        getSharedPref(context).edit().putString(key, value).apply();
    }

    public String getStringFromPrefs(Context context, String key) {
      return getSharedPref(context).getString(key, "");
    }

}
