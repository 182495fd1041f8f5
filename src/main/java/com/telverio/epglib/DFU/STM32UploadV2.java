/*
 * Drives a page-by-page firmware upload over two connection channels: short commands go through
 * the control point, page bodies go through the firmware-data channel, and status replies come
 * back through dataReceived. upload builds pages and sends reset. Each reply is decoded with
 * V2Status and, when it matches the expected ControlState, runControlLoop sends the next step:
 * begin after reset, then pages once ready. Each control-point send except reboot restarts a
 * two-second timeout, and its expiry, like an error status, calls retry. retry restarts from the
 * reset step at the first unconfirmed page, up to three times, then aborts and reports failure.
 */
package com.telverio.epglib.DFU;

import com.telverio.epglib.EPGLibLogger;

public class STM32UploadV2 extends STM32Upload {

    static final String TAG = "STM32UploadV2";

    private DFUPeripheral connection;

    public STM32UploadV2(DFUPeripheral connection) {
        this.connection = connection;
    }

    enum UploadCommand
    {
        none(0),
        reset(1),
        beginUpload(2),
        setUpdateInterval(3),
        nextPage(4),
        cancel(5),
        finish(6),
        reboot(7);

        private short value;
        UploadCommand(int x) { value = (short)(byte)x; }
        public short getValue() { return value; }
    }

    enum ControlState {
        none,
        reset,
        begin,
        updateInterval,
        sendPage
    }

    /**
     * none means idle: dataReceived ignores replies and retry does nothing while in this state.
     */
    ControlState state = ControlState.none;


    /**
     * Index of the next page to transmit; it runs ahead of sendCount because pages are sent before
     * earlier ones are confirmed.
     */
    int nextPage = 0;

    // The number of pages that have already been sent
    int sendCount = 0;

    // The number of times the we retried the current step
    int retryCount = 0;

    static final int packetSize = 20;

    /**
     * sendControlPointData compares against this exact array instance, so only this array skips
     * the timeout.
     */
    byte[] rebootCommand = {(byte)UploadCommand.reboot.getValue()};

    byte[] resetCommand = {(byte)UploadCommand.reset.getValue()};

    byte[] beginUploadCommand = {(byte)UploadCommand.beginUpload.getValue()};

    byte[] setUpdateIntervalCommand(int intervalMS)
    {
        // The interval goes out big-endian in two bytes, so 500 ms becomes 3, 0x01, 0xF4; values
        // above 65535 lose their high bits.
        return new byte[] {(byte)UploadCommand.setUpdateInterval.getValue(), (byte)((intervalMS >> 8) & 0xff), (byte)(intervalMS & 0xff)};
    }

    byte[] nextPageCommand(FirmwarePage page) {
        byte[] result = new byte[packetSize];

        // The first byte is the next page command
        result[0] = (byte)UploadCommand.nextPage.getValue();

        // The next byte is the checksum for the page
        result[1] = page.checksum();

        // The next 4 bytes are the page index
        byte[] indexData = page.indexData();
        result[2] = indexData[0];
        result[3] = indexData[1];
        result[4] = indexData[2];
        result[5] = indexData[3];

        // The next 4 bytes are the page address
        byte[] addressData = page.addressData();
        result[6] = addressData[0];
        result[7] = addressData[1];
        result[8] = addressData[2];
        result[9] = addressData[3];

        // The next 2 bytes are the size
        int size = page.data.length;
        result[10] = (byte)((size >> 8) & 0xff);
        result[11] = (byte)(size & 0xff);

        // The rest of the bytes are the first part of the data
        int dataLength = (8 > size) ? size : 8;
        // For a full 256-byte page, bytes 0–7 ride in this header and sendNextPage starts the data
        // channel at offset 8; a page shorter than 8 bytes leaves the rest of the packet zero.
        System.arraycopy(page.data, 0, result, 12, dataLength);

        return result;
    }



    void sendControlPointData(byte[] data)
    {
        connection.sendControlPointData(data);

        if(data == rebootCommand) return;

        // Restarting replaces any pending timer, so the timeout measures time since the latest
        // command.
        startTimeoutTimer(2);
    }

    public void abort()
    {
        // Returning to none turns later replies and retries into no-ops; pages and counters are
        // left as they are.
        state = ControlState.none;
        cancelTimeoutTimer();
    }

    // For the first few errors, this method will reset the uploader and restart the uploading process
    // After a certain number of tries, this will give up.
    void retry() {

        // After abort, or before upload, there is nothing to retry.
        if(state == ControlState.none) return;

        cancelTimeoutTimer();

        // In some cases, we try to fix a broken upload using a retry. But we don't want to try the same thing over and over,  so we limit the number of retries that we will do.
        retryCount++;
        EPGLibLogger.log(TAG, "retry: " + retryCount);

        // The limit counts consecutive failures, because each pageLoaded sets retryCount back to
        // 0; the fourth failure in a row gives up.
        if (retryCount <= 3) {
            // Rewinds to the first page without a pageLoaded reply, so pages sent but not
            // confirmed are sent again after the new reset.
            nextPage = sendCount;
            sendReset();
        }
        else
        {
            abort();
            connection.informDFUCompleted(false, "Exceded number of retries.");
        }

    }

    // This starts uploading of the firwmare. Pass the uploader a byte array of firmware.
    public void upload(byte[] fw) {

        createPages(fw);

        if(firmwarePages == null)
        {
            connection.informDFUCompleted(false, "Firmware pages is null.");
            EPGLibLogger.log(TAG, "firmware pages is null");
            return;
        }
        nextPage = 0;
        sendCount = 0;
        retryCount = 0;
        // Starts the handshake; the reset status reply moves the machine on to begin.
        sendReset();


    }

    void sendReset()
    {
        EPGLibLogger.log(TAG, "sending reset");
        sendControlPointData(resetCommand);
        state = ControlState.reset;
    }

    void sendBegin() {
        EPGLibLogger.log(TAG, "sending begin");
        sendControlPointData(beginUploadCommand);

    }

    void sendNextPage() {
        FirmwarePage page = firmwarePages.get(nextPage);

        EPGLibLogger.log(TAG, "sendNextPage: send next page command");
        sendControlPointData(nextPageCommand(page));
        // Bytes 0–7 went in the header. For 256 bytes the loop sends 12 full packets from offsets
        // 8 to 228, ending at 248, and the remainder check sends the last 8 bytes.
        int i = 8;
        while (i <= page.data.length - packetSize) {
            byte[] buf = new byte[packetSize];
            System.arraycopy(page.data, i, buf, 0, packetSize);
            connection.sendSTMFWData(buf);
            i += packetSize;
        }

            if(i < page.data.length)
            {
                byte[] buf = new byte[page.data.length - i];
                System.arraycopy(page.data, i, buf, 0, page.data.length - i);
                connection.sendSTMFWData(buf);
            }

            EPGLibLogger.log(TAG, "page sent");

        // Advanced as soon as the page is sent, not when it is confirmed.
        nextPage++;
    }

    void runControlLoop() {
        switch(state)
        {
            case reset:
                sendBegin();
                state = ControlState.begin;
                break;
            case begin:
                // Entering sendPage first lets pageLoaded replies drive the loop. Sending two
                // pages here keeps up to two outstanding, and each pageLoaded then sends one more;
                // with a single page only one is sent.
                state = ControlState.sendPage;
                sendNextPage();
                if(nextPage < firmwarePages.size()) sendNextPage();
                break;
            case sendPage:
                // Once every page has been sent, further pageLoaded replies only raise sendCount
                // toward the total.
                if(nextPage < firmwarePages.size())
                {
                    EPGLibLogger.log(TAG, "send next page");
                    sendNextPage();
                }
                break;
            default:
                EPGLibLogger.log(TAG, "Unexpected state");
                break;
        }
    }

    protected void onTimeout() {
        EPGLibLogger.log(TAG, "Timeout.");
        // Didn't work. Start it over again
        retry();
    }

    public void dataReceived(byte[] bytes) {

        // Replies after abort or before upload are ignored.
        if (state == ControlState.none) return;


        // A null reply counts as a failed step, while an empty array decodes to Null and is only
        // logged.
        if(bytes == null)
        {
            EPGLibLogger.log(TAG, "Received blank data.");
            retry();
            return;
        }

        // Read the status from the bytes.
        V2Status status = new V2Status();
        status.setBytes(bytes);

        switch(status.statusCode)
        {
            case error:
                V2Status.ErrorCode errorCode = status.errorCode;
                int errorSubCode = -1;
                int loadingPage = -1;
                // Error detail is optional: byte 2 and the big-endian page number in bytes 3–6 are
                // read only when at least 7 bytes arrived; otherwise both are logged as -1.
                if(status.rawBytes.length >= 7) {
                    errorSubCode = (status.rawBytes[2] & 0xff);
                    loadingPage = (((status.rawBytes[3] & 0xff) << 24) | ((status.rawBytes[4] & 0xff) << 16) | ((status.rawBytes[5] & 0xff) << 8) | (status.rawBytes[6] & 0xff));
                }
                EPGLibLogger.log(TAG, String.format("Error received: %s. Load State: %d. While Loading page %d.", errorCode, errorSubCode, loadingPage));
                retry();
                return;
            case pageLoaded:
                // Each confirmed page counts once, and progress is sendCount over the total; for
                // example, 3 of 12 pages gives 25.0%.
                sendCount++;
                // More room for recovery
                retryCount = 0;
                double percentComplete = (double) sendCount / firmwarePages.size() * 100.0;
                connection.informDFUStatusUpdate(String.format("Page # %d, %d%%", sendCount, (int) percentComplete), percentComplete);
                if(sendCount < firmwarePages.size())
                {
                    if(state == ControlState.sendPage)
                    {
                        runControlLoop();
                    }
                    else
                    {
                        EPGLibLogger.log(TAG, "page loaded received in unexpected state: " + state);
                    }
                }
                else if(sendCount == firmwarePages.size())
                {
                    EPGLibLogger.log(TAG, "Completed! " + sendCount + " - " + firmwarePages.size());
                    // abort runs first so the timer from the last page send cannot fire a retry
                    // after success.
                    abort();
                    connection.informDFUCompleted(true, "Upload completed successfully.");
                }
                break;
            case reset:
                // A status only advances the machine in the state that expects it; an out-of-order
                // reply is logged and leaves any running timeout in place.
                if(state == ControlState.reset)
                {
                    runControlLoop();
                }
                else
                {
                    EPGLibLogger.log(TAG, "Reset status in unexpected state: " + state);
                }
                break;
            case ready:
                // ready answers the begin command and releases the first pages.
                if(state == ControlState.begin)
                 {
                     runControlLoop();
                }
                else
                 {
                    EPGLibLogger.log(TAG, "ready status in unexpected state: " + state);
                }
                break;
                // success and Null are only logged.
                default:
                EPGLibLogger.log(TAG, "cannot handle status " + status.statusCode);
                break;
        }
    }

}
