/*
 * Drives a reconnection by a known central, whose address and previous key are given to start().
 * It requests whitelist advertising and registers a listener on L300GattServer. The server's
 * callbacks then move through a fixed sequence: auth data read, auth result, notification
 * subscription, and a gait audio value from the central. Each stage replaces the single timer with
 * its own deadline. Any failure disconnects the central, closes the session and reports through
 * onFailure, while callbacks for another address or after close are ignored.
 */
package com.telverio.epglib.L300.Connectors

import com.telverio.epglib.BLEThread
import com.telverio.epglib.EPGData
import com.telverio.epglib.EPGResult
import com.telverio.epglib.EPGValue
import com.telverio.epglib.L300.Characteristics.L300AuthRead
import com.telverio.epglib.L300.IL300WhitelistDelegate
import com.telverio.epglib.L300.L300
import com.telverio.epglib.L300.L300Central
import com.telverio.epglib.L300.L300GattServer

class L300WhitelistConnector {
    interface IDelegate {
        fun onFailure(code: EPGResult.ResultCode, message: String)
        fun onUpdate(message: String)
        fun onCentralAuthenticated(connector: L300WhitelistConnector, central: L300Central, randomKey: ByteArray?)
        fun onCentralConnectionCompleted(connector: L300WhitelistConnector, central: L300Central)
    }

    var delegate: L300WhitelistConnector.IDelegate? = null
    var btAddress: String? = null
        private set
    var running: Boolean = false
        private set

    /**
     * This is the key sent to the central in the auth read for use in the next session, and it is
     * passed on through onCentralAuthenticated.
     */
    var newRandomKey: ByteArray? = null
        private set

    var randomKey: ByteArray? = null
        private set

    private var timer: BLEThread.TimerHandle? = null

    private var central: L300Central? = null

    /**
     * Only the gait audio listener sets this, and onCentralDoneWithConnection ignores the central
     * until it is true.
     */
    private var stimFeedbackReceived = false

    private val whitelistDelegate = object : IL300WhitelistDelegate {
        override fun onAuthDataRequested(central: L300Central): L300AuthRead? {
            if (running && btAddress != null && btAddress == central.device.address) {
                // The passkey comes from the key the caller gave to start(), while the reply also
                // carries a fresh key for the next session.
                val passkey = L300.generatePasskey(randomKey)
                newRandomKey = L300.random8Bytes()
                val authRead = L300AuthRead().apply {
                    nextRandomKey = newRandomKey
                    this.passkey = passkey
                }

                // timer to disconnect the device if we don't get the authentication response soon
                timer?.cancel()
                // Replacing the timer drops the overall start() deadline. For example, with a
                // 30000 ms timeout and a read after 2 s, the central now has only 1000 ms to
                // report the auth result.
                timer = BLEThread.startOneShotTimer(1000) {
                    central.disconnect()
                    close()
                    delegate?.onFailure(EPGResult.ResultCode.TIMEOUT, "Timeout waiting for authentication response.")
                }

                return authRead
            }

            return null
        }

        override fun onAuthCompleted(central: L300Central, result: Int) {
            if (running && btAddress != null && btAddress == central.device.address) {
                // Any result other than AUTH_STATUS_SUCCESS ends the session as
                // AUTHENTICATION_FAILURE, with the raw code in the message.
                if (result != L300.AUTH_STATUS_SUCCESS) {
                    central.disconnect()
                    close()
                    delegate?.onFailure(EPGResult.ResultCode.AUTHENTICATION_FAILURE,
                        "Whitelist authentication failed with code $result")
                    return
                }

                delegate?.onCentralAuthenticated(this@L300WhitelistConnector, central, newRandomKey)

                // timer to disconnect the device if we don't get the notification subscription soon
                timer?.cancel()
                timer = BLEThread.startOneShotTimer(1000) {
                    central.disconnect()
                    close()
                    delegate?.onFailure(EPGResult.ResultCode.TIMEOUT, "Timeout waiting for notification subscription.")
                }
            }
        }

        override fun onSubsribeForNotifications(central: L300Central) {
            if (running && btAddress != null && btAddress == central.device.address) {
                // Kept so that close() can detach the gait audio listener and onComplete() can
                // report this central.
                this@L300WhitelistConnector.central = central
                delegate?.onUpdate(String.format("Central %s subscribed for notifications.",
                    central.device.address))

                stimFeedbackReceived = false
                // The arrival of a gait audio enabled value, whatever it is, completes the
                // connection through onComplete().
                central.upperLegData.gaitAudioEnabled.addListener(onGaitAudioEnabledReceived)
                // Only a failed request is handled here; success is observed through the gait
                // audio listener or onCentralDoneWithConnection.
                central.requestAllData { data, result ->
                    if (result.code != EPGResult.ResultCode.SUCCESS) {
                        central.disconnect()
                        close()
                        delegate?.onFailure(result.code, "Could not request all data.")
                    }
                }

                // timer to disconnect the device if we don't get all the data we want
                timer?.cancel()
                // The 5000 ms window covers the whole data request, and either the listener or
                // onCentralDoneWithConnection must close the session before it fires.
                timer = BLEThread.startOneShotTimer(5000) {
                    central.disconnect()
                    close()
                    delegate?.onFailure(EPGResult.ResultCode.TIMEOUT, "Timeout waiting for " +
                            "connection processing complete.")
                }
            }
        }

        override fun onCentralDoneWithConnection(central: L300Central) {
            // Completion is reported only once: both this callback and onComplete() close before
            // notifying, so whichever runs second finds running false.
            if (running && btAddress != null && btAddress == central.device.address &&
                stimFeedbackReceived) {
                close()
                delegate?.onCentralConnectionCompleted(this@L300WhitelistConnector, central)
            }
        }
    }

    fun start(addr: String, key: ByteArray?, timeoutMillis: Long) {
        BLEThread.handler().post {
            // A second start() while running is ignored and keeps the first session's address and
            // key.
            if (!running) {
                btAddress = addr
                randomKey = key
                newRandomKey = null
                central = null
                stimFeedbackReceived = false
                running = true
                L300GattServer.requestStartWhitelistAdvertising(this)
                L300GattServer.addWhitelistListener(whitelistDelegate)
                if (timeoutMillis > 0) {
                    timer = BLEThread.startOneShotTimer(timeoutMillis) {
                        // No central is known until one subscribes, so an early timeout can only
                        // close the session and report.
                        central?.disconnect()
                        close()
                        delegate?.onFailure(EPGResult.ResultCode.TIMEOUT, "Timeout waiting for whitelist connection.")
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
        if (running) {
            running = false
            timer?.cancel()
            L300GattServer.requestStopWhitelistAdvertising(this)
            L300GattServer.removeWhitelistListener(whitelistDelegate)
            // Posted, as close can run inside this listener's own callback.
            central?.let { c -> BLEThread.handler().post { c.upperLegData.gaitAudioEnabled.removeListener(onGaitAudioEnabledReceived) } }
        }
    }

    private fun onComplete() {
        // Guards against a gait audio value that arrives after the session has already ended.
        if (!running) return
        close()
        // central is set in onSubsribeForNotifications before the listener is added, so it is
        // non-null whenever this listener runs.
        delegate?.onCentralConnectionCompleted(this, central!!)
    }

    private val onGaitAudioEnabledReceived = EPGValue.IUpdateListener<Boolean> { enabled, data ->
        stimFeedbackReceived = true
        onComplete()
    }
}
