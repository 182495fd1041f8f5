/*
 * Process-wide store of version details: one DeviceDetails slot for each EPG position (left and
 * right, top and lower) and a list for the foot sensors. The setters only overwrite a slot, with
 * no copying or checks, and each position slot stays null until its setter is called.
 */
package telverio.com.telverio.utill;

import telverio.com.telverio.constants.DeviceDetails;

import java.util.ArrayList;

/**
 * Holds the version details reported by each EPG position and the foot sensors.
 */
public class DeviceDetailsUtil {
    /**
     * Eager singleton, like SetupUtil. Values live only for the process.
     */
    private static DeviceDetailsUtil ourInstance = new DeviceDetailsUtil();

    private DeviceDetails deviceDetailsLeftTop;
    private DeviceDetails deviceDetailsRightTop;
    private DeviceDetails deviceDetailsLeftLower;
    private DeviceDetails deviceDetailsRightLower;
    /**
     * Starts empty rather than null, since callers iterate it without a check.
     */
    private ArrayList<DeviceDetails> deviceFootSensor = new ArrayList<>();

    public static DeviceDetailsUtil getInstance() {
        return ourInstance;
    }

    public void setDeviceDetailsLeftTop(DeviceDetails deviceDetailsLeftTop) {
        this.deviceDetailsLeftTop = deviceDetailsLeftTop;
    }

    public void setDeviceDetailsRightTop(DeviceDetails deviceDetailsRightTop) {
        this.deviceDetailsRightTop = deviceDetailsRightTop;
    }

    public void setDeviceDetailsLeftLower(DeviceDetails deviceDetailsLeftLower) {
        this.deviceDetailsLeftLower = deviceDetailsLeftLower;
    }

    public void setDeviceDetailsRightLower(DeviceDetails deviceDetailsRightLower) {
        this.deviceDetailsRightLower = deviceDetailsRightLower;
    }

    public ArrayList<DeviceDetails> getDeviceFootSensor() {
        // Returns the stored list itself, so a caller adding to it changes the stored sensors.
        return deviceFootSensor;
    }

    /**
     * Replaces the whole list.
     */
    public void setDeviceFootSensor(ArrayList<DeviceDetails> deviceFootSensor) {
        // The list is kept by reference, so the caller and this holder share it; a null argument
        // replaces the empty default.
        this.deviceFootSensor = deviceFootSensor;
    }
}
