/*
 * Callback contract the pairing exchange uses to ask the application for this side's peripheral
 * device info and to report the central device info a central has written; both calls carry the
 * L300Central involved, so one delegate can serve several centrals.
 */
package com.telverio.epglib.L300;

import com.telverio.epglib.L300.Characteristics.CentralDeviceInfo;
import com.telverio.epglib.L300.Characteristics.PeripheralDeviceInfo;

public interface IL300PairingDelegate {

    /**
     * Requests peripheral info from the application.
     * @param central The central the peripheral device info is requested for.
     * @return The peripheral device info.
     */
    PeripheralDeviceInfo onPeripheralInfoRequested(L300Central central);

    /**
     * Called when the central device info has been written.
     * @param central The central that wrote the central info.
     * @param centralDeviceInfo The central device info that was written to the peripheral.
     */
    void onCentralInfoWritten(L300Central central, CentralDeviceInfo centralDeviceInfo);
}
