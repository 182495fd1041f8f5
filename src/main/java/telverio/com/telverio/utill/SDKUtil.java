package telverio.com.telverio.utill;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import telverio.com.telverio.model.BleDeviceDetails;

/**
 * SDKUtil
 */
public class SDKUtil {
    /**
     * Eager singleton holding the Bluetooth state for the left, right and single-device paths,
     * shared by every caller in the process.
     */
    private static SDKUtil ourInstance = new SDKUtil();

    private BluetoothGattCharacteristic notification;
    private BluetoothGattCharacteristic notificationLeft;
    private BluetoothGattCharacteristic notificationRight;
    private BleDeviceDetails bleLeftDevices, bleRightDevices;
    /**
     * All three servers start null. mGattLeftServer gets that from the field default.
     */
    private BluetoothGattServer mGattRightServer = null,mGattLeftServer, mGattServer = null;
    private BluetoothDevice bleDevices;
    private boolean deviceLeftStatus = false;
    private boolean deviceRightStatus = false;

    public static SDKUtil getInstance() {
        return ourInstance;
    }

    /**
     * Gets notification.
     *
     * @return the notification
     */
    public BluetoothGattCharacteristic getNotification() {
        return notification;
    }

    /**
     * Sets notification.
     *
     * @param pNotification the p notification
     */
    public void setNotification(BluetoothGattCharacteristic pNotification) {
        notification = pNotification;
    }

    /**
     * Gets notification left.
     *
     * @return the notification left
     */
    public BluetoothGattCharacteristic getNotificationLeft() {
        return notificationLeft;
    }

    /**
     * Sets notification left.
     *
     * @param pNotification the p notification
     */
    public void setNotificationLeft(BluetoothGattCharacteristic pNotification) {
        notificationLeft = pNotification;
    }

    /**
     * Gets notification right.
     *
     * @return the notification right
     */
    public BluetoothGattCharacteristic getNotificationRight() {
        return notificationRight;
    }

    /**
     * Sets notification right.
     *
     * @param pNotification the p notification
     */
    public void setNotificationRight(BluetoothGattCharacteristic pNotification) {
        notificationRight = pNotification;
    }

    /**
     * Gets ble left devices.
     *
     * @return the ble left devices
     */
    public BleDeviceDetails getBleLeftDevices() {
        return bleLeftDevices;
    }

    /**
     * Sets ble left devices.
     *
     * @param pDetails the devices
     */
    public void setBleLeftDevices(BleDeviceDetails pDetails) {
        bleLeftDevices = pDetails;
    }

    /**
     * Gets ble right devices.
     *
     * @return the ble right devices
     */
    public BleDeviceDetails getBleRightDevices() {
        return bleRightDevices;
    }

    /**
     * Sets ble right devices.
     *
     * @param pDetails the devices
     */
    public void setBleRightDevices(BleDeviceDetails pDetails) {
        bleRightDevices = pDetails;
    }

    /**
     * Gets ble devices.
     *
     * @return the ble devices
     */
    public BluetoothDevice getBleDevices() {
        return bleDevices;
    }

    /**
     * Sets ble devices.
     *
     * @param pDevices the devices
     */
    public void setBleDevices(BluetoothDevice pDevices) {
        bleDevices = pDevices;
    }

    /**
     * Gets m gatt right server.
     *
     * @return the m gatt right server
     */
    public BluetoothGattServer getmGattRightServer() {
        return mGattRightServer;
    }

    /**
     * Sets m gatt right server.
     *
     * @param pMGattRightServer the p m gatt right server
     */
    public void setmGattRightServer(BluetoothGattServer pMGattRightServer) {
        mGattRightServer = pMGattRightServer;
    }

    /**
     * Gets m gatt left server.
     *
     * @return the m gatt left server
     */
    public BluetoothGattServer getmGattLeftServer() {
        return mGattLeftServer;
    }

    /**
     * Sets m gatt left server.
     *
     * @param pMGattLeftServer the p m gatt left server
     */
    public void setmGattLeftServer(BluetoothGattServer pMGattLeftServer) {
        mGattLeftServer = pMGattLeftServer;
    }

    public BluetoothGattServer getmGattServer() {
        return mGattServer;
    }

    /**
     * Sets m gatt server.
     *
     * @param pMGattServer the p m gatt server
     */
    public void setmGattServer(BluetoothGattServer pMGattServer) {
        mGattServer = pMGattServer;
    }

    /**
     * Is device right status boolean.
     *
     * @return the boolean
     */
    public boolean isDeviceRightStatus() {
        return deviceRightStatus;
    }

    /**
     * Sets device right status.
     *
     * @param pDeviceStatus the p device status
     */
    public void setDeviceRightStatus(boolean pDeviceStatus) {
        this.deviceRightStatus = pDeviceStatus;
    }

    /**
     * Is device left status boolean.
     *
     * @return the boolean
     */
    public boolean isDeviceLeftStatus() {
        return deviceLeftStatus;
    }

    /**
     * Sets device left status.
     *
     * @param pDeviceStatus the p device status
     */
    public void setDeviceLeftStatus(boolean pDeviceStatus) {
        this.deviceLeftStatus = pDeviceStatus;
    }

    /**
     * Send notification to devices.
     *
     * @param pCharacteristic the p characteristic
     * @param pValue          the p value
     * @param pSide           the p side
     */
    public void sendNotificationToDevices(BluetoothGattCharacteristic pCharacteristic, byte[] pValue, String pSide) {
        // pSide "left" or "right" (any case) sends the stored side characteristic through that
        // side's server, and pCharacteristic is ignored. Any other string uses pCharacteristic
        // with mGattServer and bleDevices. A null pSide throws NullPointerException. Nothing is
        // returned, so a skipped send is silent.
        boolean confirm = true;

        if (pSide.equalsIgnoreCase("left")) {

            // getInstance() returns this same singleton, so these reads see values stored through
            // the setters.
            if (getInstance().getNotificationLeft() != null) {

                // confirm is false exactly when the characteristic has the notify property bit. In
                // notifyCharacteristicChanged, true requests an indication and false a plain
                // notification.
                if ((getInstance().getNotificationLeft().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    confirm = false;
                else
                    confirm = true;
                // The value is stored on the characteristic before the server and device checks.
                // It changes even when no notification is sent.
                getInstance().getNotificationLeft().setValue(pValue);
                if (getInstance().getmGattLeftServer() != null) {
                    // The side paths take the device from the BleDeviceDetails wrapper, so both
                    // the wrapper and its device must be non-null.
                    if (getInstance().getBleLeftDevices() != null && getInstance().getBleLeftDevices().getBleDevices() != null) {
                        // A NullPointerException during the send is caught and dropped. The caller
                        // is not told the notification failed.
                        try {

                            getInstance().getmGattLeftServer().notifyCharacteristicChanged(getInstance().getBleLeftDevices().getBleDevices(), getInstance().getNotificationLeft(), confirm);
                        } catch (NullPointerException exc) {

                        }
                    }
                }
            }
        } else if (pSide.equalsIgnoreCase("right")) {

            if (getInstance().getNotificationRight() != null) {

                if ((getInstance().getNotificationRight().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    confirm = false;
                else
                    confirm = true;
                getInstance().getNotificationRight().setValue(pValue);
                if (getInstance().getmGattRightServer() != null) {
                    if (getInstance().getBleRightDevices() != null && getInstance().getBleRightDevices().getBleDevices() != null) {
                        try {

                            getInstance().getmGattRightServer().notifyCharacteristicChanged(getInstance().getBleRightDevices().getBleDevices(), getInstance().getNotificationRight(), confirm);
                        } catch (NullPointerException exc) {

                        }
                    }
                }
            }
        } else {
            // A null pCharacteristic skips the send entirely.
            if (pCharacteristic != null) {

                if ((pCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    confirm = false;
                else
                    confirm = true;
                pCharacteristic.setValue(pValue);
                if (getInstance().getmGattServer() != null) {
                    // This path uses the BluetoothDevice stored with setBleDevices, not a
                    // BleDeviceDetails wrapper.
                    if (getInstance().getBleDevices() != null) {
                        try {

                            getInstance().getmGattServer().notifyCharacteristicChanged(getInstance().getBleDevices(), pCharacteristic, confirm);
                        } catch (NullPointerException exc) {

                        }
                    }
                }
            }
        }
    }
}
