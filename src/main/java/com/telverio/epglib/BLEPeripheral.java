/*
 * Wraps the GATT client of one Bluetooth LE device. Listener lists, the connection state and the
 * write queue are changed only inside runnables posted to the shared BLEThread handler, so
 * gattCallback reposts every event there before touching them. connect opens the link with a 2000
 * ms timeout. Connection events settle the pending connection listeners, fire the disconnection
 * listeners, and then reach the protected on* hooks that subclasses override. Characteristic
 * writes go out one at a time through writeQueue, each write callback releasing the next, and a
 * completed write to the notification descriptor is reported to the notification listeners.
 */
package com.telverio.epglib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BLEPeripheral {
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    private String TAG = "BLEPeripheral";
    /**
     * UUID of the standard Client Characteristic Configuration descriptor, the one written to
     * switch notifications on or off and read back by getNotificationsEnabled.
     */
    public  static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    protected BluetoothGattCallback mGattCallback = null;
    protected BluetoothDevice mBluetoothDevice = null;
    protected BluetoothGatt mBluetoothGatt = null;
    /**
     * Goes from DISCONNECTED to CONNECTING in connect, to CONNECTED on the connected callback, and
     * back to DISCONNECTED on timeout, on link loss or in disconnect().
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * The head is the write in flight. It is removed when its write callback arrives; the queue is
     * cleared when the link drops or is disconnected.
     */
    private Queue<GattWriteItem> writeQueue = new LinkedList<>();
    /**
     * Callers waiting on the connect attempt in progress. Each result path copies the list,
     * replaces it with an empty one and then notifies the copy, so each waiter is told once and
     * the next attempt starts with no waiters.
     */
    private List<IConnectionListener> connectionListeners = new ArrayList<>();
    private List<IDisconnectionListener> disconnectionListeners = new ArrayList<>();
    private List<INotificationsEnabledListener> notificationStatusChangedListeners = new ArrayList<>();
    /**
     * Timeout of the current connect attempt, cancelled when the link connects or drops first.
     */
    private BLEThread.TimerHandle connectionTimerHandle = null;
    protected Context      mContext=null;

    /**
     * One pending write: the target characteristic and the bytes to set on it just before the
     * write is sent.
     */
    public class GattWriteItem {
        public BluetoothGattCharacteristic characteristic;
        public byte[] data;
        GattWriteItem(BluetoothGattCharacteristic c, byte[] d) {
            characteristic = c;
            data = d;
        }
    };

    public BLEPeripheral(Context context, BluetoothDevice blueDevice) {
        mContext = context;
        mBluetoothDevice = blueDevice;
    }

    /**
     * Keeps only the scanned device, nothing else from the ScannedPeripheral.
     */
    public BLEPeripheral(Context context, ScannedPeripheral peripheral) {
        mContext = context;
        mBluetoothDevice = peripheral.mBluetoothDevice;
    }

    public Boolean connected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    public interface IConnectionListener {
        void OnConnectionCompleted(BLEPeripheral caller, EPGResult result);
    }

    public interface IDisconnectionListener {
        void OnDisconnection(BLEPeripheral caller);
    }
    public interface INotificationsEnabledListener {
        void OnNotificationsEnabledStatusChanged(BLEPeripheral caller, BluetoothGattCharacteristic characteristic, Boolean enabled);
    }

    /**
     * Listener changes are posted, so they take effect after work already queued on the handler,
     * and the lists are only read and changed on that thread.
     */
    public void AddDisconnectionListener(IDisconnectionListener listener) {
        BLEThread.handler().post(()->{
            disconnectionListeners.add(listener);
        });
    }

    public void RemoveDisconnectionListener(IDisconnectionListener listener) {
        BLEThread.handler().post(()->{
            disconnectionListeners.remove(listener);
        });
    }

    public void AddNotificationsEnabledListener(INotificationsEnabledListener listener) {
        BLEThread.handler().post(()->{
            notificationStatusChangedListeners.add(listener);
        });
    }

    public void RemoveNotificationsEnabledListener(INotificationsEnabledListener listener) {
        BLEThread.handler().post(()->{
            notificationStatusChangedListeners.remove(listener);
        });
    }

    /**
     * The listener is told in one of three ways: SUCCESS at once if already connected, the result
     * of the attempt already in flight, or the result of a new attempt started here, which is
     * FAILURE at once if the GATT client cannot be created.
     */
    public void connect(IConnectionListener connectionListener) {
        BLEThread.handler().post(()->{
            if (connectionState == ConnectionState.CONNECTED) {
                connectionListener.OnConnectionCompleted(this, new EPGResult(EPGResult.ResultCode.SUCCESS));
            } else if (connectionState == ConnectionState.CONNECTING) {
                connectionListeners.add(connectionListener);
            } else if (connectionState == ConnectionState.DISCONNECTED) {
                // Cleared first so that if connectGatt throws, the null check below skips the
                // CONNECTING setup and the listener hears only the FAILURE from the catch.
                mBluetoothGatt = null;
                try {
                    // autoConnect is false, so this is a direct connection attempt; its outcome
                    // arrives later on gattCallback.
                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, gattCallback);
                    if (mBluetoothGatt == null) {
                        connectionListener.OnConnectionCompleted(this, new EPGResult(EPGResult.ResultCode.FAILURE));
                        EPGLibLogger.log(TAG, "Connect failed, mBluetoothGatt is null.");
                    }
                } catch(Exception e) {
                    connectionListener.OnConnectionCompleted(this, new EPGResult(EPGResult.ResultCode.FAILURE));
                    EPGLibLogger.log(TAG, "Connect failed : " + e.toString());
                }
                if (mBluetoothGatt != null) {
                    connectionState = ConnectionState.CONNECTING;
                    connectionListeners.add(connectionListener);
                    // The callback runs on the handler thread, so it sees the same state as the
                    // GATT events and can check whether they already settled the attempt.
                    connectionTimerHandle = BLEThread.startOneShotTimer(2000L, handle->{
                        if (connectionState == ConnectionState.CONNECTING) {
                            List<IConnectionListener> listeners = new ArrayList<>(connectionListeners);
                            connectionListeners = new ArrayList<>();
                            // State is set before disconnect(), so a STATE_DISCONNECTED callback
                            // takes the not-connected branch and no disconnection listener fires
                            // for a timed-out attempt. The client is closed, so its slot is freed.
                            connectionState = ConnectionState.DISCONNECTED;
                            mBluetoothGatt.disconnect();
                            mBluetoothGatt.close();
                            for (IConnectionListener l : listeners) {
                                l.OnConnectionCompleted(this, new  EPGResult(EPGResult.ResultCode.TIMEOUT));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Hook for subclasses. Like the other hooks below it, it runs on the BLEThread handler with
     * the raw GATT status, and the read hooks get a copy of the value taken when the callback
     * arrived.
     */
    protected void onDiscoverServices(int gatt_status) {
    }

    protected void onConnect(int gatt_status) {
    }

    protected void onDisconnect(int gatt_status) {
    }

    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
    }

    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    protected void onDescriptorRead(BluetoothGattDescriptor descriptor, int status, byte[] data) {
    }

    /**
     * Callbacks arrive on a thread chosen by the Bluetooth stack. Each hands its work to the
     * BLEThread handler, copying byte values first because the characteristic or descriptor object
     * may be given a new value, for example by writeNextItem, before the posted work runs.
     */
    protected final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    BLEThread.handler().post(()->{
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Only an attempt started by connect has waiters and a timer. A
                            // STATE_CONNECTED in any other state just sets CONNECTED, and
                            // onConnect runs in both cases.
                            if (connectionState == ConnectionState.CONNECTING) {
                                // Cancelling keeps the 2000 ms timeout from closing a link that
                                // has just come up; a tick that still runs finds CONNECTED and
                                // does nothing.
                                if (connectionTimerHandle != null) connectionTimerHandle.cancel();
                                connectionState = ConnectionState.CONNECTED;
                                List<IConnectionListener> listeners = new ArrayList<>(connectionListeners);
                                connectionListeners = new ArrayList<>();
                                for (IConnectionListener l : listeners) {
                                    l.OnConnectionCompleted(BLEPeripheral.this, new  EPGResult(EPGResult.ResultCode.SUCCESS));
                                }
                            }
                            connectionState = ConnectionState.CONNECTED;
                            onConnect(status);
                        }
                        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // Disconnection listeners fire only if the link had been CONNECTED. A
                            // failed attempt tells its pending listeners FAILURE and closes the
                            // client. Writes still queued are dropped.
                            writeQueue.clear();
                            if (connectionState == ConnectionState.CONNECTED) {
                                connectionState = ConnectionState.DISCONNECTED;
                                for (IDisconnectionListener l : disconnectionListeners) {
                                    l.OnDisconnection(BLEPeripheral.this);
                                }
                            } else if (connectionState == ConnectionState.CONNECTING) {
                                if (connectionTimerHandle != null) connectionTimerHandle.cancel();
                                connectionState = ConnectionState.DISCONNECTED;
                                // Frees the failed client; the next connect builds a new one
                                // because the state is now DISCONNECTED.
                                mBluetoothGatt.close();
                                List<IConnectionListener> listeners = new ArrayList<>(connectionListeners);
                                connectionListeners = new ArrayList<>();
                                for (IConnectionListener l : listeners) {
                                    l.OnConnectionCompleted(BLEPeripheral.this, new  EPGResult(EPGResult.ResultCode.FAILURE));
                                }
                            } else {
                                // Reached when disconnect() or the timeout already set
                                // DISCONNECTED; onDisconnect still runs below, but no listener
                                // does.
                                connectionState = ConnectionState.DISCONNECTED;
                            }
                            onDisconnect(status);
                        }
                    });
                }
                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    BLEThread.handler().post(()->{
                        onDiscoverServices(status);
                    });
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    byte[] data = characteristic.getValue();
                    byte[] datacp = data == null ? null : Arrays.copyOf(data, data.length);
                    BLEThread.handler().post(()->{
                        BLEPeripheral.this.onCharacteristicRead(characteristic, status, datacp);
                    });
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // Each write callback, failed or not, pops the head and sends the next item.
                    EPGLibLogger.log(TAG, "Write Characteristic : " + characteristic.getUuid().toString() + ", status : "+status);
                    // The two posts run in order, so the queue has moved on and the next write has
                    // been sent before the onCharacteristicWrite hook sees this result. Example:
                    // with writes A and B queued, A's callback pops A, sends B, then tells the
                    // hook about A.
                    BLEThread.handler().post(()->{
                        writeQueue.poll();
                        writeNextItem();
                    });
                    BLEThread.handler().post(()->{
                        BLEPeripheral.this.onCharacteristicWrite(characteristic, status);
                    });
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt,
                                             BluetoothGattDescriptor descriptor, int status) {
                    byte[] data = descriptor.getValue();
                    byte[] datacp = data == null ? null : Arrays.copyOf(data, data.length);
                    BLEThread.handler().post(()->{
                        BLEPeripheral.this.onDescriptorRead(descriptor, status, datacp);
                    });
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor,
                                              int status) {
                    BLEThread.handler().post(()->{
                        // Only writes to the notification descriptor reach the listeners, judged
                        // by the first byte of the value set on it: the enable value reports true,
                        // the disable value reports false, and any other value, such as the
                        // indication value, reports nothing. The subclass hook runs for every
                        // descriptor write.
                        if (descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
                            byte[] data = descriptor.getValue();
                            if (data[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]) {
                                for (INotificationsEnabledListener l : notificationStatusChangedListeners) {
                                    l.OnNotificationsEnabledStatusChanged(BLEPeripheral.this, descriptor.getCharacteristic(), true);
                                }
                            }
                            else if (data[0] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0]) {
                                for (INotificationsEnabledListener l : notificationStatusChangedListeners) {
                                    l.OnNotificationsEnabledStatusChanged(BLEPeripheral.this, descriptor.getCharacteristic(), false);
                                }
                            }
                        }
                        BLEPeripheral.this.onDescriptorWrite(descriptor, status);
                    });

                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    EPGLibLogger.log(TAG, "Characteristic changed!");
                    byte[] data = characteristic.getValue();
                    byte[] datacp = Arrays.copyOf(data, data.length);
                    BLEThread.handler().post(()->{
                        onCharacteristicsChanged(characteristic, datacp);
                    });
                }
            };

    /**
     * Acts only when CONNECTED; a call while CONNECTING does nothing. It closes the client and
     * sets DISCONNECTED itself, so a STATE_DISCONNECTED callback that still arrives finds
     * DISCONNECTED and fires no disconnection listener.
     */
    public void disconnect() {
        BLEThread.handler().post(()->{
            try {
                if (connectionState == BLEPeripheral.ConnectionState.CONNECTED) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                    }
                    connectionState = ConnectionState.DISCONNECTED;
                    // Writes dropped here never get a callback.
                    writeQueue.clear();
                }
            } catch(Exception e) {
                EPGLibLogger.log(TAG, "Error during Disconnect : " + e.toString());
                // Even after a failure the state ends DISCONNECTED, so a later connect starts a
                // new attempt.
                connectionState = ConnectionState.DISCONNECTED;
            }
        });
    }

    /**
     * Closes the client but leaves connectionState as it is.
     */
    public void Cleanup() {
        BLEThread.handler().post(()->{
            try {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
            } catch(Exception e) {
                Log.d(TAG, "Error during Cleanup : " + e.toString());
            }
        });
    }

    /**
     * Writes are accepted only while connected; otherwise the data is dropped with no callback.
     * The array is not copied, so changing it before it is sent changes what is sent.
     */
    public void writeToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        BLEThread.handler().post(()->{
            if (connectionState == BLEPeripheral.ConnectionState.CONNECTED &&
                    mBluetoothGatt != null) {
                GattWriteItem item = new GattWriteItem(characteristic, data);
                writeQueue.add(item);
                // A size of 1 means the queue was empty and nothing is in flight, so this item
                // goes now; otherwise it waits for the write callbacks ahead of it. Example: three
                // quick calls send the first at once, and the second and third go out as the first
                // and second complete.
                if (writeQueue.size() == 1) {
                    writeNextItem();
                }
            }});
    }
    /**
     * Must run on the handler thread. It peeks rather than removes, because the item is popped on
     * its write callback.
     */
    private void writeNextItem() {
        // Internal queue referenced from handler
        if (connectionState == BLEPeripheral.ConnectionState.CONNECTED &&
                mBluetoothGatt != null) {
            GattWriteItem item = writeQueue.peek();
            if (item != null) {
                // The value is set just before the write so each queued item sends its own bytes,
                // even when several items target the same characteristic object.
                item.characteristic.setValue(item.data);
                Boolean status = mBluetoothGatt.writeCharacteristic(item.characteristic);
                if (status) {
                    EPGLibLogger.log(TAG, "writeNextCharacteristicFromQueue: write success");
                } else {
                    EPGLibLogger.log(TAG, "writeNextCharacteristicFromQueue: write failed");
                }
            }
        }
    }

    /**
     * setCharacteristicNotification makes the local stack deliver onCharacteristicChanged, and the
     * descriptor write tells the device. Listeners hear of the change only when onDescriptorWrite
     * arrives. The call is ignored unless connected.
     */
    public void setNotificationsEnabled(BluetoothGattCharacteristic characteristic, Boolean enabled) {
        BLEThread.handler().post(()->{
            if (connectionState == BLEPeripheral.ConnectionState.CONNECTED &&
                    mBluetoothGatt != null) {

                byte[] payload = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(payload);
                Boolean status = mBluetoothGatt.writeDescriptor(descriptor);
                if (!status)
                    EPGLibLogger.log(TAG, "write descriptor failed.");
            }});
    }

    /**
     * Reads the value cached on the descriptor object, with no GATT read, so it reflects the last
     * value set there. After setNotificationsEnabled(c, true) has run it returns true even before
     * the write completes. Both bytes must match the enable value, and it runs on the caller's
     * thread.
     */
    public boolean getNotificationsEnabled(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null)
            return false;

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        byte[] payload = descriptor.getValue();
        if (payload == null)
            return false;

        return payload[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] && payload[1] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1];
    }
    /**
     * Hook for incoming value changes, called on the handler thread with a copy of the bytes.
     */
    protected void onCharacteristicsChanged(BluetoothGattCharacteristic characteristic, byte[] data) {

    }

    /**
     * Runs on the caller's thread and uses the current GATT client directly rather than posting to
     * the handler.
     */
    public void setConnectionPriority(boolean highPriority) {
        if (highPriority)
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        else
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }
}
