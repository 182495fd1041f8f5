/*
 * Names the service and characteristic IDs as four-hex-digit strings, and the two-byte values
 * exchanged with the device, mostly in upper and lower pairs. A notification ID is the low byte of
 * a characteristic ID followed by 0x00, so "0020" gives {0x20, 0x00}. A command is an opcode byte
 * followed by 0x30. IDs 0000 to 0021 cover status, control, patient info, feedback, step counts,
 * logs and time, and the 2000 range holds command, handshake and authentication characteristics.
 */
package telverio.com.telverio.constants.uuiddata;

public class NovusDataServiceUUID {

    /**
     * The data services alternate with the device-ID services in NovusDeviceIDServiceUUID: F002
     * and F004 here, F003 and F005 there.
     */
    public static String BNS_BT_NOVUS_DATA__SERVICE_ID_LEFT = "F002";

    public static String BNS_BT_NOVUS_DATA__SERVICE_ID_RIGHT = "F004";

    /*****
     Characteristics for time
     *****/
    public static String BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID = "0020";
    /**
     * Notifications for this time pair are {0x20, 0x00} for upper and {0x21, 0x00} for lower, and
     * the time is requested with the separate opcodes 0x1E and 0x1F below.
     */
    public static String BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID = "0021";

    /*****
     Notification and Command Characteristics
     *****/
    public static byte[] BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_NOTIFICATION_ID = new byte[]{0x20, 0x00};
    public static byte[] BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_NOTIFICATION_ID = new byte[]{0x21, 0x00};
    public static byte[] BNS_BT_REQUEST_FOR_UPPER_EPG_TIME__COMMAND_ID = new byte[]{(byte) 0x1E, (byte) 0x30};
    public static byte[] BNS_BT_REQUEST_FOR_LOWER_EPG_TIME__COMMAND_ID = new byte[]{(byte) 0x1F, (byte) 0x30};

    /*****
     Characteristics for status
     *****/
    public static String BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID = "0000";
    public static String BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID = "0001";
    public static String BNS_BT_FOOT_SENSOR_STATUS__CHARACTERISTIC_ID = "0002";

    /*****
     Characteristics for control
     *****/
    public static String BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID = "0003";
    public static String BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID = "0004";
    /**
     * Only the time, stimulation level, stimulation timing, feedback and starting log index
     * characteristics get a {byte, 0x00} value here; the other control characteristics have string
     * IDs only.
     */
    public static byte[] BNS_BT_UPPER_EPG_STIMULATION_LEVEL_COMMAND_ID = new byte[]{0x03, 0x00};
    public static byte[] BNS_BT_LOWER_EPG_STIMULATION_LEVEL_COMMAND_ID = new byte[]{0x04, 0x00};

    /**
     * From 0005 to 000E each upper ID is followed directly by its lower ID, as 0009 then 000A for
     * timing.
     */
    public static String BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID = "0005";
    public static String BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID = "0006";
    public static String BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID = "0007";
    public static String BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID = "0008";

    public static String BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID = "0009";
    public static String BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID = "000A";
    public static byte[] BNS_BT_UPPER_EPG_STIMULATION_TIMING_COMMAND_ID = new byte[]{0x09, 0x00};
    /**
     * {0x0A, 0x00} shares its first byte with BNS_BT_UPPER_EPG_AUDIO_ON_COMMAND_ID, so only the
     * second byte, 0x00 or 0x30, tells the two apart.
     */
    public static byte[] BNS_BT_LOWER_EPG_STIMULATION_TIMING_COMMAND_ID = new byte[]{0x0A, 0x00};

    public static String BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID = "000B";
    public static String BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID = "000C";
    public static String BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID = "000D";
    public static String BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID = "000E";

    /*****
     Characteristics for patient info
     *****/
    public static String BNS_BT_PATIENT_INFO_FIELD_1_CHRACTERISTICS_ID = "000F";
    /**
     * Patient info skips 0011 and 0012, which the daily step count characteristics use, so field 3
     * is 0013.
     */
    public static String BNS_BT_PATIENT_INFO_FIELD_2_CHRACTERISTICS_ID = "0010";
    public static String BNS_BT_PATIENT_INFO_FIELD_3_CHRACTERISTICS_ID = "0013";
    public static String BNS_BT_PATIENT_INFO_FIELD_4_CHRACTERISTICS_ID = "0014";
    public static String BNS_BT_REMOTE_PATIENT_INFO_TRANFER_CHARACTERISTICS_ID = "0015";

    /*****
     Characteristics for feedbacks
     *****/
    public static String BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID = "0016";
    public static String BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID = "0017";

    /**
     * Feedback values {0x16, 0x00} and {0x17, 0x00} share first bytes with the log request
     * commands {0x16, 0x30} and {0x17, 0x30}; only the second byte differs.
     */
    public static byte[] BNS_BT_UPPER_STIMULATION_FEEDBACK_COMMAND_ID = new byte[]{0x16, 0x00};
    public static byte[] BNS_BT_LOWER_STIMULATION_FEEDBACK_COMAMND_ID = new byte[]{0x17, 0x00};

    /*****
     Commands
     *****/
    public static byte[] BNS_BT_UPPER_EPG_STIMULATION_ON_COMMAND_ID = new byte[]{0x00, 0x30};
    /**
     * The stimulation, gait and training opcodes match the MODE1 bytes in ControlDeviceCommands;
     * upper stimulation on is 0x00 there and here.
     */
    public static byte[] BNS_BT_LOWER_EPG_STIMULATION_ON_COMMAND_ID = new byte[]{0x02, 0x30};
    public static byte[] BNS_BT_UPPER_EPG_STIMULATION_OFF_COMMAND_ID = new byte[]{0x01, 0x30};
    public static byte[] BNS_BT_LOWER_EPG_STIMULATION_OFF_COMMAND_ID = new byte[]{0x03, 0x30};
    public static byte[] BNS_BT_UPPER_EPG_GAIT_MODE_ON_COMMAND_ID = new byte[]{0x08, 0x30};
    public static byte[] BNS_BT_LOWER_EPG_GAIT_MODE_ON_COMMAND_ID = new byte[]{0x09, 0x30};
    public static byte[] BNS_BT_UPPER_EPG_GAIT_MODE_OFF_COMMAND_ID = new byte[]{0x10, 0x30};
    public static byte[] BNS_BT_LOWER_EPG_GAIT_MODE_OFF_COMMAND_ID = new byte[]{0x11, 0x30};
    /**
     * 0xE and 0xF are the same values as 0x0E and 0x0F, and the (byte) casts change nothing
     * because every value in this block fits in a signed byte.
     */
    public static byte[] BNS_BT_UPPER_EPG_TRAINING_MODE_ON_COMMAND_ID = new byte[]{(byte) 0xE, (byte) 0x30};
    public static byte[] BNS_BT_LOWER_EPG_TRAINING_MODE_ON_COMMAND_ID = new byte[]{(byte) 0xF, (byte) 0x30};
    public static byte[] BNS_BT_UPPER_EPG_TRAINING_MODE_OFF_COMMAND_ID = new byte[]{(byte) 0x13, (byte) 0x30};
    public static byte[] BNS_BT_LOWER_EPG_TRAINING_MODE_OFF_COMMAND_ID = new byte[]{(byte) 0x14, (byte) 0x30};
    /**
     * Bike mode opcodes run 0x3A to 0x3D, right after the 0x38 disconnect and 0x39 refresh-status
     * opcodes.
     */
    public static byte[] BNS_BT_UPPER_EPG_BIKE_MODE_ON_COMMAND_ID = new byte[]{(byte) 0x3A, (byte) 0x30};
    public static byte[] BNS_BT_LOWER_EPG_BIKE_MODE_ON_COMMAND_ID = new byte[]{(byte) 0x3B, (byte) 0x30};
    public static byte[] BNS_BT_UPPER_EPG_BIKE_MODE_OFF_COMMAND_ID = new byte[]{(byte) 0x3C, (byte) 0x30};
    public static byte[] BNS_BT_LOWER_EPG_BIKE_MODE_OFF_COMMAND_ID = new byte[]{(byte) 0x3D, (byte) 0x30};
    /**
     * Audio opcodes run 0x0A to 0x0D, between the gait-on opcodes 0x08 and 0x09 and the
     * training-on opcodes 0x0E and 0x0F.
     */
    public static byte[] BNS_BT_UPPER_EPG_AUDIO_ON_COMMAND_ID = new byte[]{(byte) 0xA, (byte) 0x30};
    public static byte[] BNS_BT_LOWER_EPG_AUDIO_ON_COMMAND_ID = new byte[]{(byte) 0xB, (byte) 0x30};
    public static byte[] BNS_BT_UPPER_EPG_AUDIO_OFF_COMMAND_ID = new byte[]{(byte) 0xC, (byte) 0x30};
    public static byte[] BNS_BT_LOWER_EPG_AUDIO_OFF_COMMAND_ID = new byte[]{(byte) 0xD, (byte) 0x30};
    /**
     * Data refresh uses opcode 0x12, which is distinct from the status refresh opcode 0x39.
     */
    public static byte[] BNS_BT_REQUEST_DATA_REFRESH_COMMAND_ID = new byte[]{(byte) 0x12, (byte) 0x30};

    /*****
     Characteristics for daily step count
     *****/
    public static String BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID = "0011";
    public static String BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID = "0012";
    /**
     * Step count requests use opcodes 0x07 and 0x15, not the 0x11 and 0x12 of their characteristic
     * IDs.
     */
    public static byte[] BNS_BT_REQUEST_FOR_UPPER_EPG_DAILY_STEP_COUNT__COMMAND_ID = new byte[]{0x07, 0x30};
    public static byte[] BNS_BT_REQUEST_FOR_LOWER_EPG_DAILY_STEP_COUNT__COMMAND_ID = new byte[]{0x15, 0x30};

    /*****
     Characteristics for daily logs from device
     *****/
    public static String BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID = "0018";
    public static String BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID = "0019";
    public static byte[] BNS_BT_REQUEST_FOR_UPPER_EPG_LOGS__COMMAND_ID = new byte[]{0x16, 0x30};
    public static byte[] BNS_BT_REQUEST_FOR_LOWER_EPG_LOGS__COMMAND_ID = new byte[]{0x17, 0x30};
    /**
     * The NEXT commands put 0x30 or 0x31 in the opcode slot, so the upper one, {0x30, 0x30}, has
     * the same byte in both positions.
     */
    public static byte[] BNS_BT_REQUEST_FOR_UPPER_EPG_LOG_NEXT_COMMAND_ID = new byte[]{0x30, 0x30};
    public static byte[] BNS_BT_REQUEST_FOR_LOWER_EPG_LOG_NEXT_COMMAND_ID = new byte[]{0x31, 0x30};

    public static byte[] BNS_BT_REQUEST_DISCONNECT_COMMAND_ID = new byte[]{0x38, 0x30};
    /**
     * These are the same two bytes as BNS_BT_FRESH_STATUS_COMMAND_1 and _2 in
     * ControlDeviceCommands.
     */
    public static byte[] BNS_BT_REQUEST_REFRESH_STATUS_COMMAND_ID = new byte[]{0x39, 0x30};

    /*****
     Characteristics for the starting log index
     *****/
    public static String BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID = "001A";
    public static String BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID = "001B";

    /**
     * The starting log index notifications follow the notification pattern: 0x1A and 0x1B from IDs
     * 001A and 001B, then 0x00.
     */
    public static byte[] BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_NOTIFICATION_ID = new byte[]{0x1A, 0x00};
    public static byte[] BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_NOTIFICATION_ID = new byte[]{0x1B, 0x00};

    public static String BNS_BT_NOTIFICATION_OR_COMMAND__CHARACTERISTIC_ID = "2000";

    public static String BNS_BT_CENTRAL_DONE_PROCESSING_UUIDS__CHARACTERISTIC_ID = "2001";
    public static String BNS_BT_CENTRAL_DONE_WITH_CONNECTION_PROCESSING__CHARACTERISTIC_ID = "2002";


    /*****
     Characteristics for Authentication
     *****/
    public static String BNS_BT_AUTHENTICATION_READ__CHARACTERISTIC_ID = "2200";
    /**
     * Authentication read and write are 2200 and 2201, and NovusDeviceIDServiceUUID holds 2202 for
     * its authentication device info.
     */
    public static String BNS_BT_AUTHENTICATION_WRITE__CHARACTERISTIC_ID = "2201";
}
