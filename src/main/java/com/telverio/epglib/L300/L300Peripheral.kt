/*
 * Wraps a connected L300 as a BLEPeripheral so callers can run GATT service discovery and then
 * write to its central device info characteristic. discoverServices() queues callers, who share
 * one discovery and one 2000 ms timer. The GATT callback onDiscoverServices() completes the wait
 * once it finds the characteristic; otherwise the timer ends it with TIMEOUT.
 */
package com.telverio.epglib.L300

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.telverio.epglib.BLEPeripheral
import com.telverio.epglib.BLEThread
import com.telverio.epglib.EPGResult
import com.telverio.epglib.ScannedPeripheral
import java.util.UUID

class L300Peripheral(context: Context, scannedPeripheral: ScannedPeripheral) : BLEPeripheral(context, scannedPeripheral) {

    companion object {
        val centralDeviceUUID: UUID = L300.UUIDFromID(L300.CENTRAL_DEVICE_INFO_CH_ID)
    }

    var discoveryTimerHandle: BLEThread.TimerHandle? = null
    var centralDeviceCharacteristic: BluetoothGattCharacteristic? = null

    private val serviceDiscoveryListeners = ArrayList<(L300Peripheral, EPGResult) -> Unit>()

    fun discoverServices(listener: (L300Peripheral, EPGResult) -> Unit) {
        BLEThread.handler().post {
            // A disconnected peripheral answers INVALID_STATE without queueing the listener or
            // starting discovery.
            if (connected()) {
                serviceDiscoveryListeners.add(listener)
                // A pending timer marks a discovery in progress, so a second caller only joins the
                // queue and both get the same result.
                if (discoveryTimerHandle == null) {
                    mBluetoothGatt.discoverServices()
                    discoveryTimerHandle = BLEThread.startOneShotTimer(2000) {
                        onDiscoveryTimeout()
                    }
                }
            } else {
                listener(this, EPGResult(EPGResult.ResultCode.INVALID_STATE))
            }
        }
    }

    private fun onDiscoveryComplete() {
        discoveryTimerHandle?.cancel()
        val currentListeners = serviceDiscoveryListeners
        discoveryTimerHandle = null
        for (l in currentListeners) {
            l(this, EPGResult(EPGResult.ResultCode.SUCCESS))
        }
        serviceDiscoveryListeners.clear()
    }

    private fun onDiscoveryTimeout() {
        // A null handle means discovery has already completed, so a late timer does nothing.
        discoveryTimerHandle?.let {
            // copy before clearing so the waiting listeners still get the timeout
            val currentListeners = ArrayList(serviceDiscoveryListeners)
            serviceDiscoveryListeners.clear()
            discoveryTimerHandle = null
            for (l in currentListeners) {
                l(this, EPGResult(EPGResult.ResultCode.TIMEOUT))
            }
        }
    }

    override fun onDiscoverServices(status: Int) {
        for (service in mBluetoothGatt.services) {
            for (c in service.characteristics) {
                Log.d("L300P", c.uuid.toString())
                // Completion happens only when this UUID is present; a discovery without it leaves
                // callers waiting until the 2000 ms timeout.
                if (c.uuid == centralDeviceUUID) {
                    centralDeviceCharacteristic = c
                    Log.d("L300P", "found central info characteristic")
                    onDiscoveryComplete()
                }
            }
        }
    }

    /**
     * This writes through the characteristic found during discovery, so discoverServices() must
     * have succeeded first.
     */
    fun writeToCentralDataCharacteristic(byteArray: ByteArray) {
        writeToCharacteristic(centralDeviceCharacteristic, byteArray)
    }
}
