/*
 * Callbacks through which the application supplies authentication data for a connecting
 * L300Central and is told of its auth result, its subscription for notifications and the end of
 * its connection. Every call names the central, so one delegate can track several at once.
 */
package com.telverio.epglib.L300;

import com.telverio.epglib.L300.Characteristics.L300AuthRead;

public interface IL300WhitelistDelegate {

    /**
     * Called when auth data for central is needed
     *
     * @param l300Central L300Central of the requester
     */
    L300AuthRead onAuthDataRequested(L300Central l300Central);

    /**
     * Called when auth has been completed
     *
     * @param l300Central L300Central of the requester
     * @param authStatus  <code> int </code> representing the result of auth
     */
    void onAuthCompleted(L300Central l300Central, int authStatus);

    /**
     * Called when central requests notifications
     *
     * @param l300Central L300Central of the requester
     */
    void onSubsribeForNotifications(L300Central l300Central);

    /**
     * Called when central is done with the connection
     *
     * @param l300Central L300Central of the requester
     */
    void onCentralDoneWithConnection(L300Central l300Central);
}
