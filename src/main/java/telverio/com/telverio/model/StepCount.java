/*
 * Plain holder for one day's step total, its date key and the time it was last updated; it has no
 * logic.
 */
package telverio.com.telverio.model;

/**
 * One row of the every_day table: the steps counted on a date.
 */
public class StepCount {
    /**
     * Local date as "yyyy-MM-dd".
     */
    private String date;
    private float stepCount;
    /**
     * Epoch milliseconds of the last update.
     */
    private long time;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getStepCount() {
        return stepCount;
    }

    public void setStepCount(float stepCount) {
        this.stepCount = stepCount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
