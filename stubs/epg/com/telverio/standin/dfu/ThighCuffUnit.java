// Stand-in for an EPG unit (a device that can't be had here), for runs under Robolectric.
package com.telverio.standin.dfu;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * A stand-in for an EPG thigh cuff in pairing mode, as the phone reaches it before an update: it
 * advertises the F000 data service and serves the device-info service (0x2100 peripheral info,
 * 0x2101 central info). A central-info write with node position 8 (update mode) restarts it into
 * its update-mode bootloader, which advertises under the cuff's address with the last byte raised
 * by one (FF wraps to 00).
 */
public class ThighCuffUnit extends StandInUnit {
    static UUID id(int n) {
        return UUID.fromString(String.format("c113%04X-632f-4648-b494-b69bed68c72d", n));
    }

    /** The cuff in update mode, once it has been put there. */
    public UpdateModeUnit updateMode = null;
    /** Passed on to the cuff in update mode: see {@link UpdateModeUnit#powerLossAtPages}. */
    public int powerLossAtPages = -1;

    public ThighCuffUnit(String address) {
        super(address, id(0xF000));
        BluetoothGattService info = new BluetoothGattService(id(0xF001), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(id(0x2100), false));
        info.addCharacteristic(characteristic(id(0x2101), false));
        services.add(info);
    }

    @Override
    protected void onWrite(UUID c, byte[] v) {
        // central info: minor, major, node position, leg, bond status, transmit power
        if (c.equals(id(0x2101)) && v.length >= 6 && v[2] == 8) {
            stopAdvertising();
            dropLink();
            String a = device.getAddress();
            int last = (Integer.parseInt(a.substring(a.length() - 2), 16) + 1) & 0xFF;
            updateMode = new UpdateModeUnit(a.substring(0, a.length() - 2) + String.format("%02X", last),
                    UpdateModeUnit.Layout.STM);
            updateMode.powerLossAtPages = powerLossAtPages;
            updateMode.advertise();
        }
    }
}
