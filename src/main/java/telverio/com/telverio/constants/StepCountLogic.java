/*
 * Tuning values and unit factors for step, distance and goal logic, plus a date pattern and gender
 * codes.
 */
package telverio.com.telverio.constants;

public class StepCountLogic {
    public static float stepGapBetweenLegs = 70.56F; // In cm
    public static double milesToKM = 1.60934; // 1  mile = 1.60934 km
    /**
     * 1E-5 turns centimetres into kilometres (100000 cm per km), and dividing it by 1.60934 gives
     * about 6.213712E-6, the factor for miles.
     */
    public static double distanceToKM = 1E-5;
    public static double distanceToMiles = 6.213712E-6;
    public static int defaultHeight = 168; // In cm
    public static String noDataValue = "– – –";
    public static int defaultGoalLimit = 5000;
    /**
     * Goals have a minimum of 100 and a default of 5000.
     */
    public static int minGoalLimit = 100;
    public static int maxGraphPages = 12;
    public static int maxWeekEntries = 7;
    public static int maxMonthEntries = 5;
    public static int maxYearEntries = 12;
    public static String BNS_DATE_FORMAT = "yyyy-MM-dd";
    public static final int genderUndefined = 0;
    public static final int genderMale = 1;
    public static final int genderFemale = 2;
    public static float heightStepCalibration = 0.42F;
}
