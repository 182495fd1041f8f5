package com.telverio.epglib.DFU;

import com.telverio.epglib.EPGLibLogger;

import java.util.Arrays;

public class STM32UploadV1 extends STM32Upload {

    static final String TAG = "STM32UploadV1";

    private DFUPeripheral connection;

    static final byte ACK = (byte)0x79;
    static final byte NACK = (byte)0x1f;

    static final int packetSize = 20;

    public STM32UploadV1(DFUPeripheral connection) {
        this.connection = connection;
    }

    // The uploader is a state machine that always knows what to do next based on what has
    // already been sent and what has been received. Here we store the current state.
    public enum State {
        IDLE,
        INITIALIZING_BOOTLOADER,
        ERASE_PAGE_CMD_SENT,
        ERASE_PAGE_INDEX_SENT,
        ADDR_CMD_SENT,
        ADDR_SENT,
        WRITING_DATA,
        GET_SENT;
    }
    State state = State.IDLE;

    // The next page to be sent
    int nextPage = 0;

    // The number of pages that have already been sent
    int sendCount = 0;

    public void upload(byte[] firmware) {
        createPages(firmware);
        if(firmwarePages == null) {
            connection.informDFUCompleted(false, "Firmware pages is null.");
            return;
        }
        nextPage = 0;
        sendCount = 0;
        sendInit();
    }

    // This interrupts the upload. It is like a panic stop button.
    public void abort() {
        closeOut();
    }

    public void dataReceived(byte[] data) {
        if(data == null) return;
        if(data.length == 0) {            closeOut();
            connection.informDFUCompleted(false, "empty data");
            return;
        }

        for(byte b : data) {
            readByte(b);
        }
    }

    // This starts up where ever we left off if the upload has been interrupted for some reason.
    // The state will still be saved unless something reset it.
    public void resume() {
        nextPage = sendCount;
        sendInit();
    }


    private void sendDataToEPG(byte[] value) {
        connection.sendUARTRxData(value);
    }

    // Step 1: Before sending any data we must send an initialization command (0x7f)
    private void sendInit() {
        byte[] b1 = {0x7f};
        startTimeoutTimer(2);
        sendDataToEPG(b1);
        state = State.INITIALIZING_BOOTLOADER;
        EPGLibLogger.log(TAG, "Init command sent.");

    }

    // Step 2: To erase a page we first send the extended erase command (0x44 and its complement).
    private void sendErasePageCmd() {
        byte[] b = {0x44, (byte)0xBB};
        sendDataToEPG(b);
    }

    // step 3: We have to follow up the erase command with the index of the page we wish to erase
    // and a checksum.
    private void erasePage(FirmwarePage page) {
        byte[] bytes = new byte[5];

        byte[] indexData = page.indexData();
        bytes[0] = indexData[0];
        bytes[1] = indexData[1];
        bytes[2] = indexData[2];
        bytes[3] = indexData[3];
        bytes[4] = (byte)(bytes[0]^bytes[1]^bytes[2]^bytes[3]);

        sendDataToEPG(bytes);
    }

    // Step 4: Again we send the command to go to the next part: write memory (0x31 and its complement)
    private void sendAddressCmd() {
        byte[] b = {0x31, (byte)0xCE};
        sendDataToEPG(b);
    }

    // Step 5: We send the address of the next page with a checksum
    private void sendAddress(FirmwarePage page) {
        byte[] bytes = new byte[5];

        byte[] addressData = page.addressData();
        bytes[0] = addressData[0];
        bytes[1] = addressData[1];
        bytes[2] = addressData[2];
        bytes[3] = addressData[3];
        bytes[4] = (byte)(bytes[0]^bytes[1]^bytes[2]^bytes[3]);

        sendDataToEPG(bytes);
    }

    // Step 6: We send the data.
    private void writeData(FirmwarePage page) {
        int length = page.data.length + 2;
        byte[]data = new byte[length];

        data[0] = (byte)(page.data.length-1);

        // Put the firwmare data into a buffer before sending it.
        for(int i = 0; i < page.data.length; i++) {
            data[i+1] = page.data[i];
        }
        data[page.data.length+1] = page.checksum();

        // Because there are limits to the size of each transmission through Bluetooth,
        // the data has to be broken up into several pieces
        int i = 0;
        while(i <= length - packetSize) {
            byte[] buf = Arrays.copyOfRange(data, i, i + packetSize);
            sendDataToEPG(buf);
            i += packetSize;
        }

        // After sending each of the larger pieces, we send whatever is left over
        if(i < length) {
            byte[] buf = Arrays.copyOfRange(data, i, length);
            sendDataToEPG(buf);
        }
    }

    // We erase another page of eeprom
    private void eraseNextPage() {
        FirmwarePage page = firmwarePages.get(nextPage);
        sendErasePageCmd();

        erasePage(page);
        startTimeoutTimer(2);
        EPGLibLogger.log(TAG, String.format("Erasing page %d", nextPage + 1));

    }

    // We send the next page of firmware
    private void sendNextPage() {
        FirmwarePage page = firmwarePages.get(nextPage);

        sendAddressCmd();
        sendAddress(page);
        writeData(page);

        EPGLibLogger.log(TAG, String.format("Writing page %d", nextPage + 1));

        nextPage++;
        startTimeoutTimer(2.0);
    }

    // Whenever any data is received from the EPG, this executes to process each byte.
    private void readByte(byte b) {
        if (b == NACK) {
            State currentState = state;
            closeOut();
            connection.delegate.onDFUCompleted(connection, false, String.format("NACK received during state %s", currentState.toString()));
        } else if (b == ACK) {
            switch (state) {
                case ADDR_CMD_SENT:
                    state = State.ADDR_SENT;
                    break;
                case ADDR_SENT:
                    state = State.WRITING_DATA;
                    break;
                case ERASE_PAGE_CMD_SENT:
                    state = State.ERASE_PAGE_INDEX_SENT;
                    break;
                case ERASE_PAGE_INDEX_SENT:
                    cancelTimeoutTimer();
                    sendNextPage();
                    state = State.ADDR_CMD_SENT;
                    break;
                case INITIALIZING_BOOTLOADER:
                    cancelTimeoutTimer();
                    eraseNextPage();
                    state = State.ERASE_PAGE_CMD_SENT;
                    break;
                case WRITING_DATA:
                    sendCount++;
                    double percentComplete = (double) sendCount / firmwarePages.size() * 100.0;
                    String message = String.format("Page # %d, %d %%", sendCount, (int)percentComplete);
                    connection.delegate.onDFUStatusUpdate(connection, message, percentComplete);
                    EPGLibLogger.log(TAG, String.format("Percent complete: %d, Page : %d", (int) percentComplete, sendCount));
                    if (sendCount < firmwarePages.size()) {
                        cancelTimeoutTimer();
                        eraseNextPage();
                        state = State.ERASE_PAGE_CMD_SENT;
                    } else if (sendCount == firmwarePages.size()) {
                        closeOut();
                        connection.delegate.onDFUCompleted(connection, true, "Download completed successfully.");
                    }
                    break;
                default:
                    State currentState = state;
                    closeOut();
                    connection.delegate.onDFUCompleted(connection, false, String.format("Unexpected state reached: %s.", currentState.toString()));
                    break;
            }
        } else {
            State currentState = state;
            closeOut();
            connection.delegate.onDFUCompleted(connection, false, String.format("Unexpected data received: %s while %s.", b, currentState.toString()));
        }
    }

    protected void onTimeout() {
        closeOut();
        connection.delegate.onDFUCompleted(connection, false, "Timeout");
    }

    private void closeOut() {
        state = State.IDLE;
        cancelTimeoutTimer();
    }
}
