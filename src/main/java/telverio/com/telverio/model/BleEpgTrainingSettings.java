/*
 * Treats the EPG training settings payload as opaque bytes. updateData copies the incoming bytes
 * into rawData, and getData returns that same array, not a copy. setDefaultData instead builds a
 * 20-byte little-endian block.
 */
package telverio.com.telverio.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BleEpgTrainingSettings extends BleCharacteristic {
    public final String TAG = "BLE:";
    public BleEpgTrainingSettings(Enums.LegType patientSide, boolean epgPosition){
        super(patientSide);
        setEPGPosition(epgPosition);
    }

    @Override
    public String getName() {
    	return "EPG Training Settings for";
    }

    @Override
    public synchronized byte[] getData(){
        return rawData;
    }

    @Override
    public synchronized int updateData(byte[] data){
        rawData = new byte[data.length];
        System.arraycopy(data, 0, rawData, 0, data.length);

        return 0;
    }

    public int validateData() {
        return 0;
    }

    public synchronized void setDefaultData(){
        byte[] data = new byte[20];

        // Fill data with zeros
        Arrays.fill(data, (byte) 0);
        // Wrap data in buffer
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Set byte order
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Put data to buffer
        buffer.putShort((short) 100); // RampUp
        buffer.putShort((short) 100); // RampDown
        // After the two ramps, bytes 4 to 8 get 5, 8, 30, 1 and 0, and bytes 9 to 19 stay zero.
        buffer.put((byte) 5);
        buffer.put((byte) 8);
        buffer.put((byte) 30);

        buffer.put((byte) 1);
        buffer.put((byte) 0);

        // Save buffer data to local field
        rawData = buffer.array();
    }
}
