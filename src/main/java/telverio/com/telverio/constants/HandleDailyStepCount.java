/*
 * Two status codes for a daily step count: 0 rejected and 1 successful.
 */
package telverio.com.telverio.constants;

public class HandleDailyStepCount {

    public static final int BNS_BT_DAILY_STEP_COUNT__STATUS_REJECTED = 0;
    public static final int BNS_BT_DAILY_STEP_COUNT__STATUS_SUCCESSFUL = 1;
}
