package telverio.com.telverio.model;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decoded view of the central's device-info characteristic. updateData fills the fields from the
 * first six bytes, and validateData returns 0 to accept or 257 to reject.
 */
public class CentralDeviceInfo extends BleCharacteristic {
    public final String TAG = "BLE:";

    public byte transmitPower;

    public byte majorVer;   // device reported major version
    public byte minorVer;   // device reported minor version

    public byte nodePosition;
    public byte legPosition;
    public byte bondStatus;

    public boolean isCentralUpper = false;


    /**
     * validateData compares against the major version only; the minor version is never checked.
     */
    public static final byte BNS_SYSTEM_VERSION__MAJOR_VERSION = 2; // major version (here: 2)
    public static final byte BNS_SYSTEM_VERSION__MINOR_VERSION = 0; // minor version (here: 0)


    // NODE POSITION TYPE
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__NOT_APPLICABLE       = 0x01;     // not applicable
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_LEFT_LEG     = 0x02;     // adult upper left leg
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_LEFT_LEG     = 0x03;     // adult lower left leg
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_RIGHT_LEG    = 0x04;     // adult upper right leg
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_RIGHT_LEG    = 0x05;     // adult lower right leg
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_LEFT_LEG     = 0x06;     // small lower left leg
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_RIGHT_LEG    = 0x07;     // small lower right leg

    /**
     * This code shares the nodePosition byte with the positions above, but validateData has no
     * case for it, so it only reaches the default log.
     */
    public static final byte BNS_BT_CENTRAL_DATA_NODE_POSITION_DFU_MODE                   = 0x08;     // in DFU mode

    // BOND STATUS
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__SUCCESS                          = 0x00; // bonding was successful
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__REPLACE_SUCCESS                  = 0x01; // bonding was successful after replacing peripheral
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__WRONG_NODE_FAILED                = 0x02; // the current bonding procedure has failed, because peripheral's type is wrong
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__WRONG_LEG_FAILED                 = 0x03; // the current bonding procedure has failed, because peripheral's leg is wrong
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__INVALID_BLUETOOTH_VERSION_FAILED = 0x04; // the current bonding procedure has failed, because peripheral's system version is incompatible
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__INVALID_DEVICE_DATA_FAILED       = 0x05; // the current bonding procedure has failed, because peripheral's system data is nonsensical
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__CHARACTERISTIC_DISCOVERY_FAILED  = 0x06; // the current bonding procedure has failed, because desired characteristics could not be discovered
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__NOT_IN_PROXIMITY_FAILED          = 0x07; // the current bonding procedure has failed, because RSSI was outside the specified range
    public static final byte BNS_BT_CENTRAL_DATA__BOND_STATUS__UNKNOWN_ERROR                    = 0x08; //UNKNOWN ERROR

    // LEG POSITION (TYPE)
    public static final byte BNS_BT_CENTRAL_DATA__LEG_POSITION__LEFT  = 0x00;                 // left leg
    public static final byte BNS_BT_CENTRAL_DATA__LEG_POSITION__RIGHT = 0x01;                 // right leg

    /**
     * Like the DFU code, these have no case in validateData; they are logged as unknown but do not
     * cause a rejection.
     */
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__L100_LOWER_LEFT_LEG     = 0x09;     // L100 lower left leg
    public static final byte BNS_BT_CENTRAL_DATA__NODE_POSITION__L100_LOWER_RIGHT_LEG    = 0x0A;     // L100 lower right leg

    public CentralDeviceInfo(Enums.LegType type) {
        super(type);
    }

    @Override
    public byte[] getData() {

        byte[] data = new byte[20];
        return data;
    }

    /**
     * Rejects with 257 when the major version is newer than this side's, when legPosition is
     * neither 0 nor 1, or when bondStatus reports a failure. Node position is only logged and
     * never causes a rejection.
     */
    public int validateData(){
        int dataResult = BluetoothGatt.GATT_FAILURE; //initialize result status to be an error

        byte currentVer = majorVer;
        // An equal or lower major version passes, whatever minorVer holds.
        if( currentVer > BNS_SYSTEM_VERSION__MAJOR_VERSION  )
        {
            Log.d("","******ERROR***** Central's majorVersion:" + majorVer + " is greater than this device's major version " + BNS_SYSTEM_VERSION__MAJOR_VERSION);
            return dataResult;
        }

        // Apart from setting isCentralUpper, nodePosition only affects logging. Any value,
        // including unknown ones, falls through to the leg check.
        switch (nodePosition) {
            case BNS_BT_CENTRAL_DATA__NODE_POSITION__NOT_APPLICABLE:
                Log.d(TAG, "centralDeviceIDData.nodePosition: Not Applicable");
                break;
            case BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_LEFT_LEG:
                Log.d(TAG, "centralDeviceIDData.nodePosition: Adult upper left leg");
                // The flag is only ever set to true here and never cleared, so it stays true on
                // later calls even after a lower position is reported.
                isCentralUpper = true;
                break;
            case BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_LEFT_LEG:
                Log.d(TAG, "centralDeviceIDData.nodePosition: Adult lower left leg");
                break;
            case BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_RIGHT_LEG:
                Log.d(TAG, "centralDeviceIDData.nodePosition: Adult upper right leg");
                isCentralUpper = true;
                break;
            case BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_RIGHT_LEG:
                Log.d(TAG, "centralDeviceIDData.nodePosition: Adult lower right leg");
                break;
            case BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_LEFT_LEG:
                Log.d(TAG, "centralDeviceIDData.nodePosition: Small lower left leg");
                break;
            case BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_RIGHT_LEG:
                Log.d(TAG, "centralDeviceIDData.nodePosition: Small lower right leg");
                break;
            default:
                Log.d(TAG, "*** ERROR *** : centralDeviceIDData.nodePosition: UNKNOWN RESERVED: %d for %@" + nodePosition);
                break;
        }

        /* Check if Leg position is valid type */
        switch( legPosition ) {
                case BNS_BT_CENTRAL_DATA__LEG_POSITION__LEFT:
                    Log.d(TAG, "*** Central leg position and self.legPosition are both LEFT. This is correct.");
                    dataResult = 0;
                    break;

                case BNS_BT_CENTRAL_DATA__LEG_POSITION__RIGHT:
                    Log.d(TAG, "*** Central leg position and self.legPosition are both RIGHT. This is correct.");
                    dataResult = 0;
                    break;

                default:
                    Log.d(TAG, "*** ERROR *** : INCORRECT OR UNKNOWN LEG NETWORK POSITION TYPE: %d should be %lu for %@" + legPosition);
                    break;
            }

            Log.d(TAG, "EPG Bond Status : " + bondStatus);
            // Statuses 0x00, 0x01 and 0x08 pass the leg-position result through unchanged.
            if(bondStatus == BNS_BT_CENTRAL_DATA__BOND_STATUS__SUCCESS ||
                    bondStatus == BNS_BT_CENTRAL_DATA__BOND_STATUS__REPLACE_SUCCESS ||
                    bondStatus == BNS_BT_CENTRAL_DATA__BOND_STATUS__UNKNOWN_ERROR)

            return dataResult; // keep the leg position result
            else
                Log.d(TAG, "*** Bond Status indicates an Error : " + bondStatus);


        return BluetoothGatt.GATT_FAILURE;
    }

    @Override
    public int updateData(byte[] data) {

        // The payload needs at least six bytes, or get() throws BufferUnderflowException. Any
        // bytes past the sixth are ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        // Every read below is a single byte, so this byte order has no effect on the values.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Wire order is minor version first, then major.
        minorVer = byteBuffer.get();
        majorVer = byteBuffer.get();
        nodePosition = byteBuffer.get();
        legPosition = byteBuffer.get();
        bondStatus = byteBuffer.get();
        transmitPower = byteBuffer.get();

        // This is flagged before validation, so it is set even when validateData rejects the data.
        mValueChanged = true;
        return validateData();
    }

    @Override
    public String getName() {
        return "Central Device Info" + " for";
    }

}
