/*
 * Maps four one-byte flags, in the order gait audio, gait tactile, training audio and training
 * tactile, to four boolean values in both directions.
 */
package com.telverio.epglib.L300.DataCharacteristics

import com.telverio.epglib.EPGData
import com.telverio.epglib.IEPGValue
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This explains how to read/write (serialize/deserialize) and define EPG Stim feedback characteristics
 */
class L300StimFeedback(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) : L300DataCharacteristic(data, charID, update) {
    /**
     * Convert the byte  array to EPG data
     */
    override fun setData(data: ByteArray?) {
        if (data != null) {
            val dataWrapped = ByteBuffer.wrap(data);
            dataWrapped.order(ByteOrder.LITTLE_ENDIAN);

            // Only a byte equal to 1 reads as true; 2 or any other value reads as false. Each
            // value is updated as soon as its byte is read, so a two-byte array updates the first
            // two flags and then throws.
            epgData.gaitAudioEnabled.updateComplete(dataWrapped.get() == 1.toByte());
            epgData.gaitTactileEnabled.updateComplete(dataWrapped.get() == 1.toByte());
            epgData.trainingAudioEnabled.updateComplete(dataWrapped.get() == 1.toByte());
            epgData.trainingTactileEnabled.updateComplete(dataWrapped.get() == 1.toByte());
        }
    }

    /**
     * Convert the EPG config data to byte array for writing
     */
    override fun getData(): ByteArray {
        // Every field is a single byte, so the byte order set below has no effect on the result.
        var data = ByteArray(4);
        var dataWrapped = ByteBuffer.wrap(data);
        dataWrapped.order(ByteOrder.LITTLE_ENDIAN);

        // The cast throws if pending is null.
        dataWrapped.put(if (epgData.gaitAudioEnabled.pending as Boolean) 1.toByte() else 0.toByte());
        dataWrapped.put(if (epgData.gaitTactileEnabled.pending as Boolean) 1.toByte() else 0.toByte());
        dataWrapped.put(if (epgData.trainingAudioEnabled.pending as Boolean) 1.toByte() else 0.toByte());
        dataWrapped.put(if (epgData.trainingTactileEnabled.pending as Boolean) 1.toByte() else 0.toByte());
        return data;
    }

    override fun getName(): String {
        return "Stim Feedback";
    }

    override fun getValues(data: EPGData): Array<IEPGValue>? {
            return arrayOf(data.gaitAudioEnabled, data.gaitTactileEnabled, data.trainingAudioEnabled, data.trainingTactileEnabled);
    }
}
