/*
 * Splits a patient info segment into a field ID byte, a segment number byte and a 16-byte data
 * slice, keeping the whole payload in rawData. getData returns that same array rather than a copy.
 */
package telverio.com.telverio.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BlePatientInfo extends BleCharacteristic {
    public final String TAG = "BLE:";
    public byte infoFieldID;
    public byte infoFieldSegment;
    public byte[] patientData;


    public BlePatientInfo(Enums.LegType patientSide){
        super(patientSide);
    }

    @Override
    public String getName() {
        return "Patient Info for ";
    }

    @Override
    public synchronized byte[] getData(){
        return rawData;
    }

    @Override
    public synchronized int updateData(byte[] data){
        rawData = new byte[data.length];
        System.arraycopy(data, 0, rawData, 0, data.length);
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        infoFieldID = wrapped.get();
        infoFieldSegment = wrapped.get();

        // Copies bytes 2 to 17. The payload must be at least 18 bytes, or System.arraycopy throws
        // IndexOutOfBoundsException after rawData has been replaced. Bytes past 17 are kept only
        // in rawData.
        patientData = new byte[16];
        System.arraycopy(data, 2, patientData, 0, patientData.length);
        return 0;
    }
}
