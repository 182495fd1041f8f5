/*
 * Checks each L300 characteristic codec both ways: setData parses the bytes a unit sends into
 * EPGData fields, and getData builds the bytes to write from those fields, so a value read in
 * comes out again in the same place. All codecs share one EPGData for the lower leg and an update
 * delegate that does nothing, so no link to a unit is needed.
 */
package com.telverio.epglib.L300.DataCharacteristics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telverio.epglib.EPGData;
import com.telverio.epglib.IEPGValue;
import com.telverio.epglib.L300.L300Central;

import org.junit.Test;

/** Each codec's byte layout, read from the bytes an EPG writes and written back as it reads them. */
public class DataCharacteristicsTest {
    final EPGData data = new EPGData(new L300Central(null), EPGData.LEG_POSITION.LOWER);
    final IEPGValue.IUpdateDelegate noUpdates = (id, epg, delegate, setPending) -> { };

    /**
     * Takes ints and truncates each to a byte, so unsigned values such as 0xC8 can be written
     * without casts.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void legStatusReadsFaultBatteryPositionAndThreeVersions() {
        // Bytes: fault 4, battery 0xC8 read unsigned as 200, position 3 (left leg, lower), four
        // bytes not checked here, then three versions of three bytes each.
        new L300LegStatus(data, 1, noUpdates).setData(
                bytes(4, 0xC8, 3, 9, 9, 9, 9, 2, 1, 0, 1, 4, 4, 7, 2, 0));
        assertEquals(4, (int) data.getFaultStatus().getValue());
        assertEquals(200, (int) data.getBatteryLevel().getValue());
        assertEquals(EPGData.LEG.LEFT, data.getLeg());
        assertEquals(EPGData.LEG_POSITION.LOWER, data.getLegPosition());
        assertEquals("2.1.0", data.getSoftwareVersions().getValue().getEpgApplication().toString());
        assertEquals("1.4.4", data.getSoftwareVersions().getValue().getConnectivity().toString());
        assertEquals("7.2.0", data.getSoftwareVersions().getValue().getSoftdevice().toString());
    }

    @Test
    public void stimLevelAndFeedbackAreOneByteAFieldBothWays() {
        L300StimLevel level = new L300StimLevel(data, 4, noUpdates);
        level.setData(bytes(7, 4, 5, 0xF6));
        assertEquals(7, (int) data.getCurrentStimLevel().getValue());
        assertEquals(246, data.getStimLevelDefaults().getValue().getBikeDefault());
        // Only the pending level changes what is written: the first byte becomes 9 while the three
        // defaults go back as they were read.
        data.getCurrentStimLevel().setPending(9);
        assertArrayEquals(bytes(9, 4, 5, 0xF6), level.getData());

        L300StimFeedback feedback = new L300StimFeedback(data, 0x17, noUpdates);
        feedback.setData(bytes(1, 0, 2, 1));           // only 1 means on
        assertTrue(data.getGaitAudioEnabled().getValue());
        assertEquals(false, data.getTrainingAudioEnabled().getValue());
        // The 2 that read as off is written back as 0.
        assertArrayEquals(bytes(1, 0, 0, 1), feedback.getData());
    }

    @Test
    public void amplitudesAreSixUnsignedBytesAndTheTestStimType() {
        L300GaitBikeAmplitudes amplitudes = new L300GaitBikeAmplitudes(data, 6, noUpdates);
        // Gait channel 2 is byte 1 and bike channel 3 is byte 5; both must be read unsigned, and
        // the last byte gives the test stim type.
        byte[] written = bytes(10, 200, 30, 40, 50, 255, 1);
        amplitudes.setData(written);
        assertEquals(200, data.getGaitAmplitudes().getValue().getChannel2());
        assertEquals(255, data.getBikeAmplitudes().getValue().getChannel3());
        assertEquals(EPGData.TestStimType.Bike, data.getTestStimType().getValue());
        assertArrayEquals(written, amplitudes.getData());
    }

    @Test
    public void epgConfigIsLittleEndianAndReadsBackWhatItWrites() {
        L300EPGConfig config = new L300EPGConfig(data, 8, noUpdates);
        // 0x0B sets bits 0, 1 and 3: channels 0 and 1 enabled, channel 2 not, cross-channel on.
        // Pulse width is F4 01, low byte first, so 0x01F4 = 500.
        byte[] written = bytes(0x0B, 0, 1, 40, 0xF4, 0x01, 50, 0, 45, 1, 1, 2, 0x2C, 0x01, 0, 0, 0, 0, 0);
        config.setData(written);
        EPGData.ChannelConfig channels = data.getChannelConfig().getValue();
        assertTrue(channels.getEnabled()[0] && channels.getEnabled()[1] && !channels.getEnabled()[2]);
        assertTrue(channels.getCrossChannelEnabled());
        assertEquals(EPGData.WAVEFORM_TYPE.ASYMMETRIC, data.getWaveformType().getValue());
        assertEquals(500, (int) data.getPulseWidth().getValue());
        assertEquals(EPGData.FOOT_SENSOR_MODE.CONTRALATERAL, data.getFootSensorMode().getValue());
        assertEquals(300, (int) data.getMaxStimOn().getValue());     // two bytes, 2C 01
        assertArrayEquals(written, config.getData());
    }

    @Test
    public void stimTimingCarriesRampsTwoGaitPhasesMuscleThighAndBike() {
        L300StimTiming timing = new L300StimTiming(data, 0x0A, noUpdates);
        // Ramp up is E8 03, low byte first, so 0x03E8 = 1000; the whole array must come back
        // unchanged from getData.
        byte[] written = bytes(0xE8, 0x03, 100, 0, 1, 1, 30, 0, 70, 0, 0, 0, 0, 0, 1, 2, 20, 80, 1);
        timing.setData(written);
        assertEquals(1000, data.getRampSettings().getValue().getRampUp());
        assertTrue(data.getGaitPhase1Settings().getValue().getPhaseEnabled());
        assertEquals(EPGData.GAIT_PHASE_TYPE.STANCE, data.getGaitPhase1Settings().getValue().getPhaseOn());
        assertEquals(70, data.getGaitPhase1Settings().getValue().getStimOffPcnt());
        assertEquals(EPGData.MUSCLE_SELECTION.QUADS, data.getMuscleSelection().getValue());
        assertEquals(EPGData.THIGH_POSITION.MEDIAL, data.getThighPosition().getValue());
        assertEquals(80, data.getBikePhaseSettings().getValue().getStimOffPcnt());
        assertArrayEquals(written, timing.getData());
    }
}
