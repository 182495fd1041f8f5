/*
 * Converts one little-endian configuration record into the configuration values held in EPGData
 * and back again. setData reads every field into locals first and only then pushes each one
 * through updateComplete, while getData reads each value's pending and writes the fields in the
 * same order and at the same widths. getValues lists the ten values that the base-class
 * constructor tags with the characteristic id and links to the update delegate, so any value added
 * to the record must also be added there.
 */
package com.telverio.epglib.L300.DataCharacteristics

import com.telverio.epglib.EPGData
import com.telverio.epglib.IEPGValue
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This explains how to read/write (serialize/deserialize) and define EPG Config data characteristic
 */
class L300EPGConfig(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) : L300DataCharacteristic(data, charID, update) {
    /**
     * Convert the byte array to EPG data
     */
    override fun setData(data: ByteArray?) {
        if(data != null)
        {
            val dataWrapped = ByteBuffer.wrap(data);
            dataWrapped.order(ByteOrder.LITTLE_ENDIAN);
            var channelConfig = EPGData.ChannelConfig();

            // The first field is two bytes wide but only its low byte is kept; bits 0 to 2 are the
            // three channel enables and bit 3 is cross-channel. For example, 0x000B (binary 1011)
            // enables channels 0 and 1, disables channel 2 and turns cross-channel on.
            var channelConfigr = dataWrapped.getShort().toInt() and 0xFF;

            channelConfig.enabled[0] = ((channelConfigr shr 0) and 1) == 1;
            channelConfig.enabled[1] = ((channelConfigr shr 1) and 1) == 1;
            channelConfig.enabled[2] = ((channelConfigr shr 2) and 1) == 1;
            channelConfig.crossChannelEnabled = ((channelConfigr shr 3) and 1) == 1;

            // Only 1 means ASYMMETRIC, so 0 and any unknown code both decode as SYMMETRIC.
            var waveformType  = when (dataWrapped.get())
            {
                0.toByte() -> EPGData.WAVEFORM_TYPE.SYMMETRIC
                1.toByte() -> EPGData.WAVEFORM_TYPE.ASYMMETRIC
                else ->  EPGData.WAVEFORM_TYPE.SYMMETRIC
            }

            // Masking keeps the result unsigned, so byte 0xC8 reads as 200 rather than -56.
            var pulseRate = dataWrapped.get().toInt() and 0xFF;
            // Little-endian bytes 0x2C 0x01 give 300; the 0xFFFF mask keeps values above 32767
            // positive.
            var pulseWidth = dataWrapped.getShort().toInt() and 0xFFFF;
            var interphase = dataWrapped.getShort().toInt() and 0xFFFF;
            var angle = dataWrapped.get().toInt() and 0xFF;
            // Any nonzero byte counts as true.
            var defaultAlgorithm = dataWrapped.get()!=0.toByte();

            var sensorMode = when (dataWrapped.get())
            {
                0.toByte() -> EPGData.FOOT_SENSOR_MODE.NORMAL
                1.toByte() -> EPGData.FOOT_SENSOR_MODE.CONTRALATERAL
                else -> EPGData.FOOT_SENSOR_MODE.NORMAL
            }

            var electrodeType = dataWrapped.get().toInt() and 0xFF;
            var maxStimOn = dataWrapped.getShort().toInt() and 0xFFFF;


            // No value is updated until every field has been read, so an array that is too short
            // throws BufferUnderflowException and leaves all values unchanged.
            epgData.channelConfig.updateComplete(channelConfig);
            epgData.waveformType.updateComplete(waveformType);

            epgData.pulseRate.updateComplete(pulseRate);
            epgData.pulseWidth.updateComplete(pulseWidth);
            epgData.interphase.updateComplete(interphase);
            epgData.angle.updateComplete(angle);
            epgData.defaultToAlgorithm.updateComplete(defaultAlgorithm);
            epgData.footSensorMode.updateComplete(sensorMode);

            epgData.electrodeType.updateComplete(electrodeType);
            epgData.maxStimOn.updateComplete(maxStimOn);
        }
    }

    /**
     * Change the EPG config data to byte array for writing
     */
    override fun getData(): ByteArray {
        // The fields take 14 bytes, so the last five bytes of the 19 are left as zero.
        var data = ByteArray(19);
        var dataWrapped = ByteBuffer.wrap(data);
        dataWrapped.order(ByteOrder.LITTLE_ENDIAN);
        // Each cast in this method throws if its pending value is null or of another type.
        var channelConfig = epgData.channelConfig.pending as EPGData.ChannelConfig;

        var channelConfigr = 0;
        if (channelConfig.enabled[0] == true)
            channelConfigr = channelConfigr or (1 shl 0);
        if (channelConfig.enabled[1] == true)
            channelConfigr = channelConfigr or (1 shl 1);
        if (channelConfig.enabled[2] == true)
            channelConfigr = channelConfigr or (1 shl 2);
        if (channelConfig.crossChannelEnabled)
            channelConfigr = channelConfigr or (1 shl 3);

        // The bits are written as a short, so the high byte is always zero.
        dataWrapped.putShort(channelConfigr.toShort());

        when(epgData.waveformType.pending)
        {
            EPGData.WAVEFORM_TYPE.ASYMMETRIC -> dataWrapped.put(1.toByte());
            else -> dataWrapped.put(0.toByte());
        }

        // toByte keeps only the low 8 bits, so a pending value of 300 goes out as 44; the same
        // applies to the short fields above 65535.
        dataWrapped.put((epgData.pulseRate.pending as Int).toByte());
        dataWrapped.putShort((epgData.pulseWidth.pending as Int).toShort());
        dataWrapped.putShort((epgData.interphase.pending as Int).toShort());
        dataWrapped.put((epgData.angle.pending as Int).toByte());

        if(epgData.defaultToAlgorithm.pending as Boolean)
            dataWrapped.put(1.toByte());
        else
            dataWrapped.put(0.toByte());


        // Any mode other than CONTRALATERAL, including null, is encoded as 0.
        when(epgData.footSensorMode.pending)
        {
            EPGData.FOOT_SENSOR_MODE.CONTRALATERAL -> dataWrapped.put(1.toByte());
            else -> dataWrapped.put(0.toByte());
        }

        dataWrapped.put((epgData.electrodeType.pending as Int).toByte());
        dataWrapped.putShort((epgData.maxStimOn.pending as Int).toShort());

        return data;
    }

    override fun getName(): String {
        return "EPG Config";
    }

    override fun getValues(data: EPGData): Array<IEPGValue>? {
        return arrayOf(data.channelConfig,  data.waveformType, data.pulseRate, data.pulseWidth, data.interphase, data.angle, data.defaultToAlgorithm, data.footSensorMode, data.electrodeType, data.maxStimOn);
    }
}
