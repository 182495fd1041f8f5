/*
 * Keeps a remote info transfer payload in rawData and reads its first byte as transferStatus.
 * getData returns that same array rather than a copy.
 */
package telverio.com.telverio.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleRemoteInfoTransfer extends BleCharacteristic {
    public final String TAG = "BLE:";
    public byte transferStatus;

    public BleRemoteInfoTransfer(Enums.LegType patientSide){
        super(patientSide);
    }

    @Override
    public String getName() {
        return "Remote Info Transfer for ";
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

        // An empty payload throws BufferUnderflowException here, after rawData has been set to an
        // empty array. Bytes after the first are not parsed.
        transferStatus = wrapped.get();
        return 0;
    }
}
