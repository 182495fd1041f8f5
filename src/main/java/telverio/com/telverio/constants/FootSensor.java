/*
 * Single-bit masks for an 8-bit foot sensor status: bits 0 to 3 are named paired, present, faulted
 * and disabled, and bits 4 to 7 are reserved.
 */
package telverio.com.telverio.constants;

public class FootSensor {
    public static int BNSFootSensorStatusReserved7 = (1 << 7);
    public static int BNSFootSensorStatusReserved6 = (1 << 6);
    public static int BNSFootSensorStatusReserved5 = (1 << 5);
    public static int BNSFootSensorStatusReserved4 = (1 << 4);
    public static int BNSFootSensorStatusDisabled = (1 << 3);
    public static int BNSFootSensorStatusFaulted = (1 << 2);
    public static int BNSFootSensorStatusPresent = (1 << 1);
    /**
     * A flag is set when (status & mask) != 0; a status of 3 has both paired (1) and present (2).
     */
    public static int BNSFootSensorStatusPaired = (1 << 0);
}
