/*
 * Builds the 20-byte device info payload a peripheral sends. It writes system version, fixed node
 * position, node type, leg code, unknown bond status and transmit power, then the optional
 * advertising ID and random key. The leg is fixed by the constructor, while advID and randomKey
 * are public fields that must be set before getData to be included.
 */
package com.telverio.epglib.L300.Characteristics;

import com.telverio.epglib.EPGData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implementation of the services Device Info characteristic
 */

public class PeripheralDeviceInfo {
    public static byte NODE_TYPE_INVALID = 0;
    public static byte NODE_TYPE_CAPP = 1;
    public static byte NODE_TYPE_MAPP = 2;
    public static byte NODE_TYPE_PERIPHERAL = 3;
    public static byte NODE_TYPE_REMOTE = 4;
    public static byte NODE_TYPE_FOOT_SENSOR = 5;
    public static byte NODE_TYPE_CENTRAL = 6;
    public static byte NOTE_TYPE_DFU_CENTRAL = 7;
    public static byte NODE_TYPE_DFU_PERIPHERAL = 8;

    public static byte NODE_POSITION_NOT_APPLICABLE = 0x01;
    public static byte BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_0 = 0x00;
    public static byte BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1 = 0x02;
    public static byte BNS_BT_PERIPHERAL_DATA_BOND_STATUS_UNKNOWN = 0x08;
    public static byte BNS_BT_PERIPHERAL_DATA_LEG_LEG = 0x00;
    public static byte BNS_BT_PERIPHERAL_DATA_RIGHT_LEG = 0x01;

    /**
     * Shared by all instances; -47 is written as the raw byte 0xD1.
     */
    private static byte transmitPower = -47;

    public EPGData.LEG leg;

    public byte nodeType = NODE_TYPE_MAPP;
    public byte SystemVersion1 = BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1;
    public byte SystemVersion0 = BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_0;

    // Optional advertising ID
    public byte[] advID = null;
    // Optional random key
    public byte[] randomKey = null;

    public PeripheralDeviceInfo(EPGData.LEG leg) {

        this.leg = leg;
    }

    public byte[] getData() {

        final int size = 20;
        byte[] pairingData = new byte[size];

        ByteBuffer wrapped = ByteBuffer.wrap(pairingData);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        wrapped.put(SystemVersion0);
        wrapped.put(SystemVersion1);
        wrapped.put(NODE_POSITION_NOT_APPLICABLE);
        wrapped.put(nodeType);
        // RIGHT gives 1 and LEFT gives 0, while any other value, including null, gives 2.
        if (this.leg == EPGData.LEG.RIGHT)
            wrapped.put(BNS_BT_PERIPHERAL_DATA_RIGHT_LEG);
        else if (this.leg == EPGData.LEG.LEFT)
            wrapped.put(BNS_BT_PERIPHERAL_DATA_LEG_LEG);
        else
            wrapped.put((byte)0x02);
        wrapped.put(BNS_BT_PERIPHERAL_DATA_BOND_STATUS_UNKNOWN);
        wrapped.put(transmitPower);

        // Each optional field is written only at its exact length, and a skipped field shifts
        // later ones forward. With both present, advID fills offsets 7 to 10 and randomKey 11 to
        // 18, leaving offset 19 zero. Without advID, randomKey starts at 7.
        if ((advID != null) && (advID.length == 4))
             wrapped.put(advID);

        if ((randomKey != null) && (randomKey.length == 8))
            wrapped.put(randomKey);

        return wrapped.array();
    }

    public String getName() {

        return "Peripheral Device Info";
    }
}
