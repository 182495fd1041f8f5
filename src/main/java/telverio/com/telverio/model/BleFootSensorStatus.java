/*
 * Decodes the foot sensor status notification: nine unsigned bytes giving a fault ID, a battery
 * level, a status bit field and two three-part version numbers. updateData copies the bytes into
 * fields and then calls validateData, which derives the version strings and five status flags from
 * them. getData returns 20 zero bytes.
 */
package telverio.com.telverio.model;

import telverio.com.telverio.utill.AppUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleFootSensorStatus extends BleCharacteristic {
    public final String TAG = "BLE:";
    public int faultID;
    public int batteryLevel;
    public boolean paired = false;
    public boolean present = false;
    public boolean faulted = false;
    public boolean disabled = false;
    public boolean hibernated = false;
    public String applicationVerStr;
    public String softDeviceVerStr;

    int footSensorStatus;
    int appVersion1;
    int appVersion2;
    int appVersion3;
    int softDeviceVersion1;
    int softDeviceVersion2;
    int softDeviceVersion3;


    public BleFootSensorStatus(Enums.LegType patientSide){
        super(patientSide);
    }

    @Override
    public String getName() {
        return "Foot Sensor Status for";
    }

	public int validateData(){

        // Produces major.minor.patch. The %01d width adds no padding, so 1, 2 and 10 give
        // "1.2.10".
        applicationVerStr = String.format("%d.%01d.%01d",
                appVersion1,
                appVersion2,
                appVersion3);

        softDeviceVerStr = String.format("%d.%01d.%01d",
                softDeviceVersion1,
                softDeviceVersion2,
                softDeviceVersion3);

        // Bit positions 0 to 4 of the status byte go to AppUtil.getBitAsBoolean, one per flag;
        // bits 5 to 7 are not read.
        paired = AppUtil.getBitAsBoolean(footSensorStatus, 0);
        present = AppUtil.getBitAsBoolean(footSensorStatus, 1);
        faulted = AppUtil.getBitAsBoolean(footSensorStatus, 2);
        disabled = AppUtil.getBitAsBoolean(footSensorStatus, 3);
        hibernated = AppUtil.getBitAsBoolean(footSensorStatus, 4);

		return 0;
	}

    @Override
    public synchronized byte[] getData(){
        // Returns a fresh zero-filled array on each call; no fields are encoded.
        byte data[] = new byte[20];
        return data;
    }

    @Override
    public synchronized int updateData(byte[] data){
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        // Needs at least nine bytes. A shorter payload throws BufferUnderflowException before
        // validateData runs, so the strings and flags keep their old values. Unlike several
        // sibling classes, this one sets neither rawData nor mValueChanged.
        faultID = wrapped.get() & 0xFF;
        batteryLevel = wrapped.get() & 0xFF;
        footSensorStatus = wrapped.get() & 0xFF;
        appVersion1 = wrapped.get() & 0xFF;
        appVersion2 = wrapped.get() & 0xFF;
        appVersion3 = wrapped.get() & 0xFF;
        softDeviceVersion1 = wrapped.get() & 0xFF;
        softDeviceVersion2 = wrapped.get() & 0xFF;
        softDeviceVersion3 = wrapped.get() & 0xFF;

        return validateData();
    }
}
