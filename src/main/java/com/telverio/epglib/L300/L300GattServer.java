/*
 * Runs a BLE GATT peripheral that publishes a left-leg and a right-leg pair of L300 services,
 * advertises in pairing or whitelist mode on request, and routes central reads, writes and
 * subscriptions to L300Central objects and registered delegates. All shared static state is meant
 * to be touched on the BLEThread handler, so the public entry points and the framework callbacks
 * post their work there. run must come first, and it adds services one per onServiceAdded
 * callback. Only after all four succeed does running become true, which enables advertising and
 * notifications. Notifications go through a FIFO so that only one is outstanding until
 * onNotificationSent arrives.
 */
package com.telverio.epglib.L300;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.telverio.epglib.BLEThread;
import com.telverio.epglib.EPGData;
import com.telverio.epglib.EPGLibLogger;
import com.telverio.epglib.L300.Characteristics.CentralDeviceInfo;
import com.telverio.epglib.L300.Characteristics.L300AuthRead;
import com.telverio.epglib.L300.Characteristics.L300AuthWrite;
import com.telverio.epglib.L300.Characteristics.PeripheralDeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class L300GattServer {
    /**
     * pairing and whitelist select which service UUID is advertised; off means no advertisement is
     * active or one is still being started.
     */
    public enum AdvState { off, pairing, whitelist }
    public static final int                                         ADV_ID_SIZE = 4;

    private static final String                                     TAG = "L300GattServer";
    /**
     * Must equal the number of entries filled into servicesToAdd in run, since onServiceAdded
     * stops chaining when numServicesAdded reaches it.
     */
    private static final int                                        NUM_SERVICES = 4;
    private static final int                                        COMMAND_TIMEOUT = 3000;

    /**
     * Private and only ever added to here, so a device that reconnects is matched by address to
     * its existing L300Central.
     */
    private static Queue<L300Central>                     centrals = new LinkedList<>();

    private static BluetoothAdapter                                 bluetoothAdapter = null;
    private static BluetoothManager                                 bluetoothManager = null;
    private static BluetoothLeAdvertiser                            advertiser;
    private static Context                                          mContext;
    private static BluetoothGattServer                              mGattServer = null;

    /**
     * Built once when the class loads; the same service objects are registered on every run and
     * are what central.legServices is set to on subscription.
     */
    protected static L300Service                                         leftLegServices = new L300Service(EPGData.LEG.LEFT);
    protected static L300Service                                         rightLegServices = new L300Service(EPGData.LEG.RIGHT);
    /**
     * The order here is the order the services are registered: left device ID, right device ID,
     * left data, right data. numServicesAdded indexes the next one to add.
     */
    private static BluetoothGattService[]                           servicesToAdd = new BluetoothGattService[NUM_SERVICES];
    private static int                                              numServicesAdded = 0;

    /**
     * Set only after the last service is added and cleared by stop; request methods and
     * sendNextNotification do nothing while it is false.
     */
    private static boolean                                          running = false;
    /**
     * advState is what is on air and pendingAdvState is the mode being started.
     * processingAdvChange is true from a start attempt until the advertise callback, the retry
     * timer or an error clears it, and it blocks further changes meanwhile.
     */
    private static AdvState                                         advState = AdvState.off;
    private static AdvState                                         pendingAdvState = AdvState.off;
    private static boolean                                          processingAdvChange = false;
    /**
     * Used as sets: contains checks keep each requestor once, and a mode stays wanted while at
     * least one requestor remains in its queue.
     */
    private static Queue<Object> pairingAdvRequestors = new LinkedList<>();
    private static Queue<Object> whitelistAdvRequestors = new LinkedList<>();
    /**
     * Appended to "A" to form the adapter name that is advertised.
     */
    public static byte[]                                   advID = L300.random4Bytes();

    /**
     * The head item is the notification in flight; it is removed only when its send fails or
     * onNotificationSent arrives.
     */
    private static Queue<GattNotifyItem>                notifyQueue = new LinkedList<>();
    /**
     * Optional; when null, peripheral info reads get GATT_REQUEST_NOT_SUPPORTED and central info
     * writes reach only the central.
     */
    public static IL300PairingDelegate pairingDelegate = null;
    private static Queue<IL300WhitelistDelegate> whitelistListeners = new LinkedList<>();

    
    /**
     * Opens the GATT server and begins the service-add chain on the BLE thread; advertising and
     * notifications stay off until onServiceAdded has seen all four services.
     */
    public static void run(BluetoothManager manager, Context context) {
        BLEThread.handler().post(() -> {
            // A second run is ignored until stop nulls bluetoothManager.
            if (bluetoothManager != null) {
                return;
            }
            bluetoothManager = manager;
            bluetoothAdapter = bluetoothManager.getAdapter();
            mContext = context;
            mGattServer = bluetoothManager.openGattServer(context, gattServerCallback);
            // Reset so that a run after stop starts the chain from index 0 again.
            numServicesAdded = 0;
            servicesToAdd[0] = leftLegServices.deviceIDService;
            servicesToAdd[1] = rightLegServices.deviceIDService;
            servicesToAdd[2] = leftLegServices.dataService;
            servicesToAdd[3] = rightLegServices.dataService;
            // Services are added one at a time; the rest follow from onServiceAdded
            mGattServer.addService(servicesToAdd[numServicesAdded]);
        });
    }


    /**
     * Returns a snapshot copy so callers can iterate while the BLE thread changes centrals;
     * disconnected centrals are still in it.
     */
    public static List<L300Central> getConnectedCentrals() {
        return new ArrayList<>(centrals);
    }
    public static boolean isRunning() {
        return running;
    }
    public static AdvState getAdvState() {
        return advState;
    }

    /**
     * Listener changes are posted so the queue is only modified on the BLE thread, where the
     * callbacks iterate it.
     */
    public static void addWhitelistListener(IL300WhitelistDelegate listener) {
        BLEThread.handler().post(() -> whitelistListeners.add(listener));
    }

    public static void removeWhitelistListener(IL300WhitelistDelegate listener) {
        BLEThread.handler().post(() -> whitelistListeners.remove(listener));
    }

    /**
     * Null requestors are ignored at once, before anything is posted.
     */
    public static void requestStartPairingAdvertising(Object requestor) {
        if (requestor == null) return;

        BLEThread.handler().post(() -> {
            if (!pairingAdvRequestors.contains(requestor)) {
                pairingAdvRequestors.add(requestor);
            }

            // Before all services are added this only records the request; onServiceAdded calls
            // processAdvertisingRequests when it sets running.
            if (running) processAdvertisingRequests();
        });
    }

    public static void requestStopPairingAdvertising(Object requestor) {
        if (requestor == null) return;

        BLEThread.handler().post(() -> {
            pairingAdvRequestors.remove(requestor);

            if (running) processAdvertisingRequests();
        });
    }

    public static void requestStartWhitelistAdvertising(Object requestor) {
        if (requestor == null) return;

        BLEThread.handler().post(() -> {
            if (!whitelistAdvRequestors.contains(requestor)) {
                whitelistAdvRequestors.add(requestor);
            }

            if (running) processAdvertisingRequests();
        });
    }

    public static void requestStopWhitelistAdvertising(Object requestor) {
        if (requestor == null) return;

        BLEThread.handler().post(() -> {
            whitelistAdvRequestors.remove(requestor);

            if (running) processAdvertisingRequests();
        });
    }

    /**
     * Brings the advertisement in line with the requestor sets: pairing wins over whitelist, and
     * with no requestors advertising stops. For example, with requestor A for pairing and B for
     * whitelist the mode is pairing. Once A stops, pending becomes whitelist, which differs from
     * advState, so advertising is stopped and restarted with the whitelist UUID.
     */
    private static void processAdvertisingRequests() {
        // A start is still in flight; onStartSuccess or the failure retry timer calls this again,
        // so requests made meanwhile are applied then.
        if (processingAdvChange) {
            return;
        }

        if (pairingAdvRequestors.size() + whitelistAdvRequestors.size() > 0) {
            if (pairingAdvRequestors.size() > 0) {
                pendingAdvState = L300GattServer.AdvState.pairing;
            } else {
                pendingAdvState = L300GattServer.AdvState.whitelist;
            }

            // If the same mode is already on air, nothing is done, so repeated requests cause no
            // restart.
            if (advState != pendingAdvState) {
                processingAdvChange = true;
                // Stopping first sets advState to off, so getAdvState reports off until the new
                // start succeeds.
                stopAdvertising();

                try {
                    // With the adapter off the flag is cleared and nothing is retried; a later
                    // request or service add has to call this again.
                    if (!bluetoothAdapter.isEnabled()) {
                        processingAdvChange = false;
                        return;
                    }

                    advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
                    // Timeout 0 keeps advertising until stopAdvertising is called; connectable so
                    // centrals can open the GATT services.
                    AdvertiseSettings settings = new AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                            .setConnectable(true)
                            .setTimeout(0)
                            .build();

                    // The advID bytes are read as UTF-8 text after the "A" prefix.
                    String advName = "A" + new String(advID, StandardCharsets.UTF_8);

                    int uuidID;
                    // Pairing mode advertises the data service ID and whitelist mode a separate
                    // ID, so a scanning central can tell the modes apart by service UUID.
                    if (pendingAdvState == AdvState.pairing) {
                        uuidID = L300.MAPP_DATA_SERVICE_ID;
                    } else {
                        uuidID = L300.MAPP_WHITELIST_ADV_ID;
                    }

                    // The advertisement carries the device name, so the name is set first and the
                    // advertisement is built and started 50 ms later on a one-shot timer.
                    BluetoothAdapter.getDefaultAdapter().setName(advName);

                    BLEThread.startOneShotTimer(50, timerID -> {
                        AdvertiseData data = new AdvertiseData.Builder()
                                .addServiceUuid(new ParcelUuid(L300.UUIDFromID(uuidID)))
                                .setIncludeDeviceName(true)
                                .build();

                        // Without an advertiser the flag is cleared and no retry is scheduled,
                        // leaving advState off.
                        if (data != null && advertiser != null) {
                            advertiser.startAdvertising(settings, data, advertiseCallback);
                            EPGLibLogger.log(TAG, "Attempting to advertise as " + advName + ".");
                        } else {
                            processingAdvChange = false;
                        }
                    });
                } catch (Exception e) {
                    // Any exception ends this change attempt; clearing the flag lets the next
                    // request try again.
                    processingAdvChange = false;
                    EPGLibLogger.log("TAG", "Error trying to start advertising : " + e.toString());
                }
            }
        } else {
            // With no requestors left, a stop is issued on every call, even when advertising is
            // already off.
            stopAdvertising();
        }
    }

    /**
     * Stops the advertisement tied to advertiseCallback and marks advState off. If an exception is
     * thrown first, it is swallowed and advState keeps its old value.
     */
    private static void stopAdvertising() {
        try {
            EPGLibLogger.log(TAG, "Stop Advertising");
            advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            advertiser.stopAdvertising(advertiseCallback);
            advState = AdvState.off;
        } catch (Exception e) {
        }
    }


    /**
     * Clears both requestor sets and running, then calls processAdvertisingRequests, which with
     * both sets empty stops advertising unless a change is in flight, in which case it returns
     * early. The server is then cleared and closed, and nulling bluetoothManager lets run open it
     * again.
     */
    public static void stop() {
        BLEThread.handler().post(() -> {
            pairingAdvRequestors = new LinkedList<>();
            whitelistAdvRequestors = new LinkedList<>();
            running = false;
            processAdvertisingRequests();
            try {
                mGattServer.clearServices();
                mGattServer.close();
            } catch (Exception e) {}
            bluetoothManager = null;
        });
    }

    /**
     * Queues a notification on the BLE thread; sending starts at once only when the queue was
     * empty, otherwise the item waits for those ahead of it.
     */
    public static void sendNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] data) {
        BLEThread.handler().post(() -> {
            GattNotifyItem notification = new GattNotifyItem(characteristic, data, device);
            notifyQueue.add(notification);
            // A size of 1 means nothing was in flight; otherwise onNotificationSent drives the
            // next send.
            if (notifyQueue.size() == 1) {
                sendNextNotification();
            }
        });
    }

    /**
     * Sends the head of notifyQueue without removing it; when not running the queue is left
     * untouched.
     */
    private static void sendNextNotification() {
        if (!running) return;

        GattNotifyItem notification = notifyQueue.peek();
        if (notification != null) {
            // A characteristic with PROPERTY_INDICATE is sent as an indication the central must
            // confirm; the notify characteristic built in L300Service has it, so its sends use
            // confirm = true.
            boolean confirm = (notification.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;
            // notifyCharacteristicChanged sends the characteristic's current value, so the value
            // is set from this item first.
            notification.characteristic.setValue(notification.data);
            if (mGattServer.notifyCharacteristicChanged(notification.device, notification.characteristic, confirm)) {
                EPGLibLogger.log(TAG, "Notification sent.");
            } else {
                EPGLibLogger.log(TAG, "Failed to send notification.");
                // no onNotificationSent will follow: drop it so the queue goes on
                notifyQueue.remove();
                // Each failure removes one item, so the recursion ends when the queue empties or a
                // send is accepted.
                sendNextNotification();
            }
        }
    }


    /**
     * One pending notification: the target device, the characteristic and the bytes to place in
     * it.
     */
    private static class GattNotifyItem {
        public BluetoothGattCharacteristic characteristic;
        public byte[] data;
        public BluetoothDevice device;

        GattNotifyItem(BluetoothGattCharacteristic characteristic, byte[] data, BluetoothDevice device) {
            this.characteristic = characteristic;
            this.data = data;
            this.device = device;
        }
    }


    /**
     * Called by the framework off the BLE thread, so state changes are posted there.
     */
    public static AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public synchronized void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);

            EPGLibLogger.log(L300GattServer.TAG, "Successfully began advertising.");
            BLEThread.handler().post(() -> {
                L300GattServer.processingAdvChange = false;
                // Success commits the pending mode, then reprocesses in case requestors changed
                // while the start was in flight.
                L300GattServer.advState = L300GattServer.pendingAdvState;
                L300GattServer.processAdvertisingRequests();
            });
        }

        @Override
        public synchronized void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

            Log.e("BLE", "Advertising failed: " + errorCode);
            String errorCodeString;
            switch (errorCode) {
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    errorCodeString = "App was already advertising";
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    errorCodeString = "Advertising not supported.";
                    break;
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    errorCodeString = "Advertisement is larger than 31 bytes";
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    errorCodeString = "Internal error occurred.";
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    errorCodeString = "Too many advertisers.";
                    break;
                default:
                    errorCodeString = "Unknown reason.";
                    break;
            }

            EPGLibLogger.log(L300GattServer.TAG, "Failed to start advertising. " + errorCodeString);

            // Retry after a delay
            BLEThread.startOneShotTimer(5000, timerID -> {
                // After 5 s the flag is cleared and requests are processed again; advState is
                // still off, so the mode is retried if it is still requested.
                L300GattServer.processingAdvChange = false;
                L300GattServer.processAdvertisingRequests();
            });
        }
    };

    public static BluetoothGattServerCallback gattServerCallback =
            new BluetoothGattServerCallback() {
                @Override
                public synchronized void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                    super.onConnectionStateChange(device, status, newState);

                    BLEThread.handler().post(() -> {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                mGattServer.connect(device, false);
                                // A device seen before reuses its L300Central, matched by address.
                                L300Central central = centralForDevice(device);
                                if (central == null) {
                                    central = new L300Central(device);
                                    centrals.add(central);
                                }
                                central.onConnect();
                                EPGLibLogger.log(TAG, "L300 central connected: " + device.getAddress());
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                L300Central central = L300GattServer.centralForDevice(device);
                                if (central != null) {
                                    // The central stays in centrals after disconnecting; only its
                                    // onDisconnect is called and the connection is cancelled.
                                    central.onDisconnect();
                                    mGattServer.cancelConnection(device);
                                }
                                EPGLibLogger.log(TAG, "L300 central disconnected: " + device.getAddress());
                            }
                        } else {
                            EPGLibLogger.log(TAG, "onConnectionStateChange status (Unexpected) : " + status);
                        }
                    });
                }

                @Override
                public synchronized void onServiceAdded(int status, BluetoothGattService service) {
                    super.onServiceAdded(status, service);

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        EPGLibLogger.log(TAG, "Failed to add service: " + L300.IDFromUUID(service.getUuid()) + ", Error : " + status);
                        return;
                    }

                    EPGLibLogger.log(TAG, "Service added successfully : " + L300.IDFromUUID(service.getUuid()));
                    BLEThread.handler().post(() -> {
                        numServicesAdded++;
                        if (numServicesAdded < NUM_SERVICES) {
                            mGattServer.addService(servicesToAdd[numServicesAdded]);
                        } else {
                            running = true;
                            L300GattServer.processAdvertisingRequests();
                        }
                    });
                }



                @Override
                public synchronized void onDescriptorReadRequest(BluetoothDevice device, int requestId, 
						    int offset, BluetoothGattDescriptor descriptor) {
                    super.onDescriptorReadRequest(device, requestId, offset, descriptor);

                    EPGLibLogger.log(TAG, "Descriptor Read Request");
                    // Answers with the descriptor's stored value at the requested offset; no
                    // central lookup is done.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
                }

                @Override
                public synchronized void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                                     BluetoothGattDescriptor descriptor,
                                                     boolean preparedWrite, boolean responseNeeded,
                                                     int offset, byte[] value) {
                    super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,
                            responseNeeded, offset, value);

                    // Only writes to the Client Characteristic Configuration descriptor are
                    // inspected; other descriptor writes are just acknowledged when a response is
                    // needed.
                    if (descriptor.getUuid().equals(L300Service.ClientCharacteristicConfigurationUUID)) {
                        int charID = L300.IDFromUUID(descriptor.getCharacteristic().getUuid());
                        int serviceID = L300.IDFromUUID(descriptor.getCharacteristic().getService().getUuid());

                        L300Central central = centralForDevice(device);
                        // A write on the notify characteristic binds the central to the leg whose
                        // data service holds it, then whitelist listeners are told on the BLE
                        // thread. The written value is not examined, so any write here counts as a
                        // subscription.
                        if ((charID == L300.NOTIFY_UUID_CH_ID) && (central != null)) {
                            if (serviceID == L300.DATA_SERVICE_LEFT_ID) {
                                central.legServices = leftLegServices;
                            } else if (serviceID == L300.DATA_SERVICE_RIGHT_ID) {
                                central.legServices = rightLegServices;
                            }

                            BLEThread.handler().post(() -> {
                                for (IL300WhitelistDelegate listener : whitelistListeners) {
                                    listener.onSubsribeForNotifications(central);
                                }
                            });

                        }

                        EPGLibLogger.log(TAG, "Client Characteristic value written for char ID: " +
                                L300.IDFromUUID(descriptor.getCharacteristic().getUuid()) +
                                (responseNeeded ? ". Respond" : ". Don't Respond"));
                    }

                    if (responseNeeded) {
                        // Echoes the written bytes back with the request's offset.
                        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                    }
                }

                @Override
                public synchronized void onCharacteristicReadRequest(BluetoothDevice device, int requestId, 
								  int offset, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

                    // Every path ends in one sendResponse, with GATT_REQUEST_NOT_SUPPORTED
                    // whenever no data was produced.
                    BLEThread.handler().post(() -> {
                        UUID uuid = characteristic.getService().getUuid();
                        int charID = L300.IDFromUUID(characteristic.getUuid());

                        byte[] data = null;
                        L300Central central = centralForDevice(device);
                        if (central != null) {
                            if (uuid.equals(L300.LeftLegDataServiceUUID) || uuid.equals(L300.RightLegDataServiceUUID)) {
                                // Listeners are asked in registration order; if none returns data
                                // the read fails as not supported.
                                if (charID == L300.AUTHENTICATION_READ_CH_ID) {
                                    // The first listener that supplies auth data answers the read
                                    for (IL300WhitelistDelegate listener : whitelistListeners) {
                                        L300AuthRead authData = listener.onAuthDataRequested(central);
                                        if (authData != null) {
                                            data = authData.getData();
                                            break;
                                        }
                                    }
                                } else {
                                    // Other data-service characteristics are answered by the
                                    // central itself.
                                    data = central.onDataServiceCharReadRequest(charID);
                                }
                            } else if (uuid.equals(L300.LeftLegDeviceIDServiceUUID) || uuid.equals(L300.RightLegDeviceIDServiceUUID)) {
                                if (charID == L300.PERIPH_DEVICE_INFO_CH_ID) {
                                    // Reading peripheral info marks a central with an unassigned
                                    // protocol as V1; a central already set to V2 by an
                                    // authentication write keeps V2.
                                    if (central.protocolVersion == L300Central.ProtocolVersion.Unassigned) {
                                        central.protocolVersion = L300Central.ProtocolVersion.V1;
                                    }

                                    if (L300GattServer.pairingDelegate != null) {
                                        PeripheralDeviceInfo deviceInfo = L300GattServer.pairingDelegate.onPeripheralInfoRequested(central);
                                        if (deviceInfo != null) {
                                            data = deviceInfo.getData();
                                        }
                                    }
                                }
                            }
                        } else {
                            EPGLibLogger.log(TAG, "Read request from unknown central.");
                        }

                        // Null data from an unknown central, an unhandled characteristic or a
                        // missing delegate answer becomes GATT_REQUEST_NOT_SUPPORTED.
                        int status = BluetoothGatt.GATT_SUCCESS;
                        if (data == null) status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;

                        try {
                            mGattServer.sendResponse(device, requestId, status, offset, data);
                        } catch (Exception e) {
                            EPGLibLogger.log(TAG, "onCharacteristicReadRequest Exception : " + e.toString());
                        }
                    });
                }

                @Override
                public synchronized void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                         BluetoothGattCharacteristic characteristic,
                                                         boolean preparedWrite, boolean responseNeeded,
                                                         int offset, byte[] value) {
                    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

                    BLEThread.handler().post(() -> {
                        L300Central central = centralForDevice(device);
                        // Writes from a device with no L300Central get no response, even when
                        // responseNeeded is set.
                        if (central == null) return;

                        UUID uuid = characteristic.getService().getUuid();
                        int charID = L300.IDFromUUID(characteristic.getUuid());

                        int status = BluetoothGatt.GATT_SUCCESS;
                        if (uuid.equals(L300.LeftLegDataServiceUUID) || uuid.equals(L300.RightLegDataServiceUUID)) {
                            // Both the done-with-connection write and the auth write go to every
                            // whitelist listener; the value is ignored for the first and parsed by
                            // L300AuthWrite for the second.
                            if (charID == L300.CENTRAL_DONE_CONN_PROC_CH_ID) {
                                for (IL300WhitelistDelegate listener : whitelistListeners) {
                                    listener.onCentralDoneWithConnection(central);
                                }
                            } else if (charID == L300.AUTHENTICATION_WRITE_CH_ID) {
                                L300AuthWrite authWrite = new L300AuthWrite();
                                authWrite.setData(value);
                                for (IL300WhitelistDelegate listener : whitelistListeners) {
                                    listener.onAuthCompleted(central, authWrite.status);
                                }
                            } else {
                                central.onDataServiceWrite(charID, value);
                            }
                        } else if (uuid.equals(L300.LeftLegDeviceIDServiceUUID) || uuid.equals(L300.RightLegDeviceIDServiceUUID)) {
                            // Central info is parsed and given to the central first, then to the
                            // pairing delegate if one is set.
                            if (charID == L300.CENTRAL_DEVICE_INFO_CH_ID) {
                                CentralDeviceInfo centralInfo = new CentralDeviceInfo();
                                centralInfo.setData(value);
                                central.onCentralDeviceInfoWritten(centralInfo);
                                if (L300GattServer.pairingDelegate != null) {
                                    pairingDelegate.onCentralInfoWritten(central, centralInfo);
                                }
                            } else if (charID == L300.AUTHENTICATION_CH_ID) {
                                // Any write here marks the central as V2; the value itself is not
                                // used.
                                central.protocolVersion = L300Central.ProtocolVersion.V2;
                            } else {
                                // Unknown characteristics are still answered when responseNeeded
                                // is set, but with GATT_REQUEST_NOT_SUPPORTED.
                                status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                            }
                        } else {
                            status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                        }

                        if (responseNeeded) {
                            try {
                                // Responds with offset 0 and echoes the written value; exceptions
                                // from sendResponse are only logged.
                                mGattServer.sendResponse(device, requestId, status, 0, value);
                                EPGLibLogger.log(TAG,"Sending Write Response for " + characteristic.getUuid() + " status : " + status + " " + device.getAddress());
                            } catch (Exception e) {
                                EPGLibLogger.log(TAG,"onCharacteristicWriteRequest, Exception : " + e.toString());
                            }
                        }
                    });
                }

                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    super.onNotificationSent(device, status);

                    EPGLibLogger.log(TAG, "Notification sent. Status: " + status + " for " + device.getName() + " " + device.getAddress());
                    // A failed notification leaves the queue too, so the ones after it are sent.
                    BLEThread.handler().post(() -> {
                        notifyQueue.remove();
                        sendNextNotification();
                    });
                }


            };

    /**
     * Linear search comparing address strings; returns null for a device never seen, which the
     * read and write handlers treat as an unknown central.
     */
    public static L300Central centralForDevice(BluetoothDevice device) {
        for (L300Central central : centrals) {
            if (central.getDevice().getAddress().equals( device.getAddress() )) {
                return central;
            }
        }
        return null;
    }

    /**
     * Cancels one device's connection without touching its L300Central or the centrals queue.
     */
    protected static void disconnectDevice(BluetoothDevice device) {
        mGattServer.cancelConnection(device);
    }

}
