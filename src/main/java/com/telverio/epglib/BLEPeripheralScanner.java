/*
 * Scans for Bluetooth LE devices advertising any of the given service UUIDs and keeps a list of
 * ScannedPeripheral entries with their RSSI. Scan results are posted to the BLEThread handler,
 * where onPeripheralDiscovered adds an RSSI sample to a known device or lists a new one above
 * mRSSIFilterValue. A repeating 1000 ms timer runs onUpdateRSSI, which recomputes each entry and
 * drops stale or weak ones. startScan resets the list, stopScan or a scan failure stops the timer,
 * and the listeners are called on the handler thread.
 */
package com.telverio.epglib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

public class BLEPeripheralScanner {
    private static String TAG = "BLEPeripheralScanner";
    public interface IDiscoveriesUpdatedListener {
        public void onDiscoveriesUpdated(BLEPeripheralScanner caller);
    }
    public interface IRSSIUpdatedListener {
        public void onRSSIUpdated(BLEPeripheralScanner caller);
    }

    private final long      RSSI_TIMER_INTERVAL = 1000;

    protected BluetoothAdapter  mBluetoothAdapter   = null;
    private boolean             mScanning;
    private List<ScannedPeripheral>   mDiscoveries = new ArrayList<ScannedPeripheral>();
    private ParcelUuid[]                mFilterUUIDS = null;
    private List<ScanFilter>                     mScanFilter = null;
    private BLEThread.TimerHandle               mRssiTimerHandle = null;
    /**
     * In dBm. A new device must be strictly above it to be added, and a listed one is dropped only
     * when strictly below it. At the default of -120, a new device seen at -120 is skipped while a
     * listed one at -120 stays.
     */
    public int                                  mRSSIFilterValue = -120;
    public IDiscoveriesUpdatedListener          discoveriesUpdatedListener = null;
    public IRSSIUpdatedListener                 rssiUpdatedListener = null;

    public BLEPeripheralScanner(ParcelUuid [] uuid_filters) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mFilterUUIDS = uuid_filters;
    }

    protected ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Posted so that mDiscoveries is changed only on the handler thread, the same thread
            // the RSSI timer runs on.
            BLEThread.handler().post(()->{
                onPeripheralDiscovered(result);
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            BLEThread.handler().post(()->{
                // Leaves the discoveries list as it is; only the scanning flag and the RSSI timer
                // are stopped.
                mScanning = false;
                if (mRssiTimerHandle != null) mRssiTimerHandle.cancel();
            });
            EPGLibLogger.log(TAG,"Scan failed error : "+errorCode);
        }
    };

    public void startScan() {
        BLEThread.handler().post(()->{
            try {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                mScanFilter = new ArrayList<ScanFilter>();
                // A null filter array throws here and ends in the catch below, with no scan
                // started.
                for(ParcelUuid uuid : mFilterUUIDS) {
                    mScanFilter.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
                }

                mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilter, builder.build(), mLeScanCallback);
                mScanning = true;
                // The list is replaced, not cleared, so a list returned earlier by getDiscoveries
                // keeps its old entries.
                mDiscoveries = new ArrayList<ScannedPeripheral>();
                // First tick after 1000 ms, then every 1000 ms, until stopScan or a scan failure.
                // A timer from an earlier startScan is cancelled first.
                if (mRssiTimerHandle != null) mRssiTimerHandle.cancel();
                mRssiTimerHandle = BLEThread.startRepeatedTimer(RSSI_TIMER_INTERVAL, RSSI_TIMER_INTERVAL, (timerHandle)->onUpdateRSSI());
            } catch(Exception e) {
                EPGLibLogger.log(TAG,"Starting scan failed.");
                mScanning = false;
            }
        });
    }

    public void stopScan() {
        BLEThread.handler().post(()->{
            mScanning = false;
            // The LE scanner is null while Bluetooth is off, and the scan has then ended.
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
            if (mRssiTimerHandle != null) mRssiTimerHandle.cancel();
        });
    }

    /**
     * Returns the live list, which the handler thread keeps changing on later scan results and
     * timer ticks.
     */
    public List<ScannedPeripheral> getDiscoveries() {
        return mDiscoveries;
    }

    protected void onPeripheralDiscovered(ScanResult result) {
        Boolean foundNewDiscovery = false;
        if (result == null || result.getDevice() == null)
            return;

        result.getScanRecord().getServiceUuids();
        BluetoothDevice device = result.getDevice();

        if (mDiscoveries.size() > 0) {
            // New only if no known peripheral has this device
            foundNewDiscovery = true;
            // The loop does not stop at the first match, so every listed entry for the device gets
            // the sample.
            for (ScannedPeripheral p : mDiscoveries) {
                if (p.hasBLEDevice(device)) {
                    p.addRSSI(result.getRssi());
                    foundNewDiscovery = false;
                }
            }
        } else {
            foundNewDiscovery = true;
        }
        if (foundNewDiscovery) {
            ScannedPeripheral per = new ScannedPeripheral(result.getDevice());
            per.addRSSI(result.getRssi());
            per.updateRSSI();
            if (per.mRSSI > BLEPeripheralScanner.this.mRSSIFilterValue) {
                mDiscoveries.add(per);
            }
            // Fires for every newly seen device, whether or not it passed the RSSI filter.
            if (BLEPeripheralScanner.this.discoveriesUpdatedListener != null)
                BLEPeripheralScanner.this.discoveriesUpdatedListener.onDiscoveriesUpdated(this);
        }
    }
    /**
     * Runs on each timer tick. Removal happens after the loop from a separate list, because
     * removing from mDiscoveries while iterating over it would throw
     * ConcurrentModificationException. The RSSI listener fires on each tick while the list is
     * non-empty, even when nothing changed.
     */
    protected void onUpdateRSSI() {
        if (mDiscoveries.size() > 0) {
            List<ScannedPeripheral>toRemove = new ArrayList<ScannedPeripheral>();
            for (ScannedPeripheral p : mDiscoveries) {
                p.updateRSSI();
                if (!p.isFresh || p.mRSSI < mRSSIFilterValue) {
                    toRemove.add(p);
                }
            }

            // Remove any devices not 'fresh' or RSSI lower than filter value
            if (toRemove.size() > 0) {
                for (ScannedPeripheral p : toRemove) {
                    mDiscoveries.remove(p);
                }
                if (BLEPeripheralScanner.this.discoveriesUpdatedListener != null) {
                    BLEPeripheralScanner.this.discoveriesUpdatedListener.onDiscoveriesUpdated(this);
                }
            }
        }
        // Call rssi update callback with current list
        if (mDiscoveries.size() > 0) {
            if (BLEPeripheralScanner.this.rssiUpdatedListener != null) {
                BLEPeripheralScanner.this.rssiUpdatedListener.onRSSIUpdated(this);
            }
        }
    }
}
