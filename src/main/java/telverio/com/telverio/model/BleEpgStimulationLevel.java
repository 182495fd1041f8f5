/*
 * Carries the current stimulation level and per-mode defaults for an EPG position as four bytes:
 * level, gait, training, bike. getData emits them in that order and updateData reads them back. A
 * one-byte payload updates only the level and keeps the mode defaults, which start at 5.
 */
package telverio.com.telverio.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleEpgStimulationLevel extends BleCharacteristic {
    public final String TAG = "BLE:";
    public int bikeModeDefault = 5;
    public int trainingModeDefault = 5;
    public int gaitModeDefault = 5;
    public byte stimulationLevel;

    public BleEpgStimulationLevel (Enums.LegType patientSide, boolean epgPosition){
        super(patientSide);
        setEPGPosition(epgPosition);
    }

    @Override
    public String getName() {
    	return "EPG Stimulation Level for";
    }

    @Override
    public synchronized byte[] getData(){
        byte data[] = new byte[4];
        data[0] = stimulationLevel;
        // The byte cast keeps the low 8 bits, so a default above 255 would wrap.
        data[1] = (byte) gaitModeDefault;
        data[2] = (byte) trainingModeDefault;
        data[3] = (byte) bikeModeDefault;

        return data;
    }

    @Override
    public synchronized int updateData(byte[] data){
        rawData = new byte[data.length];
        System.arraycopy(data, 0, rawData, 0, data.length);
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        stimulationLevel = wrapped.get();
        // A length of 2 or 3 passes this check but runs out of bytes partway and throws
        // BufferUnderflowException.
        if (data.length > 1)
        {
            // Masking with 0xFF reads each default as 0 to 255 instead of a signed byte.
            gaitModeDefault = wrapped.get() & 0xFF;
            trainingModeDefault = wrapped.get() & 0xFF;
            bikeModeDefault = wrapped.get() & 0xFF;
        }


        return 0;
    }

    public int validateData() {
        return 0;
    }
}
