// Stand-in for the phone's Bluetooth LE controller features, for runs under Robolectric.
package com.telverio.standin.phone;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * A stand-in for the phone's Bluetooth LE controller, its feature list: a controller that can
 * advertise several sets at once also filters and batches scans in hardware, as the phones that
 * host the units do. Robolectric's adapter answers only the first of these (settable) and reports
 * the other two absent. Use with {@code @Config(shadows = ShadowLeControllerFeatures.class)}.
 */
@Implements(BluetoothAdapter.class)
public class ShadowLeControllerFeatures extends ShadowBluetoothAdapter {

    /**
     * Both features follow the multiple-advertisement setting; on Android each is a separate
     * controller feature.
     */
    @Implementation
    protected boolean isOffloadedFilteringSupported() {
        return isMultipleAdvertisementSupported();
    }

    @Implementation
    protected boolean isOffloadedScanBatchingSupported() {
        return isMultipleAdvertisementSupported();
    }
}
