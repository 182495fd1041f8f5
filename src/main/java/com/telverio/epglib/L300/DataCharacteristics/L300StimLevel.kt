/*
 * Reads and writes four bytes: the current stimulation level followed by the gait, training and
 * bike default levels. Both directions use the same byte order.
 */
package com.telverio.epglib.L300.DataCharacteristics

import com.telverio.epglib.EPGData
import com.telverio.epglib.IEPGValue
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This explains how to read/write (serialize/deserialize) and define EPG stimulation level characteristics
 */
class L300StimLevel(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) : L300DataCharacteristic(data, charID, update) {
    /**
     * Convert the byte  array to EPG data
     */
    override fun setData(data: ByteArray?) {
        if(data != null) {
            val dataWrapped = ByteBuffer.wrap(data);
            dataWrapped.order(ByteOrder.LITTLE_ENDIAN);
            var defaults = EPGData.StimLevelDefaults();

            // Masking keeps each level between 0 and 255.
            var currentStimLevel = dataWrapped.get().toInt() and 0xFF;

            defaults.gaitDefault = dataWrapped.get().toInt() and 0xFF;
            defaults.trainingDefault = dataWrapped.get().toInt() and 0xFF;
            defaults.bikeDefault = dataWrapped.get().toInt() and 0xFF;

            // Both values are updated only after all four bytes are read, so a short array changes
            // neither.
            epgData.currentStimLevel.updateComplete(currentStimLevel);
            epgData.stimLevelDefaults.updateComplete(defaults);
        }
    }

    /**
     * Change the EPG config data to byte array for writing
     */
    override fun getData(): ByteArray {
        val data = ByteArray(4);

        // Only the low 8 bits are sent, so a pending level of 256 goes out as 0; a null pending
        // value makes the cast throw.
        data[0] = (epgData.currentStimLevel.pending as Int).toByte();
        var defaults = epgData.stimLevelDefaults.pending as EPGData.StimLevelDefaults;
        data[1] = defaults.gaitDefault.toByte();
        data[2] = defaults.trainingDefault.toByte();
        data[3] = defaults.bikeDefault.toByte();
        return data;
    }

    override fun getName(): String {
        return "User Stim Level";
    }

    override fun getValues(data: EPGData): Array<IEPGValue>? {
        return arrayOf(data.currentStimLevel, data.stimLevelDefaults);
    }
}
