/*
 * Holds single command bytes for the device in upper and lower pairs. Stimulation, gait and
 * training each get a MODE1 and a MODE2 byte for on and for off. The class also has a status
 * refresh pair and the stimulation-level notification IDs.
 */
package telverio.com.telverio.constants.uuiddata;

public class ControlDeviceCommands {

    /**
     * Each MODE1 byte equals the first byte of the matching two-byte command in
     * NovusDataServiceUUID, and every MODE2 byte is 0x30, that command's second byte; for example
     * 0x00 then 0x30 gives BNS_BT_UPPER_EPG_STIMULATION_ON_COMMAND_ID.
     */
    public static byte BNS_BT_UPPER_STIMULATION_MODE1_ON = 0x00;
    public static byte BNS_BT_UPPER_STIMULATION_MODE1_OFF = 0x01;
    public static byte BNS_BT_UPPER_STIMULATION_MODE2_ON = 0x30;
    public static byte BNS_BT_UPPER_STIMULATION_MODE2_OFF = 0x30;
    public static byte BNS_BT_UPPER_GAIT_MODE1_ON = 0x08;
    public static byte BNS_BT_UPPER_GAIT_MODE1_OFF = 0x10;
    public static byte BNS_BT_UPPER_GAIT_MODE2_ON = 0x30;
    public static byte BNS_BT_UPPER_GAIT_MODE2_OFF = 0x30;
    public static byte BNS_BT_LOWER_STIMULATION_MODE1_ON = 0x02;
    public static byte BNS_BT_LOWER_STIMULATION_MODE1_OFF = 0x03;
    public static byte BNS_BT_LOWER_STIMULATION_MODE2_ON = 0x30;
    public static byte BNS_BT_LOWER_STIMULATION_MODE2_OFF = 0x30;
    public static byte BNS_BT_LOWER_GAIT_MODE1_ON = 0x09;
    public static byte BNS_BT_LOWER_GAIT_MODE1_OFF = 0x11;
    public static byte BNS_BT_LOWER_GAIT_MODE2_ON = 0x30;
    public static byte BNS_BT_LOWER_GAIT_MODE2_OFF = 0x30;
    public static byte BNS_BT_UPPER_TRAINING_MODE1_ON = 0x0E;
    public static byte BNS_BT_UPPER_TRAINING_MODE1_OFF = 0x13;
    public static byte BNS_BT_UPPER_TRAINING_MODE2_ON = 0x30;
    public static byte BNS_BT_UPPER_TRAINING_MODE2_OFF = 0x30;
    public static byte BNS_BT_LOWER_TRAINING_MODE1_ON = 0x0F;
    public static byte BNS_BT_LOWER_TRAINING_MODE1_OFF = 0x14;
    public static byte BNS_BT_LOWER_TRAINING_MODE2_ON = 0x30;
    public static byte BNS_BT_LOWER_TRAINING_MODE2_OFF = 0x30;

    /**
     * Taken together, 0x39 then 0x30 equal BNS_BT_REQUEST_REFRESH_STATUS_COMMAND_ID.
     */
    public static byte BNS_BT_FRESH_STATUS_COMMAND_1 = 0x39;
    public static byte BNS_BT_FRESH_STATUS_COMMAND_2 = 0x30;

    /**
     * Has no initializer, so it holds 0 until something assigns it.
     */
    public static int BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID_NOTIFICATION_ID1;

    /**
     * The value 3 matches characteristic "0003" and the first byte of
     * BNS_BT_UPPER_EPG_STIMULATION_LEVEL_COMMAND_ID; the lower field uses 4 the same way.
     */
    public static int BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID_NOTIFICATION_ID = 3;

    public static int BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID_NOTIFICATION_ID1;

    public static int BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID_NOTIFICATION_ID = 4;
}
