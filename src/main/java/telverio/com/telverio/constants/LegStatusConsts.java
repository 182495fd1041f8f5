/*
 * Integer codes for a leg's EPG: connection and stimulation states, app-level conditions, and
 * numbered faults and events. The status codes and the fault codes share numbers, for example 16
 * and 17 are both a status and a fault code. The number alone therefore cannot tell which group a
 * value comes from.
 */
package telverio.com.telverio.constants;

public class LegStatusConsts {
    /**
     * Status 0 is invalid. Codes 1 to 3 are gait, training and bike modes with stimulation
     * enabled, and 6, 8 and 9 are the same modes with it disabled. 4 means not present, 5 present
     * but not connected, and 7 manual stimulation.
     */
    public static final int BNS_BT_EPG_STATUS__INVALID_RESERVED = 0;
    public static final int BNS_BT_EPG_STATUS__GAIT_MODE_STIM_ENABLED = 1;
    public static final int BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_ENABLED = 2;
    public static final int BNS_BT_EPG_STATUS__BIKE_MODE_STIM_ENABLED = 3;
    public static final int BNS_BT_EPG_STATUS__NOT_PRESENT = 4;
    public static final int BNS_BT_EPG_STATUS__PRESENT_BUT_NOT_CONNECTED = 5;
    public static final int BNS_BT_EPG_STATUS__GAIT_MODE_STIM_DISABLED = 6;
    public static final int BNS_BT_EPG_STATUS__MANUAL_STIM = 7;
    public static final int BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_DISABLED = 8;
    public static final int BNS_BT_EPG_STATUS__BIKE_MODE_STIM_DISABLED = 9;
    /**
     * Bonding and idle use 16 and 17, which leaves 10 to 15 unused as statuses.
     */
    public static final int BNS_BT_EPG_STATUS__BONDING = 16;
    public static final int BNS_BT_EPG_STATUS__IDLE = 17;

    /**
     * These codes, in the 1000s and the 100s, lie outside the 1 to 23 fault range, so they never
     * collide with a fault number.
     */
    public static final int EPGNeedsToRepair = 1002;
    public static final int EPGStimEnabledNoDailyLogData = 1001;
    public static final int EPGFirmwareNotCompatible = 1003;
    public static final int EPGFootSensorBatteryLow = 101;
    public static final int EPGFootGeneralPairingFault = 102;

    /**
     * Fault and event codes run without gaps from 1 to 23.
     */
    public static final int EPGOverstimulationFault1 = 1;
    public static final int EPGOverstimulationFault2 = 2;
    public static final int EPGUnderstimulationFault1 = 3;
    public static final int EPGUnderstimulationFault2 = 4;
    public static final int EPGStimulationBalancingFault = 5;

    public static final int EPGCommunicationFault = 6;
    public static final int EPGSoftwareFault1 = 7;
    public static final int EPGSoftwareFault2 = 8;
    public static final int EPGSoftwareFault3 = 9;

    public static final int ParameterCorruptedorOutofRange = 10;
    public static final int EPGIncorrectCuffFault = 11;

    public static final int EPGShortedElectrodeFault = 12;
    public static final int EPGBadElectrodeFault = 13;
    public static final int EPGOpenElectrodeFault = 14;
    public static final int EPGBatteryEmpty = 15;

    public static final int EPGNewPatientProfileLoaded = 16;
    public static final int EPGBatteryTemperatureFault = 17;
    public static final int EPGBatteryChargingFault = 18;
    public static final int EPGBatteryLow = 19;

    public static final int EPGCharging = 20;
    public static final int EPGGaitDetectionSourceChange = 21;
    public static final int EPGIncorrectCuff = 22;
    public static final int EPGGeneralPairingFault1 = 23;

    /**
     * Remote-control conditions use 120 to 122, kept apart from the foot sensor's 101 and 102.
     */
    public static final int EPGRemoteBatteryLow = 120;
    public static final int EPGRemoteCommunicationFault = 121;
    public static final int EPGRemoteGeneralPairingFault = 122;
}
