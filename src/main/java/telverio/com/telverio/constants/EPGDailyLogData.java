/*
 * Static mutable state holding a has-data flag and a current index for each of four EPG positions
 * (upper/lower, left/right), shared by any caller.
 */
package telverio.com.telverio.constants;

public class EPGDailyLogData {
    /**
     * The flags start false and the indices start at 0 until code assigns them.
     */
    public static boolean _upperLeftEpgHasData = false;
    public static boolean _upperRightEpgHasData = false;
    public static boolean _lowerLeftEpgHasData = false;
    public static boolean _lowerRightEpgHasData = false;
    public static int _upperLeftEpgCurrentIndex = 0;
    public static int _upperRightEpgCurrentIndex = 0;
    public static int _lowerLeftEpgCurrentIndex = 0;
    public static int _lowerRightEpgCurrentIndex = 0;
}
