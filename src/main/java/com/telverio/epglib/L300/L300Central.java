/*
 * Represents one connected central on the L300 GATT server side and mirrors its upper and lower
 * leg state in two EPGData objects. Reads and writes of data characteristics arrive through the
 * protected on... methods and are routed by characteristic ID to handlers that read or fill the
 * leg data. Requests, whether IEPG calls or value changes reported through generalUpdateDelegate,
 * become command IDs. These are queued on the BLE thread and sent one at a time as notifications;
 * each finishes when the done-processing characteristic is written or after 2000 ms, and then its
 * delegate is told and the next command goes out.
 */
package com.telverio.epglib.L300;

import android.bluetooth.BluetoothDevice;

import com.telverio.epglib.BLEThread;
import com.telverio.epglib.EPGData;
import com.telverio.epglib.EPGResult;
import com.telverio.epglib.IEPG;
import com.telverio.epglib.IEPGValue;
import com.telverio.epglib.L300.Characteristics.CentralDeviceInfo;
import com.telverio.epglib.L300.DataCharacteristics.L300DataCharacteristic;
import com.telverio.epglib.L300.DataCharacteristics.L300EPGConfig;
import com.telverio.epglib.L300.DataCharacteristics.L300GaitBikeAmplitudes;
import com.telverio.epglib.L300.DataCharacteristics.L300LegStatus;
import com.telverio.epglib.L300.DataCharacteristics.L300StimFeedback;
import com.telverio.epglib.L300.DataCharacteristics.L300StimLevel;
import com.telverio.epglib.L300.DataCharacteristics.L300StimTiming;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import static com.telverio.epglib.L300.L300.*;

public class L300Central implements IEPG {
    /**
     * Starts as Unassigned; this class only reads it, through getProtocolVersion.
     */
    public enum ProtocolVersion {
        Unassigned,
        V1,
        V2
    }

    private boolean connected = false;
    /**
     * Both leg objects are built with this central and are filled by the characteristic handlers
     * registered in setCharacteristics.
     */
    private EPGData upperLegData = new EPGData(this, EPGData.LEG_POSITION.UPPER);
    private EPGData lowerLegData = new EPGData(this, EPGData.LEG_POSITION.LOWER);
    private List<IConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * The head of this queue is the command in flight; it stays queued until its result is known,
     * and currentCommand is null whenever nothing is in flight.
     */
    private Queue<L300Command> commandQueue = new LinkedList<>();
    private L300Command currentCommand = null;
    /**
     * Handle of the 2000 ms timeout for the command in flight; null when no timeout is pending.
     */
    private BLEThread.TimerHandle commandTimer = null;
    /**
     * Indexed by data characteristic ID 0 to 34. Slots that setCharacteristics leaves empty stay
     * null, and reads and writes for those IDs are dropped.
     */
    private L300DataCharacteristic[] dataCharacteristics =
            new L300DataCharacteristic[DATA_CH_ID_COUNT];

    private BluetoothDevice device;
    protected ProtocolVersion protocolVersion = ProtocolVersion.Unassigned;
    /**
     * While this is null, sendNextCommand sends nothing and requests simply pile up in the queue.
     */
    protected L300Service legServices = null;

    /**
     * A command ID, an optional updater run just before sending, and an optional delegate told of
     * the result.
     */
    private class L300Command {
        int command;
        Runnable updater;
        IRequestDelegate delegate;

        public L300Command(int command, Runnable updater, IRequestDelegate delegate) {
            this.command = command;
            this.updater = updater;
            this.delegate = delegate;
        }
    }

    /**
     * Field initialisers run before this body, so generalUpdateDelegate already exists when
     * setCharacteristics hands it to every handler.
     */
    public L300Central(BluetoothDevice device) {
        this.device = device;
        setCharacteristics();
    }

    /**
     * Each slot's index must equal the ID passed to its handler; 12 of the 35 slots are filled.
     * Every handler gets generalUpdateDelegate, so a value change on it queues a command here.
     * Calling this again replaces all 12 handlers.
     */
    public void setCharacteristics() {
        // NOTE: Must maintain characteristic indices
        dataCharacteristics[UPPER_LEG_STATUS_CH_ID] = new L300LegStatus(upperLegData, UPPER_LEG_STATUS_CH_ID, generalUpdateDelegate);
        dataCharacteristics[LOWER_LEG_STATUS_CH_ID] = new L300LegStatus(lowerLegData, LOWER_LEG_STATUS_CH_ID, generalUpdateDelegate);
        dataCharacteristics[UPPER_EPG_STIM_LEVEL_CH_ID] = new L300StimLevel(upperLegData, UPPER_EPG_STIM_LEVEL_CH_ID, generalUpdateDelegate);
        dataCharacteristics[LOWER_EPG_STIM_LEVEL_CH_ID] = new L300StimLevel(lowerLegData, LOWER_EPG_STIM_LEVEL_CH_ID, generalUpdateDelegate);
        dataCharacteristics[UPPER_EPG_GAIT_AMP_CH_ID] = new L300GaitBikeAmplitudes(upperLegData, UPPER_EPG_GAIT_AMP_CH_ID, generalUpdateDelegate);
        dataCharacteristics[LOWER_EPG_GAIT_AMP_CH_ID] = new L300GaitBikeAmplitudes(lowerLegData, LOWER_EPG_GAIT_AMP_CH_ID, generalUpdateDelegate);
        dataCharacteristics[UPPER_EPG_CONFIG_CH_ID] = new L300EPGConfig(upperLegData, UPPER_EPG_CONFIG_CH_ID, generalUpdateDelegate);
        dataCharacteristics[LOWER_EPG_CONFIG_CH_ID] = new L300EPGConfig(lowerLegData, LOWER_EPG_CONFIG_CH_ID, generalUpdateDelegate);
        dataCharacteristics[UPPER_EPG_STIM_TIMING_CH_ID] = new L300StimTiming(upperLegData, UPPER_EPG_STIM_TIMING_CH_ID, generalUpdateDelegate);
        dataCharacteristics[LOWER_EPG_STIM_TIMING_CH_ID] = new L300StimTiming(lowerLegData, LOWER_EPG_STIM_TIMING_CH_ID, generalUpdateDelegate);
        dataCharacteristics[UPPER_EPG_STIM_FEEDBACK_CH_ID] = new L300StimFeedback(upperLegData, UPPER_EPG_STIM_FEEDBACK_CH_ID, generalUpdateDelegate);
        dataCharacteristics[LOWER_EPG_STIM_FEEDBACK_CH_ID] = new L300StimFeedback(lowerLegData, LOWER_EPG_STIM_FEEDBACK_CH_ID, generalUpdateDelegate);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    //================================================
    // L300GattServer service calls
    //================================================
    protected void onConnect() {
        connected = true;
    }

    /**
     * Listeners are notified in the order they were added. The queue and timer are left as they
     * are, so a command in flight ends through its timeout.
     */
    protected void onDisconnect() {
        connected = false;
        // Notify all listeners
        for (IConnectionListener listener : connectionListeners)
            listener.onEPGDisconnect(this);
    }

    /**
     * Upper node positions mark upperLegData as central and store the position; the six lower
     * positions do the same for lowerLegData. Any other position changes nothing.
     */
    protected void onCentralDeviceInfoWritten(CentralDeviceInfo deviceInfo) {
        switch (deviceInfo.nodePosition) {
            case EPGData.NODE_POSITION_ADULT_UPPER_LEFT_LEG:
            case EPGData.NODE_POSITION_ADULT_UPPER_RIGHT_LEG:
                upperLegData.setCentral(true);
                upperLegData.setNodePosition(deviceInfo.nodePosition);
                break;
            case EPGData.NODE_POSITION_ADULT_LOWER_LEFT_LEG:
            case EPGData.NODE_POSITION_ADULT_LOWER_RIGHT_LEG:
            case EPGData.NODE_POSITION_SMALL_LOWER_LEFT_LEG:
            case EPGData.NODE_POSITION_SMALL_LOWER_RIGHT_LEG:
            case EPGData.NODE_POSITION_L100_LOWER_LEFT_LEG:
            case EPGData.NODE_POSITION_L100_LOWER_RIGHT_LEG:
                lowerLegData.setCentral(true);
                lowerLegData.setNodePosition(deviceInfo.nodePosition);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for an ID outside 0 to 34 or one with no handler. For example,
     * PATIENT_INFO_FIELD_1_CH_ID (0x0f) has no handler, so a read of it yields null.
     */
    protected byte[] onDataServiceCharReadRequest(int id) {
        if (id < 0 || id >= dataCharacteristics.length)
            return null;
        L300DataCharacteristic characteristic = dataCharacteristics[id];
        if (characteristic == null)
            return null;
        return characteristic.getData();
    }

    protected void onDataServiceWrite(int id, byte[] data) {
        // CENTRAL_DONE_PROC_CH_ID is 0x2001, far outside the handler range, so it is checked
        // before the range test. A done-write with nothing in flight is ignored.
        if (id == CENTRAL_DONE_PROC_CH_ID) {
            // Command has been processed by peripheral
            if (currentCommand != null)
                commandSentWithResult(EPGResult.ResultCode.SUCCESS);
        } else {
            if (id < 0 || id >= dataCharacteristics.length)
                return;
            L300DataCharacteristic characteristic = dataCharacteristics[id];
            if (characteristic == null)
                return;
            characteristic.setData(data);
        }
    }

    //================================================
    // General
    //================================================
    public ProtocolVersion getProtocolVersion() { return protocolVersion; }

    //================================================
    // IEPG
    //================================================
    private void sendCommand(int id, Runnable updater, IRequestDelegate delegate) {
        sendCommand(new L300Command(id, updater, delegate));
    }

    /**
     * The queue and currentCommand are changed only inside this posted task, so they change on the
     * BLE handler's thread. A command is sent at once only when nothing is in flight; otherwise
     * commandSentWithResult sends it in turn.
     */
    private void sendCommand(L300Command command) {
        BLEThread.handler().post(() -> {
            commandQueue.add(command);
            if (currentCommand == null)
                sendNextCommand();
        });
    }

    /**
     * peek, not poll, leaves the command at the head, so commandSentWithResult's remove() takes
     * exactly this one. If legServices is null, currentCommand stays null, and each later
     * sendCommand tries again.
     */
    private void sendNextCommand() {
        if (legServices == null)
            return;

        currentCommand = commandQueue.peek();
        if (currentCommand != null) {
            if (currentCommand.updater != null)
                currentCommand.updater.run();
            // Little-endian: command 0x3012 becomes the bytes 0x12, 0x30.
            byte[] commandByte = new byte[] {
                    (byte)(currentCommand.command & 0xff),
                    (byte)((currentCommand.command & 0xff00) >> 8)
            };
            L300GattServer.sendNotification(device, legServices.notificationOrCommandCharacteristic, commandByte);
            // Set timeout for command
            commandTimer = BLEThread.startOneShotTimer(2000L, (handle) -> {
                commandTimer = null;
                commandSentWithResult(EPGResult.ResultCode.TIMEOUT);
            });
        }
    }

    /**
     * Requires a command in flight at the head of the queue, because currentCommand is
     * dereferenced immediately. The delegate is captured first, then the command is dequeued and
     * the timer stopped before the delegate runs. Any command the delegate requests is posted, so
     * it runs after the next queued command has already been dispatched below.
     */
    private void commandSentWithResult(EPGResult.ResultCode resultCode) {
        IRequestDelegate requestDelegate = currentCommand.delegate;

        // Remove command from queue
        commandQueue.remove();
        currentCommand = null;

        // Stop timeout timer
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer = null;
        }

        // Fire delegate
        if (requestDelegate != null)
            requestDelegate.onEPGRequestComplete(this, new EPGResult(resultCode));

        // Send next command
        sendNextCommand();
    }

    /**
     * Adapts a handler's value-change callback to sendCommand, reordering its arguments into
     * command ID, updater and delegate.
     */
    private IEPGValue.IUpdateDelegate generalUpdateDelegate =
            (id, data, delegate, updater) -> sendCommand(id, updater, delegate);

    public void requestAllData(IRequestDelegate delegate) {
        sendCommand(REFRESH_ALL_DATA_CMD_ID, null, delegate);
    }

    @Override
    public void disconnect() {
        L300GattServer.disconnectDevice(device);
    }

    @Override
    public void addConnectionListener(IConnectionListener listener) {
        // An ArrayList, so a listener added twice is notified twice, and remove drops only its
        // first occurrence.
        connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionListener(IConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    @Override
    public EPGData getUpperLegData() {
        return upperLegData;
    }

    @Override
    public EPGData getLowerLegData() {
        return lowerLegData;
    }

    @Override
    public void requestEPGStatus(EPGData.LEG_POSITION pos, IRequestDelegate delegate) {
        // Both leg positions send the same REFRESH_STATUS command.
        sendCommand(REFRESH_STATUS_CMD_ID, null, delegate);
    }

    @Override
    public void manualStim(EPGData.LEG_POSITION pos, boolean start, IRequestDelegate delegate) {
        int command;
        // Any position other than UPPER, null included, selects the lower-leg command; the same
        // rule holds in the other stim methods.
        if (pos == EPGData.LEG_POSITION.UPPER)
            command = start ? UPPER_MANUAL_STIM_ON_CMD_ID : UPPER_MANUAL_STIM_OFF_CMD_ID;
        else
            command = start ? LOWER_MANUAL_STIM_ON_CMD_ID : LOWER_MANUAL_STIM_OFF_CMD_ID;
        sendCommand(command, null, delegate);
    }

    @Override
    public void gaitStim(EPGData.LEG_POSITION pos, boolean start, IRequestDelegate delegate) {
        int command;
        if (pos == EPGData.LEG_POSITION.UPPER)
            command = start ? UPPER_GAIT_STIM_ON_CMD_ID : UPPER_GAIT_STIM_OFF_CMD_ID;
        else
            command = start ? LOWER_GAIT_STIM_ON_CMD_ID : LOWER_GAIT_STIM_OFF_CMD_ID;
        sendCommand(command, null, delegate);
    }

    @Override
    public void trainingStim(EPGData.LEG_POSITION pos, boolean start, IRequestDelegate delegate) {
        int command;
        if (pos == EPGData.LEG_POSITION.UPPER)
            command = start ? UPPER_TRAIN_STIM_ON_CMD_ID : UPPER_TRAIN_STIM_OFF_CMD_ID;
        else
            command = start ? LOWER_TRAIN_STIM_ON_CMD_ID : LOWER_TRAIN_STIM_OFF_CMD_ID;
        sendCommand(command, null, delegate);
    }

    @Override
    public void bikeStim(EPGData.LEG_POSITION pos, boolean start, IRequestDelegate delegate) {
        int command;
        if (pos == EPGData.LEG_POSITION.UPPER)
            command = start ? UPPER_BIKE_STIM_ON_CMD_ID : UPPER_BIKE_STIM_OFF_CMD_ID;
        else
            command = start ? LOWER_BIKE_STIM_ON_CMD_ID : LOWER_BIKE_STIM_OFF_CMD_ID;
        sendCommand(command, null, delegate);
    }

    @Override
    public void heelEvent(boolean on, IRequestDelegate delegate) {
        // Not tied to a leg: the same heel command goes out either way.
        sendCommand(on ? HEEL_ON_CMD_ID : HEEL_OFF_CMD_ID, null, delegate);
    }
}
