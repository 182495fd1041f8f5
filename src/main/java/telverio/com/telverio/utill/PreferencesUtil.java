/*
 * Stores and reads one integer intensity per leg position through the TelverioPreferences
 * singleton, turning each of the four position values into a fixed preference key.
 */
package telverio.com.telverio.utill;

import android.content.Context;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.model.Enums;

/**
 * PreferencesUtil
 */

public class PreferencesUtil {


    public static void setIntensity(Context context, int intensity, Enums.EpgPositionType type) {

        // A type that matches none of the four cases leaves key null, and that null is passed on
        // to the preferences call; a null type throws NullPointerException at the switch.
        String key = null;

        switch (type) {
            case UpperRight:
                key = "UPPER_RIGHT_INTENSITY";
                break;
            case UpperLeft:
                key = "UPPER_LEFT_INTENSITY";
                break;
            case LowerRight:
                key = "LOWER_RIGHT_INTENSITY";
                break;
            case LowerLeft:
                key = "LOWER_LEFT_INTENSITY";
                break;
        }
        TelverioPreferences.getInstance().putIntegerInPrefs(context, key, intensity);
    }

    public static int getIntensity(Context context, Enums.EpgPositionType type){

        String key = null;

        // These key strings must match the ones in setIntensity exactly, or a read will look up a
        // different key than the write used.
        switch (type) {
            case UpperRight:
                key = "UPPER_RIGHT_INTENSITY";
                break;
            case UpperLeft:
                key = "UPPER_LEFT_INTENSITY";
                break;
            case LowerRight:
                key = "LOWER_RIGHT_INTENSITY";
                break;
            case LowerLeft:
                key = "LOWER_LEFT_INTENSITY";
                break;
        }
        return  TelverioPreferences.getInstance().getIntegerFromPrefs(context, key);

    }
}
