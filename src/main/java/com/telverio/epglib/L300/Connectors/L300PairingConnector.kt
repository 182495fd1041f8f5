/*
 * Runs one pairing session for an L300 central. start() asks the shared L300GattServer to
 * advertise for pairing and installs pairingDelegate. The server then calls back when a central
 * requests peripheral info, and again when the central writes its own info. That second callback
 * ends the session and hands the central and the key to the IDelegate. An optional timeout ends
 * the session with TIMEOUT if no central finishes in time.
 */
package com.telverio.epglib.L300.Connectors

import com.telverio.epglib.BLEThread
import com.telverio.epglib.EPGData
import com.telverio.epglib.EPGResult
import com.telverio.epglib.L300.Characteristics.CentralDeviceInfo
import com.telverio.epglib.L300.Characteristics.PeripheralDeviceInfo
import com.telverio.epglib.L300.IL300PairingDelegate
import com.telverio.epglib.L300.L300
import com.telverio.epglib.L300.L300Central
import com.telverio.epglib.L300.L300GattServer

class L300PairingConnector {
    interface IDelegate {
        fun onFailure(code: EPGResult.ResultCode, message: String)
        fun onUpdate(message: String)
        fun onCentralPaired(connector: L300PairingConnector, central: L300Central, randomKey: ByteArray?)
    }

    var delegate: L300PairingConnector.IDelegate? = null
    var btAddress: String? = null
        private set
    var running: Boolean = false
        private set

    private var timer: BLEThread.TimerHandle? = null
    /**
     * A new key is made on each V2 info request, and start() resets it. So onCentralPaired
     * receives the key from the latest request, or null when the central used another protocol
     * version.
     */
    private var randomKey: ByteArray? = null

    val pairingDelegate: IL300PairingDelegate = object : IL300PairingDelegate {
        override fun onPeripheralInfoRequested(central: L300Central): PeripheralDeviceInfo {
            delegate?.onUpdate("Peripheral Device Info Requested: ${central.device.address}")
            val info = PeripheralDeviceInfo(EPGData.LEG.LEFT)
            info.nodeType = PeripheralDeviceInfo.NODE_TYPE_MAPP
            if (central.protocolVersion == L300Central.ProtocolVersion.V2) {
                info.advID = L300GattServer.advID
                randomKey = L300.random8Bytes()
                info.randomKey = randomKey
            }
            else {
                info.SystemVersion1 = 1
            }
            return info
        }

        override fun onCentralInfoWritten(central: L300Central, info: CentralDeviceInfo) {
            // Closing before notifying cancels the timeout timer, so a pairing that has succeeded
            // cannot also be reported as a timeout failure.
            close()
            delegate?.onUpdate(String.format("Central Device Info written for %s with bond status 0x%02X",
                central.device.address, info.bondStatus
            ))
            delegate?.onCentralPaired(this@L300PairingConnector, central, randomKey)
        }
    }

    fun start(addr: String?, timeoutMillis: Long) {
        BLEThread.handler().post {
            if (!running) {
                btAddress = addr
                randomKey = null
                running = true
                L300GattServer.requestStartPairingAdvertising(this)
                L300GattServer.pairingDelegate = pairingDelegate
                // A zero or negative timeout starts no timer, and the session lasts until a
                // central writes its info or cancel() runs.
                if (timeoutMillis > 0) {
                    timer = BLEThread.startOneShotTimer(timeoutMillis) {
                        close()
                        delegate?.onFailure(EPGResult.ResultCode.TIMEOUT, "Timeout while trying to pair a central.")
                    }
                }
            }
        }
    }

    fun cancel() {
        BLEThread.handler().post {
            close()
        }
    }

    fun close() {
        // The running guard means repeated calls, or a timeout racing a finished pairing, stop
        // advertising only once.
        if (running) {
            running = false
            timer?.cancel()
            timer = null
            L300GattServer.requestStopPairingAdvertising(this)
        }
    }
}
