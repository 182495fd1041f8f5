/*
 * Builds the 20-byte device info payload this app sends over BLE, along with the stored values
 * that go into it. getData writes seven single-byte header fields, then a four-character
 * advertising ID read from preferences, then a fresh eight-character key that is also saved to
 * preferences under a per-leg name. Each call therefore replaces the stored key. getDataUpgrade
 * reuses that payload with only the node type changed, and updateData ignores incoming data. Both
 * static helpers get their context from NovusLegacyBLEManager.
 */
package telverio.com.telverio.model;

import android.content.Context;
import android.util.Log;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;
import telverio.com.telverio.utill.AppUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class PeripheralDeviceInfo extends BleCharacteristic {

    /**
     * Written unchanged at offset 6 of every payload.
     */
    private static byte transmitPower = (byte) 0xD1; // transmitPower (-47)

    /* PERIPHERAL DEVICE INFO */
    public static byte BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1_LEGACY = 0x01;
    public static String DEFAULT_ADV_ID = "4321";

    public static byte BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_0 = 0x00;
    public static byte BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1 = 0x02;

    public static byte BNS_BT_PERIPHERAL_DATA__NODE_POSITION__NOT_APPLICABLE = 0x01;     // not applicable

    public static byte BNS_BT_PERIPHERAL_DATA__NODE_TYPE__MAPP = 0x02;     // mapp
    public static byte BNS_BT_PERIPHERAL_DATA__NODE_TYPE__DFU = 0x07;     // dfu

    // LEG NETWORK POSITION (TYPE)
    public static byte BNS_BT_PERIPHERAL_DATA_LEG_LEG = 0x00;   // left leg
    public static byte BNS_BT_PERIPHERAL_DATA_RIGHT_LEG = 0x01;   // right leg


    public static byte BNS_BT_PERIPHERAL_DATA_BOND_STATUS_UNKNOWN = 0x08;

    public PeripheralDeviceInfo(Enums.LegType type) {
        super(type);
    }

    @Override
    public byte[] getData() {

        byte[] data = new byte[20];

        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        // Only single bytes and byte arrays are put, so the byte order has no effect on the
        // result.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Offsets 0 to 3 are version 0x00, version 0x02, node position 0x01 and node type 0x02.
        byteBuffer.put(BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_0);
        byteBuffer.put(BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1);
        byteBuffer.put(BNS_BT_PERIPHERAL_DATA__NODE_POSITION__NOT_APPLICABLE);
        byteBuffer.put(BNS_BT_PERIPHERAL_DATA__NODE_TYPE__MAPP);
        // Offset 4 holds the leg: right gives 0x01, left gives 0x00, and NA gives 0x02.
        if (mLegPosition == Enums.LegType.RIGHT_LEG) {
            byteBuffer.put(BNS_BT_PERIPHERAL_DATA_RIGHT_LEG);
        } else if (mLegPosition == Enums.LegType.LEFT_LEG) {
            byteBuffer.put(BNS_BT_PERIPHERAL_DATA_LEG_LEG);
        } else {
            byteBuffer.put((byte) 0x02);
        }
        byteBuffer.put(BNS_BT_PERIPHERAL_DATA_BOND_STATUS_UNKNOWN);
        byteBuffer.put(transmitPower);

        // Offsets 7 to 10 hold the ID, which GetAdvertisingID keeps to four characters.
        byteBuffer.put(GetAdvertisingID().getBytes(StandardCharsets.US_ASCII));
        String randomMappKey = GenerateRandomMappKey(mLegPosition);
        Log.d("BLE:", "Peripheral Random Key generated");
        // Offsets 11 to 18 hold the eight-character key, and offset 19 stays zero from the new
        // array.
        byteBuffer.put(randomMappKey.getBytes(StandardCharsets.US_ASCII));

        // the random key starts at offset 11 and is kept out of the log
        Log.d("BLE:", "Periperhal Device Info : " + AppUtil.bytesToHex(Arrays.copyOf(byteBuffer.array(), 11)));
        return byteBuffer.array();
    }

    public static String GetAdvertisingID() {
        String advertisingIdValue;
        Context appContext = NovusLegacyBLEManager.GetContext();
        TelverioPreferences preferencesInstance = TelverioPreferences.getInstance();
        advertisingIdValue = preferencesInstance.getStringFromPrefs(appContext, "ANDROID_ADVERTISING_ID_DATA");

        // A missing or blank stored ID is replaced by a new one and saved. A stored value of any
        // other length is not overwritten, but DEFAULT_ADV_ID is used for this call so the field
        // stays four bytes.
        if (advertisingIdValue == null || advertisingIdValue.trim().isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            // UUID text is 36 characters, so this takes its last four hex digits.
            advertisingIdValue = uuid.length() >= 4 ? uuid.substring(Math.max(uuid.length() - 4, 0)) : DEFAULT_ADV_ID;
            preferencesInstance.putStringInPrefs(appContext.getApplicationContext(), "ANDROID_ADVERTISING_ID_DATA", advertisingIdValue);
        }
        else if (advertisingIdValue.length() != 4)
            advertisingIdValue = DEFAULT_ADV_ID;

        return advertisingIdValue;
    }

    public static String GenerateRandomMappKey(Enums.LegType mLegPosition) {
        String randomMappKey;
        Context appContext = NovusLegacyBLEManager.GetContext();
        TelverioPreferences preferencesInstance = TelverioPreferences.getInstance();
        String uuid = UUID.randomUUID().toString();
        // This takes the last eight hex digits of the UUID, giving a new key on every call.
        randomMappKey = uuid.length() >= 8 ? uuid.substring(Math.max(uuid.length() - 8, 0)) : "86421246";
        // NA falls to the else branch and is stored under the right-leg name.
        if (mLegPosition == Enums.LegType.LEFT_LEG) {
            preferencesInstance.putStringInPrefs(appContext.getApplicationContext(), "RANDOM_MAPP_LEFT_LEG_KEY", randomMappKey);
        } else {
            preferencesInstance.putStringInPrefs(appContext.getApplicationContext(), "RANDOM_MAPP_RIGHT_LEG_KEY", randomMappKey);
        }
        return randomMappKey;
    }

    public byte[] getDataUpgrade() {
        byte[] dataArray = getData();
        // Index 3 is the node type, so the result carries 0x07 in place of 0x02; getData still
        // generates and stores a new key.
        dataArray[3] = BNS_BT_PERIPHERAL_DATA__NODE_TYPE__DFU;

        return dataArray;
    }

    @Override
    public String getName() {
        return "Peripheral Device Info";
    }

    @Override
    public int updateData(byte[] data) {
        // Incoming data is not parsed, and 0 is the value of BluetoothGatt.GATT_SUCCESS.
        return 0;
    }

}
