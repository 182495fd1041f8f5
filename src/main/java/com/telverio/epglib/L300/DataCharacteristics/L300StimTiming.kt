/*
 * Reads and writes the timing record: two little-endian ramp shorts, two gait phase blocks that
 * GaitPhaseSettings reads and writes itself from the shared buffer, then the muscle code, the
 * thigh code, the bike on and off percentages and the bike intensity flag. setData reads every
 * field before it updates any value; getData writes the fields in the same order from the pending
 * values.
 */
package com.telverio.epglib.L300.DataCharacteristics

import com.telverio.epglib.EPGData
import com.telverio.epglib.IEPGValue
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This explains how to read/write (serialize/deserialize) and define EPG Stim Timing characteristics
 */
class L300StimTiming(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) : L300DataCharacteristic(data, charID, update) {
    /**
     * Convert the byte  array to EPG data
     */
    override fun setData(data: ByteArray?) {
        if(data != null)
        {
            val dataWrapped = ByteBuffer.wrap(data);
            dataWrapped.order(ByteOrder.LITTLE_ENDIAN);

            var rampSettings = EPGData.RampSettings();

            // Ramp times are unsigned, 0 to 65535.
            rampSettings.rampUp = dataWrapped.getShort().toInt() and 0xFFFF;
            rampSettings.rampDown = dataWrapped.getShort().toInt() and 0xFFFF;

            var gaitPhase1 = EPGData.GaitPhaseSettings();
            var gaitPhase2 = EPGData.GaitPhaseSettings();

            // Both blocks read from the same buffer in sequence, so phase 1 must be read before
            // phase 2, matching the order in getData.
            gaitPhase1.deserialize(dataWrapped);
            gaitPhase2.deserialize(dataWrapped);

            // Code 2 and any unknown code decode as NA; getData writes NA back as 2.
            var muscleSel = when(dataWrapped.get())
            {
                0.toByte() -> EPGData.MUSCLE_SELECTION.HAMS
                1.toByte() -> EPGData.MUSCLE_SELECTION.QUADS
                else -> EPGData.MUSCLE_SELECTION.NA
            }

            // For thigh position, NA is code 0, not 2 as for muscle selection. Unknown codes also
            // decode as NA.
            var thighPos = when (dataWrapped.get())
            {
                1.toByte() -> EPGData.THIGH_POSITION.LATERAL
                2.toByte() -> EPGData.THIGH_POSITION.MEDIAL
                else -> EPGData.THIGH_POSITION.NA
            }

            var bikePhases = EPGData.BikePhaseSettings();
            bikePhases.stimOnPcnt = dataWrapped.get().toInt() and 0xFF;
            bikePhases.stimOffPcnt = dataWrapped.get().toInt() and 0xFF;

            // Any nonzero byte enables bike-specific intensity.
            var bikeSpecificIntensity = when(dataWrapped.get())
            {
                0.toByte() -> false
                else -> true
            }

            // All values are updated only after the whole record has been read, so a short array
            // throws and leaves every value unchanged.
            epgData.rampSettings.updateComplete(rampSettings);
            epgData.thighPosition.updateComplete(thighPos);
            epgData.muscleSelection.updateComplete(muscleSel);
            epgData.gaitPhase1Settings.updateComplete(gaitPhase1);
            epgData.gaitPhase2Settings.updateComplete(gaitPhase2);

            epgData.bikePhaseSettings.updateComplete(bikePhases);
            epgData.bikeSpecificIntensityEnabled.updateComplete(bikeSpecificIntensity);
        }
    }

    /**
     * Change the EPG config data to byte array for writing
     */
    override fun getData(): ByteArray {
        // The fixed fields take 9 of the 19 bytes; the two gait blocks use the rest, and any bytes
        // not written stay zero.
        val data = ByteArray(19);
        var dataWrapped = ByteBuffer.wrap(data);
        dataWrapped.order(ByteOrder.LITTLE_ENDIAN);

        dataWrapped.putShort((epgData.rampSettings.pending as EPGData.RampSettings).rampUp.toShort());
        dataWrapped.putShort((epgData.rampSettings.pending as EPGData.RampSettings).rampDown.toShort());

        // These casts throw if either pending setting is null.
        var gaitPhase1 = epgData.gaitPhase1Settings.pending as EPGData.GaitPhaseSettings;
        var gaitPhase2 = epgData.gaitPhase2Settings.pending as EPGData.GaitPhaseSettings;

        gaitPhase1.serialize(dataWrapped);
        gaitPhase2.serialize(dataWrapped);

        // The !! throws on a null pending value. Because this when lists every enum constant,
        // adding a constant will not compile until it gets a code here.
        var muscleCode = when (epgData.muscleSelection.pending!!)
        {
            EPGData.MUSCLE_SELECTION.HAMS -> 0
            EPGData.MUSCLE_SELECTION.QUADS -> 1
            EPGData.MUSCLE_SELECTION.NA -> 2
        }
        dataWrapped.put(muscleCode.toByte());

        // These codes mirror the decoding in setData, so LATERAL, MEDIAL and NA survive a write
        // and read unchanged.
        var thighCode = when (epgData.thighPosition.pending!!)
        {
            EPGData.THIGH_POSITION.LATERAL -> 1
            EPGData.THIGH_POSITION.MEDIAL -> 2
            EPGData.THIGH_POSITION.NA -> 0
        }

        dataWrapped.put(thighCode.toByte());
        dataWrapped.put((epgData.bikePhaseSettings.pending as EPGData.BikePhaseSettings).stimOnPcnt.toByte());
        dataWrapped.put((epgData.bikePhaseSettings.pending as EPGData.BikePhaseSettings).stimOffPcnt.toByte());
        // The flag is written as 1 or 0; setData reads any nonzero byte as true.
        dataWrapped.put(if (epgData.bikeSpecificIntensityEnabled.pending as Boolean) 1.toByte() else 0.toByte());

        return data;
    }

    override fun getName(): String {
        return "Stim Timing";
    }

    override fun getValues(data: EPGData): Array<IEPGValue>? {
        return arrayOf(data.rampSettings, data.thighPosition, data.muscleSelection, data.gaitPhase1Settings, data.gaitPhase2Settings, data.bikePhaseSettings, data.bikeSpecificIntensityEnabled)
    }
}
