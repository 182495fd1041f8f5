package com.telverio.epglib;

/**
 * Operations return nothing; each one reports its outcome through an IRequestDelegate callback
 * carrying an EPGResult.
 */
public interface IEPG {
    /**
     * Required for posting operations to a callback method on completion.
     */
    public interface IRequestDelegate {
        /**
         * Callback for EPG operations (e.g., requestEPGStatus, manualStim, trainingStim, ...)
         * @param epg
         * @param result
         */
        void onEPGRequestComplete(IEPG epg, EPGResult result);
    }

    public interface IConnectionListener {
        void onEPGDisconnect(IEPG epg);
    }

    /**
     * Requests the status of the EPG on the given leg.
     * @param initialTransactionDelegate
     */
    void requestEPGStatus(EPGData.LEG_POSITION position, IEPG.IRequestDelegate initialTransactionDelegate);

    /**
     * Try to disconnect from the current EPG.
     */
    void disconnect();

    /**
     * Adds a listener for connection events on this EPG.
     * @param listener The ConnectionListener to add.
     */
    void addConnectionListener(IEPG.IConnectionListener listener);

    /**
     * Removes the specified ConnectionListener from this EPG.
     * @param listener
     */
    void removeConnectionListener(IEPG.IConnectionListener listener);

    /**
     * Each leg has its own EPGData, and an EPGValue holds one of these as its owner.
     */
    EPGData getUpperLegData();

    EPGData getLowerLegData();

    /**
     * Stim calls select a leg by position. heelEvent takes no position.
     */
    void manualStim(EPGData.LEG_POSITION position, boolean on, IRequestDelegate requestDelegate);
    void heelEvent(boolean on, IRequestDelegate requestDelegate);

    void trainingStim(EPGData.LEG_POSITION position, boolean on, IRequestDelegate requestDelegate);
    void gaitStim(EPGData.LEG_POSITION position, boolean on, IRequestDelegate requestDelegate);
    void bikeStim(EPGData.LEG_POSITION position, boolean on, IRequestDelegate requestDelegate);
}
