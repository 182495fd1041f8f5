/*
 * Holds one day's values for a chart. setData copies them from a daily log record and works out
 * the distance from the step count, while setFiller zeroes every count for a given date and sets
 * the filler flag.
 */
package telverio.com.telverio.model.Charts;

import telverio.com.telverio.constants.StepCountLogic;
import telverio.com.telverio.model.Database.DailyLogRecords;
import telverio.com.telverio.model.Database.SystemSettings;
import telverio.com.telverio.utill.AppUtil;

import java.util.Date;

public class ChartDailyLogType {
    Date date = AppUtil.getDate2000() ;
    int stepCount = 0;
    int gaitModeTime = 0;
    int walkingTime = 0 ;
    Double distance  = Double.valueOf(0);
    boolean isFiller = false;
    ChartDailyLogType() {
    }

    /**
     * Distance is steps times SystemSettings.stepLength, scaled by the kilometre factor when
     * useMetric is 1 and by the miles factor for any other value.
     */
    public static Double getDistance(long steps) {
        Double distanceCovered  = Double.valueOf(0);
        distanceCovered = Double.valueOf(steps) * SystemSettings.stepLength;
        if (SystemSettings.useMetric == 1)
            distanceCovered = distanceCovered * StepCountLogic.distanceToKM;
        else
            distanceCovered = distanceCovered * StepCountLogic.distanceToMiles;

        return distanceCovered;

    }
    public void setData(DailyLogRecords dlrec) {
        this.date = dlrec.date;
        this.stepCount = dlrec.stepCount;
        this.gaitModeTime = dlrec.gaitModeTime;
        this.walkingTime = dlrec.walkingTime;
        // Distance is recomputed from the copied step count using the settings current at this
        // call, so a later unit change leaves it stale.
        distance = getDistance(this.stepCount);
    }

    public void setFiller(Date aDate, boolean isFiller) {
        this.date = aDate;
        this.stepCount = 0;
        this.gaitModeTime = 0;
        this.walkingTime = 0 ;
        distance  = Double.valueOf(0);
        // Only this method ever sets isFiller, to whatever the caller passes.
        this.isFiller = isFiller;
    }




}
