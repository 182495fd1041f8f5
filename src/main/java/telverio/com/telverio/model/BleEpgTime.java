/*
 * Reads the EPG clock as six bytes (year minus 2000, month from 1 to 12, day, hour, minute,
 * second) and flags when it is more than five minutes from the phone's clock. getData builds the
 * same six-byte layout from the current local time inside a 20-byte payload. updateData stores the
 * bytes, sets mValueChanged and returns the result of validateData, which sets updateEPGTime.
 */
package telverio.com.telverio.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BleEpgTime extends BleCharacteristic {
    public final String TAG = "BLE:";
    public byte year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;
    public Calendar epgTime;
    public boolean updateEPGTime = false;

    public BleEpgTime(Enums.LegType patientSide, boolean epgPosition){
        super(patientSide);
        setEPGPosition(epgPosition);
    }

    @Override
    public String getName() {
        return "EPG Time for";
    }

	public int validateData(){
        // save current date and time
        Calendar currentDate = Calendar.getInstance();

        // update EPG time with current EPG time
        epgTime = Calendar.getInstance();
        // On the wire the month is 1-based, while Calendar months are 0-based: month byte 3
        // becomes Calendar.MONTH 2. Seconds and milliseconds keep the values from
        // Calendar.getInstance(), so the check ignores the EPG's second byte.
        epgTime.set(Calendar.YEAR, year + 2000);
        epgTime.set(Calendar.MONTH, month - 1);
        epgTime.set(Calendar.DAY_OF_MONTH, day);
        epgTime.set(Calendar.HOUR_OF_DAY, hour);
        epgTime.set(Calendar.MINUTE, minute);

        // check if EPG time is off by more than 5 minutes
        long timeDifference = currentDate.getTimeInMillis() -
                epgTime.getTimeInMillis();

        // Taking the absolute value makes an EPG clock that is ahead count the same as one that is
        // behind.
        if (timeDifference < 0) {
            timeDifference *= -1;
        }

        // 300000 ms is five minutes; a difference of exactly five minutes still counts as in sync.
        if (timeDifference > 300000){
            updateEPGTime = true;
        }
        else{
            updateEPGTime = false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Log.d("BLE","EPG Time for " + mLegPosition.toString() +" : " + sdf.format(epgTime.getTime()));
        if(updateEPGTime){
            Log.d("BLE","EPG Time differs more than 5 minutes.");
        }else{
            Log.d("BLE","EPG Time is in sync.");
        }
		return 0;
	}

    @Override
    public synchronized int updateData(byte[] data){
        // A payload under six bytes throws BufferUnderflowException partway through, leaving the
        // earlier fields already updated and validateData not run.
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        year = wrapped.get();
        month = wrapped.get();
        day = wrapped.get();
        hour = wrapped.get();
        minute = wrapped.get();
        second = wrapped.get();

        mValueChanged = true;

        return validateData();
    }

    @Override
    public synchronized byte[] getData(){
        byte data[] = new byte[20];
        Calendar now = Calendar.getInstance();

        // These locals shadow the byte fields of the same names, so getData never changes the
        // fields.
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        ByteBuffer buff = ByteBuffer.wrap(data);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        // The year is sent as an offset from 2000 and stays positive only while that offset is
        // below 128. The month is shifted from 0-based to 1-based.
        buff.put((byte)(year - 2000));
        buff.put((byte)( month + 1 ));
        buff.put((byte)day);
        buff.put((byte)hour);
        buff.put((byte)minute);
        buff.put((byte)second);

        return buff.array();
    }
}
