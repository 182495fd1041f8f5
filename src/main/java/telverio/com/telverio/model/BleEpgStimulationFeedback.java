/*
 * Holds four feedback on/off bytes for an EPG position and moves them to and from a 20-byte
 * little-endian payload. getData writes gait audio, gait vibration, training audio and training
 * vibration in that order, leaving the other 16 bytes zero. updateData reads the same order, so
 * the two methods must change together.
 */
package telverio.com.telverio.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BleEpgStimulationFeedback extends BleCharacteristic {
    public final String TAG = "BLE:";
    public byte trainingAudioOn;
    public byte trainingVibrationOn;
    public byte gaitAudioOn;
    public byte gaitVibrationOn;

    public BleEpgStimulationFeedback(Enums.LegType patientSide, boolean epgPosition){
        super(patientSide);
        setEPGPosition(epgPosition);
    }

    @Override
    public String getName() {
    	return "EPG Stimulation Feedback for";
    }

    @Override
    public synchronized byte[] getData(){
        byte output[] = new byte[20];
        ByteBuffer buff = ByteBuffer.wrap(output);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.put(gaitAudioOn);
        buff.put(gaitVibrationOn);
        buff.put(trainingAudioOn);
        buff.put(trainingVibrationOn);

        return buff.array();
    }

    @Override
    public synchronized int updateData(byte[] data){
        rawData = new byte[data.length];
        System.arraycopy(data, 0, rawData, 0, data.length);
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        // Needs at least four bytes; a shorter array throws BufferUnderflowException after rawData
        // has already been replaced.
        gaitAudioOn = wrapped.get();
        gaitVibrationOn = wrapped.get();
        trainingAudioOn = wrapped.get();
        trainingVibrationOn = wrapped.get();

        return 0;
    }

    public int validateData() {
        return 0;
    }

    /**
     * Resets only rawData. The four feedback fields keep their values, and getData builds its
     * output from those fields, not from rawData.
     */
    public synchronized void setDefaultData(){
        rawData = new byte[20];

        // Fill initial data with zeros
        Arrays.fill(rawData, (byte) 0);
    }
}
