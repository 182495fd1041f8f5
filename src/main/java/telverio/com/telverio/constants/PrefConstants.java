/*
 * String constants whose text equals each field's own name. They cover leg roles, bonding, MAC
 * ids, per-position log state, position names and an advertising flag.
 */
package telverio.com.telverio.constants;

public class PrefConstants {
    public static final String ANDROID_ADVERTISING_ID_DATA = "ANDROID_ADVERTISING_ID_DATA";
    /**
     * Changing any string's text changes the value even if the field name stays the same.
     */
    public static final String LEFT_UPPER_IS_CENTRAL = "LEFT_UPPER_IS_CENTRAL";
    public static final String RIGHT_UPPER_IS_CENTRAL = "RIGHT_UPPER_IS_CENTRAL";
    public static final String RANDOM_MAPP_LEFT_LEG_KEY = "RANDOM_MAPP_LEFT_LEG_KEY";
    public static final String RANDOM_MAPP_RIGHT_LEG_KEY = "RANDOM_MAPP_RIGHT_LEG_KEY";
    public static final String BONDED_LEFT = "BONDED_LEFT";
    public static final String BONDED_RIGHT = "BONDED_RIGHT";
    public static final String MAC_ID_LEFT = "MAC_ID_LEFT";
    public static final String MAC_ID_RIGHT = "MAC_ID_RIGHT";
    /**
     * Each of the four positions gets three entries, for has-log-data, start index and intensity,
     * paralleling the four flag and index pairs in EPGDailyLogData.
     */
    public static final String UPPER_LEFT_HAS_LOG_DATA = "UPPER_LEFT_HAS_LOG_DATA";
    public static final String UPPER_LEFT_START_INDEX = "UPPER_LEFT_START_INDEX";
    public static final String UPPER_LEFT_INTENSITY = "UPPER_LEFT_INTENSITY";

    public static final String UPPER_RIGHT_HAS_LOG_DATA = "UPPER_RIGHT_HAS_LOG_DATA";
    public static final String UPPER_RIGHT_START_INDEX = "UPPER_RIGHT_START_INDEX";
    public static final String UPPER_RIGHT_INTENSITY = "UPPER_RIGHT_INTENSITY";

    public static final String LOWER_LEFT_HAS_LOG_DATA = "LOWER_LEFT_HAS_LOG_DATA";
    public static final String LOWER_LEFT_START_INDEX = "LOWER_LEFT_START_INDEX";
    public static final String LOWER_LEFT_INTENSITY = "LOWER_LEFT_INTENSITY";

    public static final String LOWER_RIGHT_HAS_LOG_DATA = "LOWER_RIGHT_HAS_LOG_DATA";
    public static final String LOWER_RIGHT_START_INDEX = "LOWER_RIGHT_START_INDEX";
    public static final String LOWER_RIGHT_INTENSITY = "LOWER_RIGHT_INTENSITY";

    /**
     * Bare position names, one for each of the same four positions.
     */
    public static final String UPPER_LEFT = "UPPER_LEFT";
    public static final String UPPER_RIGHT = "UPPER_RIGHT";

    public static final String LOWER_LEFT = "LOWER_LEFT";
    public static final String LOWER_RIGHT = "LOWER_RIGHT";


    /**
     * A lone flag entry that is not tied to a leg or position.
     */
    public static final String USE_LEGACY_ADVERTISING = "USE_LEGACY_ADVERTISING";
}
