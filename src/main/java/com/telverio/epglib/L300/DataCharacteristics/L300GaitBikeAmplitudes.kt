package com.telverio.epglib.L300.DataCharacteristics

import com.telverio.epglib.EPGData
import com.telverio.epglib.IEPGValue
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This explains how to read/write (serialize/deserialize) and define EPG Gait and Bike amplitudes data characteristics
 */
class L300GaitBikeAmplitudes(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) : L300DataCharacteristic(data, charID, update) {
    /**
     * Convert the byte array to EPG data
     */
    override fun setData(data: ByteArray?) {
        // A null array leaves every stored value unchanged.
        if (data != null) {
            val dataWrapped = ByteBuffer.wrap(data);
            dataWrapped.order(ByteOrder.LITTLE_ENDIAN);

            var gaitAmplitudes = EPGData.ChannelAmplitudes();
            var bikeAmplitudes = EPGData.ChannelAmplitudes();

            // Six unsigned bytes, gait channels 1-3 then bike channels 1-3, each 0..255. Input
            // under 7 bytes throws before any update.
            gaitAmplitudes.channel1 = dataWrapped.get().toInt() and 0xFF;
            gaitAmplitudes.channel2 = dataWrapped.get().toInt() and 0xFF;
            gaitAmplitudes.channel3 = dataWrapped.get().toInt() and 0xFF;
            bikeAmplitudes.channel1 = dataWrapped.get().toInt() and 0xFF;
            bikeAmplitudes.channel2 = dataWrapped.get().toInt() and 0xFF;
            bikeAmplitudes.channel3 = dataWrapped.get().toInt() and 0xFF;

            // Zero means Gait; any other byte means Bike.
            var type = if (dataWrapped.get() == 0.toByte()) EPGData.TestStimType.Gait else EPGData.TestStimType.Bike;

            epgData.gaitAmplitudes.updateComplete(gaitAmplitudes);
            epgData.bikeAmplitudes.updateComplete(bikeAmplitudes);
            epgData.testStimType.updateComplete(type);
        }
    }

    /**
     * Change the EPG config data to byte array for writing
     */
    override fun getData(): ByteArray {
        val data = ByteArray(7);

        // Serializes pending, not value, as the other data characteristics do. The cast throws if
        // pending is null.
        val gaitAmplitudes = epgData.gaitAmplitudes.pending as EPGData.ChannelAmplitudes;
        // toByte keeps the low 8 bits, so an amplitude of 256 is sent as 0.
        data[0] = gaitAmplitudes.channel1.toByte();
        data[1] = gaitAmplitudes.channel2.toByte();
        data[2] = gaitAmplitudes.channel3.toByte();

        val bikeAmplitudes = epgData.bikeAmplitudes.pending as EPGData.ChannelAmplitudes;
        data[3] = bikeAmplitudes.channel1.toByte();
        data[4] = bikeAmplitudes.channel2.toByte();
        data[5] = bikeAmplitudes.channel3.toByte();

        // Byte 6 is the type's own code; setData reads 0 back as Gait and anything else as Bike.
        data[6] = (epgData.testStimType.pending as EPGData.TestStimType).data;

        return data;
    }

    override fun getName(): String {
        return "Gait and Bike Amplitudes";
    }

    override fun getValues(data: EPGData): Array<IEPGValue>? {
        return arrayOf(data.gaitAmplitudes, data.bikeAmplitudes, data.testStimType);
    }
}
