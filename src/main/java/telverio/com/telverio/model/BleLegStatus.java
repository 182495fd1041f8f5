/*
 * Decodes the EPG leg status notification into battery, fault, position, status and three version
 * triples, and derives from the status code whether an EPG counts as available. updateData reads a
 * fixed 16-byte little-endian layout, sets mValueChanged and then runs validateData, which formats
 * the versions and sets epgAvail. epgAvail starts false in the constructor. getData sends 20 zero
 * bytes.
 */
package telverio.com.telverio.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleLegStatus extends BleCharacteristic {
    public final String TAG = "BLE:";
    /**
     * Status codes arrive in byte 3 of the payload. Codes 10 to 15 have no constant here.
     */
    public static final byte BNS_BT_EPG_STATUS__INVALID_RESERVED = 0;
    public static final byte BNS_BT_EPG_STATUS__GAIT_MODE_STIM_ENABLED = 1;
    public static final byte BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_ENABLED = 2;
    public static final byte BNS_BT_EPG_STATUS__FAULTED_STIM_ENABLED = 3;
    public static final byte BNS_BT_EPG_STATUS__NOT_PRESENT = 4;
    public static final byte BNS_BT_EPG_STATUS__PRESENT_BUT_NOT_CONNECTED = 5;
    public static final byte BNS_BT_EPG_STATUS__GAIT_MODE_STIM_DISABLED = 6;
    public static final byte BNS_BT_EPG_STATUS__MANUAL_STIM = 7;
    public static final byte BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_DISABLED = 8;
    public static final byte BNS_BT_EPG_STATUS__FAULTED_STIM_DISABLED = 9;
    /**
     * Duplicate case labels would not compile, so validateData lists only the faulted constant,
     * and its case label covers this name as well.
     */
    public static final byte BNS_BT_EPG_STATUS__BIKE_MODE_STIM_ENABLED = 3;
    public static final byte BNS_BT_EPG_STATUS__BIKE_MODE_STIM_DISABLED = 9;
    public static final byte BNS_BT_EPG_STATUS__IDLE = 17;


    /**
     * Bonding (16) counts as available in validateData, while idle (17) does not.
     */
    public static final byte BNS_BT_EPG_STATUS__BONDING = 16;

    public int epgStatus;
    public int faultID;
    public int batteryLevel;
    public int nodePosition;
    public int epgBatteryVoltage;
    public byte audioOn;
    public String applicationVerStr;
    public String connectivityVerStr;
    public String softDeviceVerStr;

    public int appVersion1;
    public int appVersion2;
    public int appVersion3;
    int connectivityAppVersion1;
    int connectivityAppVersion2;
    int connectivityAppVersion3;
    int softdeviceVersion1;
    int softdeviceVersion2;
    int softdeviceVersion3;

    public boolean epgAvail;

    public BleLegStatus(Enums.LegType patientSide, boolean epgPosition){
        super(patientSide);
        epgAvail = false;
        setEPGPosition(epgPosition);
    }

    @Override
    public String getName() {
        return "Leg Status for";
    }

	public int validateData(){
        // All three triples use the same major.minor.patch format; %01d adds no padding.
        applicationVerStr = String.format("%d.%01d.%01d",
                appVersion1,
                appVersion2,
                appVersion3);

        connectivityVerStr = String.format("%d.%01d.%01d",
                connectivityAppVersion1,
                connectivityAppVersion2,
                connectivityAppVersion3);

        softDeviceVerStr = String.format("%d.%01d.%01d",
                softdeviceVersion1,
                softdeviceVersion2,
                softdeviceVersion3);

        // check what is the status of EPG component
        // (bike mode statuses share their values with the faulted ones)
		switch (epgStatus){
            // The statuses that count as available are 1, 2, 3, 6, 7, 8, 9 and 16. For example,
            // status 8 sets epgAvail to true, while 5 or 17 sets it to false.
            case BNS_BT_EPG_STATUS__BONDING:
            case BNS_BT_EPG_STATUS__FAULTED_STIM_ENABLED:
            case BNS_BT_EPG_STATUS__GAIT_MODE_STIM_ENABLED:
            case BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_ENABLED:
            case BNS_BT_EPG_STATUS__GAIT_MODE_STIM_DISABLED:
            case BNS_BT_EPG_STATUS__MANUAL_STIM:
            case BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_DISABLED:
            case BNS_BT_EPG_STATUS__FAULTED_STIM_DISABLED:

                epgAvail = true;
                break;

            case BNS_BT_EPG_STATUS__PRESENT_BUT_NOT_CONNECTED:
            case BNS_BT_EPG_STATUS__NOT_PRESENT:
                epgAvail = false;
                break;

            // Idle gets its own case only so it is not logged as unknown; it gives the same false
            // as the default.
            case BNS_BT_EPG_STATUS__IDLE:
                epgAvail = false;
                break;

            // Catches 0 (INVALID_RESERVED) and any code without a constant, such as 12, and logs
            // it.
            default:
                epgAvail = false;
                Log.d(TAG,"Unknown EPG Status : " + epgStatus);
                break;
        }

		return 0;
	}

    @Override
    public synchronized byte[] getData(){
        // A fresh zero-filled array; this class encodes nothing for writing.
        byte data[] = new byte[20];

        return data;
    }

    @Override
    public synchronized int updateData(byte[] data){
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        // Bytes 0 to 3 hold fault, battery, position and status. Byte 4, the audio flag, stays
        // signed. Bytes 5 and 6 are the battery voltage as unsigned little-endian, so E8 03 gives
        // 1000. Bytes 7 to 15 are the version triples. A payload under 16 bytes throws
        // BufferUnderflowException before mValueChanged and validateData.
        faultID = wrapped.get() & 0xFF;
        batteryLevel = wrapped.get() & 0xFF;
        nodePosition = wrapped.get() & 0xFF;
        epgStatus = wrapped.get() & 0xFF;
        audioOn = wrapped.get();
        epgBatteryVoltage = wrapped.getShort() & 0xFFFF;
        appVersion1 = wrapped.get() & 0xFF;
        appVersion2 = wrapped.get() & 0xFF;
        appVersion3 = wrapped.get() & 0xFF;
        connectivityAppVersion1 = wrapped.get() & 0xFF;
        connectivityAppVersion2 = wrapped.get() & 0xFF;
        connectivityAppVersion3 = wrapped.get() & 0xFF;
        softdeviceVersion1 = wrapped.get() & 0xFF;
        softdeviceVersion2 = wrapped.get() & 0xFF;
        softdeviceVersion3 = wrapped.get() & 0xFF;
        mValueChanged = true;

        Log.d(TAG, "Battery Voltage : " + epgBatteryVoltage);

        return validateData();
    }
}
