/*
 * Holds the L300 protocol's shared numbers and helpers: auth status codes, 16-bit IDs for
 * services, characteristics and commands, and the conversion between such IDs and 128-bit UUIDs
 * built on one template. It also holds the per-leg service UUIDs derived from those IDs, and
 * routines that produce random hex-digit bytes and a 16-byte passkey from device bytes. Everything
 * is static, and L300Central imports it whole: it indexes its data handlers by the data
 * characteristic IDs and sends command IDs as two-byte notifications.
 */
package com.telverio.epglib.L300;

import java.util.UUID;

public class L300 {

    /**
     * Auth result codes start at 1, so an int of 0 matches none of them.
     */
    public static final int AUTH_STATUS_SUCCESS = 0x01;
    public static final int AUTH_STATUS_NO_PW = 0x02;
    public static final int AUTH_STATUS_INVALID_PW = 0x03;

    /**
     * UUID template whose %04X slot takes a 16-bit ID as four uppercase hex digits after the fixed
     * c113 prefix.
     */
    public static final String BaseUUID = "c113%04X-632f-4648-b494-b69bed68c72d";

    /**
     * For example, UUIDFromID(0xf002) formats to c113F002-632f-4648-b494-b69bed68c72d;
     * UUID.fromString parses hex case-insensitively, so the uppercase digits give the same UUID as
     * lowercase ones.
     */
    public static UUID UUIDFromID(int id) { return UUID.fromString(String.format(BaseUUID, id)); }

    /**
     * Inverse of UUIDFromID: UUID.toString() is 36 lowercase characters and characters 4 to 7 are
     * the slot the template filled, so for c113f002-... this decodes 0xf002, i.e. 61442. The
     * prefix and remaining groups are not compared, so any UUID yields its second set of four hex
     * digits.
     */
    public static int IDFromUUID(UUID uuid) {
        String id = uuid.toString().substring(4, 8);
        return Integer.decode("0x" + id);
    }

    /**
     * Service IDs come in data/device pairs: first a generic pair, then the left leg
     * (0xf002/0xf003), then the right leg (0xf004/0xf005); the leg pairs are turned into UUIDs
     * further down.
     */
    public static final int DATA_SERVICE_ID = 0xf000;
    public static final int DEVICE_SERVICE_ID = 0xf001;
    public static final int DATA_SERVICE_LEFT_ID = 0xf002;
    public static final int DEVICE_SERVICE_LEFT_ID = 0xf003;
    public static final int DATA_SERVICE_RIGHT_ID = 0xf004;
    public static final int DEVICE_SERVICE_RIGHT_ID = 0xf005;

    /**
     * Command IDs, all in the 0x30xx range and mostly paired upper/lower on consecutive values.
     * L300Central sends one as a two-byte little-endian notification, so 0x3012 goes out as 0x12
     * then 0x30.
     */
    public static final int UPPER_MANUAL_STIM_ON_CMD_ID = 0x3000;
    public static final int UPPER_MANUAL_STIM_OFF_CMD_ID = 0x3001;
    public static final int LOWER_MANUAL_STIM_ON_CMD_ID = 0x3002;
    public static final int LOWER_MANUAL_STIM_OFF_CMD_ID = 0x3003;
    public static final int HEEL_ON_CMD_ID = 0x3004;
    public static final int HEEL_OFF_CMD_ID = 0x3005;
    public static final int UPPER_EPG_DAILY_STEPS_CMD_ID = 0x3007;
    public static final int UPPER_GAIT_STIM_ON_CMD_ID = 0x3008;
    public static final int LOWER_GAIT_STIM_ON_CMD_ID = 0x3009;
    public static final int UPPER_VOLUME_ON_CMD_ID = 0x300a;
    public static final int LOWER_VOLUME_ON_CMD_ID = 0x300b;
    public static final int UPPER_VOLUME_OFF_CMD_ID = 0x300c;
    public static final int LOWER_VOLUME_OFF_CMD_ID = 0x300d;
    public static final int UPPER_TRAIN_STIM_ON_CMD_ID = 0x300e;
    public static final int LOWER_TRAIN_STIM_ON_CMD_ID = 0x300f;
    public static final int UPPER_GAIT_STIM_OFF_CMD_ID = 0x3010;
    public static final int LOWER_GAIT_STIM_OFF_CMD_ID = 0x3011;
    public static final int REFRESH_ALL_DATA_CMD_ID = 0x3012;
    public static final int UPPER_TRAIN_STIM_OFF_CMD_ID = 0x3013;
    public static final int LOWER_TRAIN_STIM_OFF_CMD_ID = 0x3014;
    public static final int LOWER_EPG_DAILY_STEPS_CMD_ID = 0x3015;
    public static final int UPPER_EPG_DAILY_REQUEST_LOGS_CMD_ID = 0x3016;
    public static final int LOWER_EPG_DAILY_REQUEST_LOGS_CMD_ID = 0x3017;
    public static final int UPPER_CHG_AUDIO_VIBE_SETTING_CMD_ID = 0x301a;
    public static final int LOWER_CHG_AUDIO_VIBE_SETTING_CMD_ID = 0x301b;
    public static final int UPPER_EPG_SYSTEM_REQUEST_LOGS_CMD_ID = 0x301c;
    public static final int LOWER_EPG_SYSTEM_REQUEST_LOGS_CMD_ID = 0x301d;
    public static final int UPPER_EPG_GET_TIME_CMD_ID = 0x301e;
    public static final int LOWER_EPG_GET_TIME_CMD_ID = 0x301f;
    public static final int UPPER_EPG_CLEAR_PATIENT_DATA_CMD_ID = 0x3020;
    public static final int LOWER_EPG_CLEAR_PATIENT_DATA_CMD_ID = 0x3021;
    public static final int UPPER_EPG_ACK_ALARM_CMD_ID = 0x3022;
    public static final int LOWER_EPG_ACK_ALARM_CMD_ID = 0x3023;
    public static final int PATIENT_INFO_READ_FIRST_NAME_CMD_ID = 0x3024;
    public static final int PATIENT_INFO_READ_MIDDLE_NAME_CMD_ID = 0x3025;
    public static final int PATIENT_INFO_READ_LAST_NAME_CMD_ID = 0x3026;
    public static final int PATIENT_INFO_READ_PATIENT_ID_CMD_ID = 0x3027;
    public static final int PATIENT_INFO_READ_DOB_CMD_ID = 0x3028;
    public static final int PATIENT_INFO_READ_GENDER_CMD_ID = 0x3029;
    public static final int PATIENT_INFO_WRITE_FIRST_NAME_CMD_ID = 0x302a;
    public static final int PATIENT_INFO_WRITE_MIDDLE_NAME_CMD_ID = 0x302b;
    public static final int PATIENT_INFO_WRITE_LAST_NAME_CMD_ID = 0x302c;
    public static final int PATIENT_INFO_WRITE_PATIENT_ID_CMD_ID = 0x302d;
    public static final int PATIENT_INFO_WRITE_DOB_CMD_ID = 0x302e;
    public static final int PATIENT_INFO_WRITE_GENDER_CMD_ID = 0x302f;
    public static final int UPPER_EPG_CONTINUE_PAT_DATA_LOG_CMD_ID = 0x3030;
    public static final int LOWER_EPG_CONTINUE_PAT_DATA_LOG_CMD_ID = 0x3031;
    public static final int UPPER_EPG_CONTINUE_SYS_DATA_LOG_CMD_ID = 0x3032;
    public static final int LOWER_EPG_CONTINUE_SYS_DATA_LOG_CMD_ID = 0x3033;
    public static final int UPPER_BIKE_STIM_ON_CMD_ID = 0x303a;
    public static final int LOWER_BIKE_STIM_ON_CMD_ID = 0x303b;
    public static final int UPPER_BIKE_STIM_OFF_CMD_ID = 0x303c;
    public static final int LOWER_BIKE_STIM_OFF_CMD_ID = 0x303d;
    /**
     * These IDs are not in numeric order: 0x3034 to 0x3039 and 0x3018/0x3019 fill gaps between the
     * groups above. Check the whole list, including the ID declared further down, before picking a
     * new value.
     */
    public static final int CAPP_CONNECTED_CMD_ID = 0x3034;
    public static final int CAPP_DISCONNECTED_CMD_ID = 0x3035;
    public static final int REFRESH_STATUS_CMD_ID = 0x3039;
    public static final int MAPP_DISCONNECT_CMD_ID = 0x3038;
    public static final int UPPER_EPG_FACTORY_RESET_CMD_ID = 0x3036;
    public static final int LOWER_EPG_FACTORY_RESET_CMD_ID = 0x3037;
    public static final int ACTIVATE_FOOT_SENSOR_CMD_ID = 0x3018;
    public static final int DEACTIVATE_FOOT_SENSOR_CMD_ID = 0x3019;

    /**
     * IDs in the 0xf01x range, distinct from the leg service IDs above.
     */
    public static final int MAPP_WHITELIST_ADV_ID = 0xf011;
    public static final int MAPP_DATA_SERVICE_ID = 0xf010;

    /**
     * Equal to the lowest command ID, UPPER_MANUAL_STIM_ON_CMD_ID.
     */
    public static final int COMMAND_ID_BEGIN = 0x3000;

    /**
     * Characteristic IDs in the 0x22xx range, used for authentication.
     */
    public static final int AUTHENTICATION_READ_CH_ID = 0x2200;
    public static final int AUTHENTICATION_WRITE_CH_ID = 0x2201;
    public static final int AUTHENTICATION_CH_ID = 0x2202;

    /**
     * Characteristic IDs in the 0x20xx and 0x21xx ranges. In L300Central, a write to
     * CENTRAL_DONE_PROC_CH_ID (0x2001) completes the command currently in flight instead of
     * reaching a data handler.
     */
    public static final int NOTIFY_UUID_CH_ID = 0x2000;
    public static final int CENTRAL_DONE_PROC_CH_ID = 0x2001;
    public static final int CENTRAL_DONE_CONN_PROC_CH_ID = 0x2002;
    public static final int PERIPHERAL_COMMAND_CH_ID = 0x2003;
    public static final int SENSOR_RAW_SAMPLES_CH_ID = 0x2004;
    public static final int FOOT_SENSOR_RAW_INFO_CH_ID = 0x2005;
    public static final int PERIPH_DEVICE_INFO_CH_ID = 0x2100;
    public static final int CENTRAL_DEVICE_INFO_CH_ID = 0x2101;

    /**
     * A command ID declared apart from the list above; 0x3006 fills the gap between HEEL_OFF
     * (0x3005) and UPPER_EPG_DAILY_STEPS (0x3007).
     */
    public static final int CENTRAL_TO_CONFIG_CMD_ID = 0x3006;

    /**
     * Data characteristic IDs are numbered densely from 0x00 because L300Central uses each one
     * directly as an index into its handler array.
     */
    public static final int UPPER_LEG_STATUS_CH_ID = 0x00;
    public static final int LOWER_LEG_STATUS_CH_ID = 0x01;
    public static final int FOOT_SENSOR_STATUS_CH_ID = 0x02;
    public static final int UPPER_EPG_STIM_LEVEL_CH_ID = 0x03;
    public static final int LOWER_EPG_STIM_LEVEL_CH_ID = 0x04;
    public static final int UPPER_EPG_GAIT_AMP_CH_ID = 0x05;
    public static final int LOWER_EPG_GAIT_AMP_CH_ID = 0x06;
    public static final int UPPER_EPG_CONFIG_CH_ID = 0x07;
    public static final int LOWER_EPG_CONFIG_CH_ID = 0x08;
    public static final int UPPER_EPG_STIM_TIMING_CH_ID = 0x09;
    public static final int LOWER_EPG_STIM_TIMING_CH_ID = 0x0a;
    public static final int UPPER_EPG_TRAIN_AMP_CH_ID = 0x0b;
    public static final int LOWER_EPG_TRAIN_AMP_CH_ID = 0x0c;
    public static final int UPPER_EPG_TRAIN_SET_CH_ID = 0x0d;
    public static final int LOWER_EPG_TRAIN_SET_CH_ID = 0x0e;
    public static final int PATIENT_INFO_FIELD_1_CH_ID = 0x0f;
    public static final int PATIENT_INFO_FIELD_2_CH_ID = 0x10;
    public static final int UPPER_DAILY_STEP_COUNT_CH_ID = 0x11;
    public static final int LOWER_DAILY_STEP_COUNT_CH_ID = 0x12;
    public static final int PATIENT_INFO_FIELD_3_CH_ID = 0x13;
    public static final int PATIENT_INFO_FIELD_4_CH_ID = 0x14;
    public static final int PATIENT_INFO_XFER_STATUS_CH_ID = 0x15;
    public static final int UPPER_EPG_STIM_FEEDBACK_CH_ID = 0x16;
    public static final int LOWER_EPG_STIM_FEEDBACK_CH_ID = 0x17;
    public static final int UPPER_EPG_DAILY_LOG_CH_ID = 0x18;
    public static final int LOWER_EPG_DAILY_LOG_CH_ID = 0x19;
    public static final int UPPER_EPG_DAILY_START_LOG_IDX_CH_ID = 0x1a;
    public static final int LOWER_EPG_DAILY_START_LOG_IDX_CH_ID = 0x1b;
    public static final int UPPER_EPG_SYSTEM_LOG_CH_ID = 0x1c;
    public static final int LOWER_EPG_SYSTEM_LOG_CH_ID = 0x1d;
    public static final int UPPER_EPG_SYSTEM_START_LOG_IDX_CH_ID = 0x1e;
    public static final int LOWER_EPG_SYSTEM_START_LOG_IDX_CH_ID = 0x1f;
    public static final int UPPER_EPG_DATE_TIME_CH_ID = 0x20;
    public static final int LOWER_EPG_DATE_TIME_CH_ID = 0x21;
    public static final int NEED_COMPONENT_REPLACE_CH_ID = 0x22;

    public static final int DATA_SERVICE_FIRST_CH_ID = 0x0000;
    /**
     * 35 because the IDs run from 0x00 to 0x22 (34) inclusive. An ID past 0x22 needs this count
     * raised, or L300Central's range checks will drop its reads and writes.
     */
    public static final int DATA_CH_ID_COUNT = 35;

    /**
     * Computed once at class initialisation; for instance LeftLegDataServiceUUID is
     * UUIDFromID(0xf002).
     */
    public static final UUID LeftLegDeviceIDServiceUUID = UUIDFromID(DEVICE_SERVICE_LEFT_ID);
    public static final UUID RightLegDeviceIDServiceUUID = UUIDFromID(DEVICE_SERVICE_RIGHT_ID);
    public static final UUID LeftLegDataServiceUUID = UUIDFromID(DATA_SERVICE_LEFT_ID);
    public static final UUID RightLegDataServiceUUID = UUIDFromID(DATA_SERVICE_RIGHT_ID);

    // PASSKEY GENERATION ALGORITHM
    public static byte[] random4Bytes() {
        // UUID.randomUUID().toString() is 36 characters and the last four are random lowercase hex
        // digits. getBytes turns them into four character codes, so each byte is the code of 0-9
        // or a-f rather than a full 0-255 value.
        return UUID.randomUUID().toString().substring(32,36).getBytes();
    }
    public static byte[] random8Bytes() {
        // Same scheme with the last eight characters (indices 28 to 35), giving eight hex-digit
        // bytes.
        return UUID.randomUUID().toString().substring(28,36).getBytes();
    }

    /**
     * Builds a 16-byte key from mac, which must hold at least 8 bytes: indices 0 to 7 are read,
     * and a shorter array throws ArrayIndexOutOfBoundsException. The two embedded strings must
     * encode to at least 8 and 16 bytes.
     */
    public static byte[] generatePasskey(byte[] mac) {
        byte[] key = new byte[16];
        byte[] key1bytes = "SECRET01".getBytes();
        byte[] key2bytes = "SECRET0123456789".getBytes();

        // Interleave the first key with the input bytes
        byte[] key1 = new byte[16];
        // key1 alternates fixed and input bytes: even slots take bytes of the first constant and
        // odd slots take mac[0..7]. For example, key1[2] is that constant's byte 1 and key1[3] is
        // mac[1].
        for (int i = 0; i < 8; i++) {
            key1[i*2] = key1bytes[i];
            key1[i*2+1] = mac[i];
        }

        // This loop reads only key1[0..7], i.e. the first four constant bytes and mac[0..3], and
        // fills one slot from each end per pass. With i = 0: temp = key1[0] + second constant byte
        // 15, key[0] = temp + mac[0] and key[15] = temp + mac[7].
        for (int i = 0; i < 8; i++) {
            int temp = key1[i] + key2bytes[15-i];
            // Sums are done in int from signed bytes (-128 to 127), and the cast keeps the low
            // eight bits, so a total of 300 is stored as 44 and -200 as 56.
            key[i] = (byte)(temp + mac[i]);
            key[15-i] = (byte)(temp + mac[7-i]);
        }

        return key;
    }

}
