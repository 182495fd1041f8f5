package telverio.com.telverio.bluetooth;

import telverio.com.telverio.AppRig;

/**
 * Kept only for DfuFragmentTest, which calls BleRig.reset(): the test support is AppRig. Once that
 * test calls AppRig itself, this file goes.
 */
public class BleRig {

    /** A fresh process on a prepared phone, recording the app's events (AppRig.events). */
    public static void reset() {
        AppRig.resetRecordingEvents();
    }
}
