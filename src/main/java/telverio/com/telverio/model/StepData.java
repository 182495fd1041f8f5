package telverio.com.telverio.model;

public class StepData {
    private int stepCountTodayUpperLeft;
    private int stepCountTodayUpperRight;
    private int stepCountTodayLowerLeft;
    private int stepCountTodayLowerRight;

    public int getStepCountTodayUpperLeft() {
        return stepCountTodayUpperLeft;
    }

    public void setStepCountTodayUpperLeft(int stepCountTodayUpperLeft) {
        this.stepCountTodayUpperLeft = stepCountTodayUpperLeft;
    }

    public int getStepCountTodayUpperRight() {
        return stepCountTodayUpperRight;
    }

    public void setStepCountTodayUpperRight(int stepCountTodayUpperRight) {
        this.stepCountTodayUpperRight = stepCountTodayUpperRight;
    }

    public int getStepCountTodayLowerLeft() {
        return stepCountTodayLowerLeft;
    }

    public void setStepCountTodayLowerLeft(int stepCountTodayLowerLeft) {
        this.stepCountTodayLowerLeft = stepCountTodayLowerLeft;
    }

    public int getStepCountTodayLowerRight() {
        return stepCountTodayLowerRight;
    }

    public void setStepCountTodayLowerRight(int stepCountTodayLowerRight) {
        this.stepCountTodayLowerRight = stepCountTodayLowerRight;
    }

    /**
     * Returns the count of one leg, not the sum of both legs.
     */
    public long stepCountToday() {
        return calculateStepCount(getStepCountTodayUpperLeft(),
                getStepCountTodayLowerLeft(),
                getStepCountTodayUpperRight(),
                getStepCountTodayLowerRight());
    }

    /**
     * A zero count is treated as missing, so per
     * leg this takes the larger of upper and lower when both are non-zero, otherwise the non-zero
     * one. The result is then chosen between the two legs the same way. For example, left 120/0
     * gives 120 and right 90/110 gives 110, so the result is 120.
     */
    public long calculateStepCount (int stepCountUpperLeft,
                                    int stepCountLowerLeft,
                                    int stepCountUpperRight,
                                    int stepCountLowerRight) {
        long stepCountLeft = stepCountUpperLeft != 0 ? ((stepCountLowerLeft != 0 && stepCountLowerLeft > stepCountUpperLeft) ? stepCountLowerLeft : stepCountUpperLeft) : stepCountLowerLeft; // find the proper one to use for stepCountLeft
        long stepCountRight = stepCountUpperRight != 0 ? ((stepCountLowerRight != 0 && stepCountLowerRight > stepCountUpperRight) ? stepCountLowerRight : stepCountUpperRight) : stepCountLowerRight; // find the proper one to use for stepCountRight

        return stepCountLeft != 0 ? ((stepCountRight != 0 && stepCountRight > stepCountLeft) ? stepCountRight : stepCountLeft) : stepCountRight; // return 0 if both values are 0
    }
}
