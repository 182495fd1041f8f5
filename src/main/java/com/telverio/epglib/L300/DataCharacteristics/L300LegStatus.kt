/*
 * Decodes a read-only status record of at least 16 bytes: fault status, battery percent and node
 * position, then four ignored bytes, then major, minor and rev for three software components.
 * getData returns an empty array and getValues returns null, so the base constructor attaches no
 * delegate or tag to any value here.
 */
package com.telverio.epglib.L300.DataCharacteristics

import com.telverio.epglib.EPGData
import com.telverio.epglib.IEPGValue
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This parses the EPG Leg Status characteristic/service
 */
class L300LegStatus(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) : L300DataCharacteristic(data, charID, update) {
    /**
     * Convert the byte  array to EPG data
     */
    override fun setData(data: ByteArray?) {
        val dataWrapped = ByteBuffer.wrap(data);
        dataWrapped.order(ByteOrder.LITTLE_ENDIAN);

        // Each byte is masked to 0 to 255 before it is stored.
        var faultStatus = dataWrapped.get().toInt() and 0xFF;
        var batteryPcnt = dataWrapped.get().toInt() and 0xFF;
        var nodePosition = dataWrapped.get().toInt() and 0xFF;

        // these bytes are skipped
        dataWrapped.get();
        // Together with the read above and the short below, this moves the position past four
        // bytes whose contents are not used.
        dataWrapped.get();
        dataWrapped.getShort();

        // Reading software versions
        var softwareVers = EPGData.SoftwareVersions();
        softwareVers.epgApplication.major = dataWrapped.get().toInt() and 0xFF;
        softwareVers.epgApplication.minor = dataWrapped.get().toInt() and 0xFF;
        softwareVers.epgApplication.rev = dataWrapped.get().toInt() and 0xFF;
        softwareVers.connectivity.major = dataWrapped.get().toInt() and 0xFF;
        softwareVers.connectivity.minor = dataWrapped.get().toInt() and 0xFF;
        softwareVers.connectivity.rev = dataWrapped.get().toInt() and 0xFF;
        softwareVers.softdevice.major = dataWrapped.get().toInt() and 0xFF;
        softwareVers.softdevice.minor = dataWrapped.get().toInt() and 0xFF;
        softwareVers.softdevice.rev = dataWrapped.get().toInt() and 0xFF;

        // The updates follow every read, so a short record throws before any value changes.
        epgData.batteryLevel.updateComplete(batteryPcnt);
        epgData.faultStatus.updateComplete(faultStatus);
        epgData.softwareVersions.updateComplete(softwareVers);
        // The node position is assigned directly instead of through updateComplete.
        epgData.nodePosition = nodePosition.toByte();
    }

    /**
     * Returns an empty array; there is nothing to write
     */
    override fun getData(): ByteArray {
        return ByteArray(0);
    }

    override fun getName(): String {
        return "Leg Status";
    }

    override fun getValues(data: EPGData): Array<IEPGValue>? {
        return null;
    }
}
