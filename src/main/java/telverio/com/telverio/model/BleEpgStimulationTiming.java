/*
 * Maps a 20-byte EPG stimulation timing block to ramp times, muscle and upper-position choices,
 * and bike on/off times. For sending, rawData is the source: getData patches only bytes 16 and 17
 * from the bike fields and returns rawData itself. updateData or setDefaultData must therefore run
 * first to give it a buffer of at least 18 bytes. setDefaultData picks its bytes from the EPG
 * position set through the constructor.
 */
package telverio.com.telverio.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleEpgStimulationTiming extends BleCharacteristic {
    public final String TAG = "BLE:";
    /**
     * These defaults equal the 100/100 ramps written by setDefaultData, but setDefaultData does
     * not update these fields.
     */
    public int rampUp = 100;
    public int rampDown = 100;
	public Enums.MuscleSelection muscleSelection = Enums.MuscleSelection.Quad;
	public Enums.UpperPosition upperPosition = Enums.UpperPosition.NA;
    public float bikeStimOn = 0;
    public float bikeStimOff = 0;

    public BleEpgStimulationTiming(Enums.LegType patientSide, boolean epgPosition){
        super(patientSide);
        setEPGPosition(epgPosition);
    }

    @Override
    public String getName() {
    	return "EPG Stimulation Timing for";
    }

    @Override
    public synchronized byte[] getData(){
        // Bike times travel in units of 5, so a bikeStimOn of 250 becomes byte 50. The
        // float-to-byte cast goes through int and keeps the low 8 bits: 1000 gives 200 (signed
        // -56), which updateData reads back as 200 * 5 = 1000. Values above 1275 wrap.
        rawData[16] = (byte)(bikeStimOn / 5.0f);
        rawData[17] = (byte)(bikeStimOff/ 5.0f );

        // This is the live buffer, not a copy, so a caller that changes it changes rawData here.
        return rawData;
    }

    @Override
    public synchronized int updateData(byte[] data){
        rawData = new byte[data.length];
        System.arraycopy(data, 0, rawData, 0, data.length);

        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        // Bytes 0 to 3 are two unsigned 16-bit little-endian ramps. Bytes 4 to 13 are skipped by
        // the jump to position 14.
        rampUp = wrapped.getShort() & 0xFFFF;
        rampDown = wrapped.getShort() & 0xFFFF;
        wrapped.position(14);
        byte muscleType = wrapped.get();
        // Any byte-14 value other than 0 or 1 becomes NA.
        switch(muscleType){
            case 0:
                muscleSelection = Enums.MuscleSelection.Hamstring;
                break;
            case 1:
                muscleSelection = Enums.MuscleSelection.Quad;
                break;
            default:
                muscleSelection = Enums.MuscleSelection.NA;
        }

        byte knee = wrapped.get();
        switch(knee){
            case 0:
                upperPosition = Enums.UpperPosition.NA;
                break;
            case 1:
                upperPosition = Enums.UpperPosition.Lateral;
                break;
            case 2:
                upperPosition = Enums.UpperPosition.Medial;
                break;
            default:
                upperPosition = Enums.UpperPosition.NA;
        }

        // Reading bytes 16 and 17 needs a payload of at least 18 bytes, or
        // BufferUnderflowException is thrown.
        bikeStimOn = (wrapped.get() & 0xFF) * 5.0f;
        bikeStimOff = (wrapped.get() & 0xFF) * 5.0f;

        return 0;
    }

    public int validateData() {
        return 0;
    }

    public synchronized void setDefaultData(){
        // initialize data to be sent
        ByteBuffer buff = ByteBuffer.wrap(new byte[20]);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        // The layout totals 20 bytes. It has two shorts (bytes 0 to 3), eleven position-dependent
        // bytes (4 to 14), then two zero shorts and a zero byte (15 to 19). The knee byte 15 and
        // the bike bytes 16 and 17 therefore start at zero.
        buff.putShort((short) 100);
        buff.putShort((short)100);

        // initialize data to be sent depending on hip or knee and left or right
        if (mEpgPostion == Enums.EpgPositionType.LowerLeft ||
                mEpgPostion == Enums.EpgPositionType.LowerRight)
        {
            // initialize data to be sent
            buff.put((byte)1);
            buff.put((byte)0);
            buff.put((byte)0);
            buff.put((byte)1);
            buff.put((byte)10);
            buff.put((byte)0);
            buff.put((byte)2);
            buff.put((byte)0);
            buff.put((byte)2);
            buff.put((byte)0);
            buff.put((byte)2);
        }
        else {
            // initialize data to be sent
            buff.put((byte)0);
            buff.put((byte)2);
            buff.put((byte)0);
            buff.put((byte)2);
            buff.put((byte)0);
            buff.put((byte)1);
            buff.put((byte)0);
            buff.put((byte)85);
            buff.put((byte)1);
            buff.put((byte)75);
            buff.put((byte)0);

        }

        buff.putShort((short)0);
        buff.putShort((short)0);
        buff.put((byte)0);

        rawData = buff.array();
    }
}
