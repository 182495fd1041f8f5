/*
 * Links a BLE peripheral to a firmware upload. It finds one of two sets of characteristics, then
 * runs the upload that suits the set found. discoverServices starts GATT discovery on the BLE
 * thread along with a two-second timer. onDiscoverServices stores each known characteristic and
 * turns on notifications for the UART TX or STM status characteristic; discovery ends only when a
 * whole set is stored and its notifications are confirmed enabled, and waiting listeners then get
 * SUCCESS, or TIMEOUT if the timer fires first. beginDFU must come after discovery; it builds an
 * STM32UploadV2 or STM32UploadV1, and data from the TX or status characteristic is fed to that
 * upload.
 */
package com.telverio.epglib.DFU;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ParcelUuid;

import com.telverio.epglib.BLEPeripheral;
import com.telverio.epglib.BLEThread;
import com.telverio.epglib.EPGResult;
import com.telverio.epglib.ScannedPeripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DFUPeripheral extends BLEPeripheral {

    public final static ParcelUuid DFUServiceUUID = new ParcelUuid(UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123"));
    public final static ParcelUuid DFUControlPointUUID = new ParcelUuid(UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123"));

    public final static ParcelUuid UARTServiceUUID = new ParcelUuid(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"));
    public final static ParcelUuid UARTTxUUID = new ParcelUuid(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"));
    public final static ParcelUuid UARTRxUUID = new ParcelUuid(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"));

    public final static ParcelUuid STMServiceUUID = new ParcelUuid(UUID.fromString("3e390001-7599-11e8-adc0-fa7ae01bbebc"));
    public final static ParcelUuid STMControlPointUUID = new ParcelUuid(UUID.fromString("3e390002-7599-11e8-adc0-fa7ae01bbebc"));
    public final static ParcelUuid STMSendDataUUID = new ParcelUuid(UUID.fromString("3e390003-7599-11e8-adc0-fa7ae01bbebc"));
    public final static ParcelUuid STMStatusUUID = new ParcelUuid(UUID.fromString("3e390004-7599-11e8-adc0-fa7ae01bbebc"));

    /**
     * The control point belongs to both sets; each of the other five belongs to one set and stays
     * null until onDiscoverServices finds it.
     */
    private BluetoothGattCharacteristic nordControlPointCharacteristic = null;
    private BluetoothGattCharacteristic uartRXCharacteristic = null;
    private BluetoothGattCharacteristic uartTXCharacteristic = null;
    private BluetoothGattCharacteristic controlPointCharacteristic = null;
    private BluetoothGattCharacteristic sendDataCharacteristic = null;
    private BluetoothGattCharacteristic statusCharacteristic = null;
    /**
     * Set true once a complete set is ready; beginDFU prefers STM when both are true, and nothing
     * in this class clears them.
     */
    private Boolean uartDiscovered = false;
    private Boolean stmDiscovered = false;

    public interface IDelegate {
        void onDFUStatusUpdate(DFUPeripheral dfuPeripheral, String dfuStage, double progress);
        void onDFUCompleted(DFUPeripheral dfuPeripheral, Boolean success, String description);
    }

    public interface IServiceDiscoveryListener {
        void onServiceDiscoveryComplete(DFUPeripheral dfuPeripheral, EPGResult result);
    }

    /**
     * Callers waiting on the discovery in progress; the list is replaced with a new one, not
     * cleared, before they are called.
     */
    private List<IServiceDiscoveryListener> serviceDiscoveryListeners = new ArrayList<DFUPeripheral.IServiceDiscoveryListener>();
    /**
     * Non-null while a discovery is pending: discoverServices sets it, and completion or timeout
     * set it back to null.
     */
    private BLEThread.TimerHandle discoveryTimerHandle = null;
    /**
     * The upload that incoming status or TX data is fed to; beginDFU replaces it.
     */
    private STM32Upload upload = null;

    /**
     * Receives progress and results of an upload; when null, those reports are dropped.
     */
    public IDelegate delegate = null;

    public DFUPeripheral(Context context, BluetoothDevice device)
    {
        super(context, device);
        // Each constructor registers, so confirmations of enabled notifications reach this
        // instance's discovery checks.
        registerNotificationStatusUpdates();
    }

    public DFUPeripheral(Context context, ScannedPeripheral scanned_peripheral) {
        super(context, scanned_peripheral);
        registerNotificationStatusUpdates();
    }

    /**
     * Runs on the BLE thread. A call made while discovery is pending only adds its listener, so
     * all callers share one GATT discovery and one 2000 ms timer; when not connected, this
     * listener alone gets INVALID_STATE at once.
     */
    public void discoverServices(IServiceDiscoveryListener discoveryDelegate) {
        BLEThread.handler().post(() -> {
            if (this.connected()) {
                this.serviceDiscoveryListeners.add(discoveryDelegate);
                if (discoveryTimerHandle == null) {
                    this.mBluetoothGatt.discoverServices();
                    this.discoveryTimerHandle = BLEThread.startOneShotTimer(2000L, (h) -> {
                        onDiscoveryTimeout();
                    });
                }
            } else {
                discoveryDelegate.onServiceDiscoveryComplete(this, new EPGResult(EPGResult.ResultCode.INVALID_STATE));
            }
        });
    }

    /**
     * Aborts any earlier upload first, so only one upload receives data. The STM set wins over the
     * UART set; with neither, the delegate gets onDFUCompleted(false) and no upload starts.
     */
    public void beginDFU(byte[] firmware_data) {
        BLEThread.handler().post(() -> {
            if (upload != null) {
                // cancel old upload
                upload.abort();
                upload = null;
            }
            if (stmDiscovered) {
                upload = new STM32UploadV2(this);
            } else if (uartDiscovered) {
                upload = new STM32UploadV1(this);
            } else {
                if (delegate != null) {
                    delegate.onDFUCompleted(this, false, "Have not yet discovered services.");
                }
            }
            if (upload != null) {
                upload.upload(firmware_data);
            }
        });
    }

    /**
     * Aborts on the BLE thread; the field keeps the aborted upload until the next beginDFU
     * replaces it.
     */
    public void cancelDFU() {
        BLEThread.handler().post(() -> {
            if (upload != null) {
                upload.abort();
            }
        });
    }

    /**
     * Writes the single byte 6 to the control point, and does nothing if discovery has not stored
     * it.
     */
    public void resetChip() {
        BLEThread.handler().post(() -> {
            if (this.nordControlPointCharacteristic != null) {
                writeToCharacteristic(this.nordControlPointCharacteristic, new byte[] {(byte)6});
            }
        });
    }

    /**
     * These three write on the caller's thread, unlike the posted methods above, and rely on
     * discovery having stored the characteristic.
     */
    public void sendUARTRxData(byte[] data) {
        writeToCharacteristic(this.uartRXCharacteristic, data);
    }

    public void sendControlPointData(byte[] data) {
        writeToCharacteristic(this.controlPointCharacteristic, data);
    }

    public void sendSTMFWData(byte[] data) {
        writeToCharacteristic(this.sendDataCharacteristic, data);
    }

    /**
     * Hooks for the running upload to report through; with no delegate set, the report is dropped.
     */
    protected void informDFUStatusUpdate(String stage, double progress) {
        if (delegate != null) {
            delegate.onDFUStatusUpdate(this, stage, progress);
        }
    }

    protected void informDFUCompleted(Boolean success, String description) {
        if (delegate != null) {
            delegate.onDFUCompleted(this, success, description);
        }
    }

    /**
     * Cancels the timer so it cannot also report TIMEOUT, then swaps in a new list before calling
     * listeners, so each waiting listener is called once. If both sets complete, this runs twice
     * and the second pass finds an empty list.
     */
    private void onDiscoveryComplete() {
        if (discoveryTimerHandle != null) {
            discoveryTimerHandle.cancel();
        }
        List<IServiceDiscoveryListener> callbackList = this.serviceDiscoveryListeners;
        this.serviceDiscoveryListeners = new ArrayList<>();
        discoveryTimerHandle = null;
        for (IServiceDiscoveryListener listener : callbackList) {
            listener.onServiceDiscoveryComplete(this,
                                                new EPGResult(EPGResult.ResultCode.SUCCESS));
        }
    }

    /**
     * The UART set is ready only when the control point, RX and TX are stored and TX notifications
     * are enabled. It is rechecked after each store and after the TX confirmation, because these
     * can arrive in either order.
     */
    private void checkUARTServiceDiscoveryComplete() {
        if (this.nordControlPointCharacteristic != null &&
            this.uartRXCharacteristic != null &&
            this.uartTXCharacteristic != null &&
            this.getNotificationsEnabled(uartTXCharacteristic)) {
            uartDiscovered = true;
            onDiscoveryComplete();
        }
    }

    /**
     * Same rule for the STM set, with notifications on the status characteristic as the last
     * condition.
     */
    private void checkSTMServiceDiscoveryComplete() {
        if (this.nordControlPointCharacteristic != null &&
            this.controlPointCharacteristic != null &&
            this.sendDataCharacteristic != null &&
            this.statusCharacteristic != null &&
            this.getNotificationsEnabled(statusCharacteristic)) {
            stmDiscovered = true;
            onDiscoveryComplete();
        }
    }

    /**
     * The null check makes a timer that fires after completion do nothing, since completion clears
     * the handle.
     */
    private void onDiscoveryTimeout() {
        if (discoveryTimerHandle != null) {
            List<IServiceDiscoveryListener> callbackList = this.serviceDiscoveryListeners;
            this.serviceDiscoveryListeners = new ArrayList<>();
            discoveryTimerHandle = null;
            for (IServiceDiscoveryListener listener : callbackList) {
                listener.onServiceDiscoveryComplete(this,
                                                    new EPGResult(EPGResult.ResultCode.TIMEOUT));
            }
        }
    }

    /**
     * The listener receives a peripheral argument, so it reacts only to events for this instance.
     */
    private void registerNotificationStatusUpdates() {
        AddNotificationsEnabledListener((dfuPeripheral, characteristic, enabled) -> {
            if (dfuPeripheral == this) {
                onNotificationsEnabled(characteristic, enabled);
            }
        });
    }

    /**
     * Only a confirmed enable on TX or status can complete a set; a disable, or any other
     * characteristic, is ignored.
     */
    private void onNotificationsEnabled(BluetoothGattCharacteristic characteristic, Boolean enabled) {
        if (characteristic == this.uartTXCharacteristic && enabled) {
            checkUARTServiceDiscoveryComplete();
        }

        if (characteristic == this.statusCharacteristic && enabled) {
            checkSTMServiceDiscoveryComplete();
        }
    }

    /**
     * Disconnect leaves the stored characteristics, flags and upload as they are.
     */
    @Override
    public void onDisconnect(int status) {

    }

    /**
     * Ignores status and walks every characteristic of every service. For TX and status it only
     * requests notifications; their set is checked later, in onNotificationsEnabled, once the
     * enable is confirmed. Every other store rechecks its set at once.
     */
    @Override
    public void onDiscoverServices(int status) {
        List<BluetoothGattService> services = mBluetoothGatt.getServices();
        for(BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for(BluetoothGattCharacteristic characteristic : characteristics) {
                ParcelUuid characteristicUuid = new ParcelUuid(characteristic.getUuid());

                // The control point is shared, so storing it rechecks both sets.
                if (characteristicUuid.equals(DFUControlPointUUID)) {
                    this.nordControlPointCharacteristic = characteristic;
                    checkUARTServiceDiscoveryComplete();
                    checkSTMServiceDiscoveryComplete();
                    continue;
                }

                if (characteristicUuid.equals(UARTTxUUID)) {
                    this.uartTXCharacteristic = characteristic;
                    setNotificationsEnabled(characteristic, true);
                    continue;
                }

                if (characteristicUuid.equals(UARTRxUUID)) {
                    this.uartRXCharacteristic = characteristic;
                    checkUARTServiceDiscoveryComplete();
                    continue;
                }

                if (characteristicUuid.equals(STMControlPointUUID)) {
                    this.controlPointCharacteristic = characteristic;
                    checkSTMServiceDiscoveryComplete();
                    continue;
                }

                if (characteristicUuid.equals(STMSendDataUUID)) {
                    this.sendDataCharacteristic = characteristic;
                    checkSTMServiceDiscoveryComplete();
                    continue;
                }

                if (characteristicUuid.equals(STMStatusUUID)) {
                    this.statusCharacteristic = characteristic;
                    setNotificationsEnabled(characteristic, true);
                    continue;
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        String uuidStr = characteristic.getUuid().toString();
        if (uuidStr.equals(STMStatusUUID.getUuid().toString()) ||
            uuidStr.equals(UARTTxUUID.getUuid().toString())) {
            if (data != null && upload != null) {
                upload.dataReceived(data);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {

    }

    /**
     * Changes on status or TX go to the upload whichever set is in use; with no upload, or with
     * null data, nothing happens.
     */
    @Override
    public void onCharacteristicsChanged(BluetoothGattCharacteristic characteristic, byte[] data) {
        String uuidStr = characteristic.getUuid().toString();
        if (uuidStr.equals(STMStatusUUID.getUuid().toString()) ||
            uuidStr.equals(UARTTxUUID.getUuid().toString())) {
            if (data != null && upload != null) {
                upload.dataReceived(data);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {

    }
}
