/*
 * Encodes the start index for reading EPG log data as a 2-byte little-endian write, and decodes an
 * index and a whole-log flag from the value the device sends back. getData reads app preferences
 * under keys supplied by the base class for this EPG position. updateData keeps a copy of the
 * incoming bytes in rawData before parsing them.
 */
package telverio.com.telverio.model;

import android.util.Log;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.application.MyApplication;
import telverio.com.telverio.utill.AppUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleEpgStartLogIndex extends BleCharacteristic {
    public final String TAG = "BLE:";
    public int logIndex;
    public boolean allData;

    public BleEpgStartLogIndex(Enums.LegType patientSide, boolean epgPosition){
        super(patientSide);
        setEPGPosition(epgPosition);
    }

    @Override
    public String getName() {
    	return "EPG Start Log Index for";
    }

    @Override
    public synchronized byte[] getData(){
        byte output[] = new byte[2];
        int index;

        if (TelverioPreferences.getInstance().getBooleanFromPrefs(MyApplication.getInstance().getApplicationContext()
                , getEPGHasLogDataString()))
        {
            index =  TelverioPreferences.getInstance().getIntegerFromPrefs(MyApplication.getInstance()
                    .getApplicationContext(), getEPGPositionStringIndex());
        } else
        {
            // 32768 is 0x8000, sent as bytes 00 80: a zero index with only bit 15 set, which is
            // the bit updateData reads back as allData.
            index = 32768;
        }

        ByteBuffer buff = ByteBuffer.wrap(output);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        // The short cast keeps only the low 16 bits, so a stored index above 65535 wraps.
        buff.putShort((short)index	);
        Log.d(TAG,"Sending daily Log Start Index : " + index);
        return buff.array();
    }

    @Override
    public synchronized int updateData(byte[] data){
        rawData = new byte[data.length];
        System.arraycopy(data, 0, rawData, 0, data.length);
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        // The mask undoes sign extension. For example, bytes 05 80 give 0x8005, so logIndex
        // becomes 5 and bit 15 is passed on for allData; bits 12 to 14 are dropped. A payload
        // shorter than 2 bytes throws BufferUnderflowException after rawData has already been
        // replaced.
        int startIndexData = wrapped.getShort() & 0xFFFF;
        logIndex = startIndexData & 0x0FFF;
        allData = AppUtil.getBitAsBoolean(startIndexData,15);

        Log.d(TAG,"Start Log Index Write Request, Index Number "
                + logIndex + " all data : " + allData );
        return 0;
    }


}
