package com.telverio.epglib.DFU;

import com.telverio.epglib.BLEThread;

import java.util.ArrayList;
import java.util.List;

// This is a parent class that contains all the things that are common to the
// Uploader version 1 and uploader version 2.
public class STM32Upload {

    // Firmware bytes are sent to the eeprom page by page. This is the size of each page (bytes)
    public static final int pageSize = 256;

    // The pages of firmware to be uploaded
    protected List<FirmwarePage> firmwarePages = null;

    // We use a timeout timer keep track of how long we have been waiting for a reply from the EPG.
    // If too much time passes without a reply, onTimeout is called.
    protected BLEThread.TimerHandle timeoutTimerHandle = null;

    // The HexConverter produces firmwareSections. We take those sections and group them
    // into pages.  These pages are what will go out to the eeprom of the MCU
    // Pages stay null if the firmware is missing or not valid hex.
    public void createPages(byte[] firmware) {
        firmwarePages = null;
        if(firmware == null) return;

        List<FirmwareDataSection> firmwareSections = HexConverter.Convert(firmware);
        if(firmwareSections == null) return;

        firmwarePages = new ArrayList<FirmwarePage>();

        for(FirmwareDataSection section : firmwareSections) {
            firmwarePages.addAll(section.pages());
        }
    }

    protected void onTimeout() {

    }

    protected void startTimeoutTimer(double duration) {
        if(timeoutTimerHandle != null) timeoutTimerHandle.cancel();

            timeoutTimerHandle = BLEThread.startOneShotTimer((long) (duration * 1000), h -> {
                if (timeoutTimerHandle == null) return;
                timeoutTimerHandle = null;
                onTimeout();
            });
    }

    protected void cancelTimeoutTimer() {
        if(timeoutTimerHandle != null) {
            timeoutTimerHandle.cancel();
            timeoutTimerHandle = null;
        }
    }

    public void upload(byte[] firmwareData) {}

    public void dataReceived(byte[] value) {}

    public void abort() {}

    public void exitDFUMode() {}


}
