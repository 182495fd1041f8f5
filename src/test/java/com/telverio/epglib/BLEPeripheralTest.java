/*
 * Robolectric tests of the BLE layer against UpdateModeUnit and ThighCuffUnit units that
 * advertise, connect and answer writes. BLE work runs on the looper of BLEThread's handler, so
 * each test drives it explicitly: bleRuns runs the tasks already due there, secondPasses first
 * moves the clock by a second so the once-a-second signal work and timeouts fall due, and
 * StandInUnit.settle or pass, which also advances time, lets the exchange complete. Listeners
 * append to the shared events list, and each test compares that list with the exact expected
 * order.
 */
package com.telverio.epglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import com.telverio.epglib.DFU.DFUPeripheral;
import com.telverio.standin.dfu.StandInUnit;
import com.telverio.standin.dfu.ThighCuffUnit;
import com.telverio.standin.dfu.UpdateModeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEPeripheralTest {
    /**
     * Listener output in arrival order; tests assert on the whole list, so an extra or missing
     * callback fails them.
     */
    final List<String> events = new ArrayList<>();

    @After
    public void offAir() {
        StandInUnit.offAir();
    }

    /**
     * idle runs every task already due on that looper without moving the clock; delayed tasks wait
     * for secondPasses.
     */
    static void bleRuns() {
        ((ShadowLooper) Shadow.extract(BLEThread.handler().getLooper())).idle();
    }

    static void secondPasses() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        bleRuns();
    }

    @Test
    public void scannerKeepsUnitsOfItsServicesAveragesTheirSignalAndDropsTheSilent() {
        UpdateModeUnit near = new UpdateModeUnit("C0:FF:EE:00:05:01", UpdateModeUnit.Layout.STM);
        UpdateModeUnit far = new UpdateModeUnit("C0:FF:EE:00:05:02", UpdateModeUnit.Layout.STM);
        ThighCuffUnit other = new ThighCuffUnit("C0:FF:EE:00:05:03");
        // far is heard, but its -125 signal keeps it out of the discoveries, and other advertises
        // a service outside the filter, so only near is listed.
        far.rssi = -125;
        BLEPeripheralScanner scanner = new BLEPeripheralScanner(new ParcelUuid[] {DFUPeripheral.DFUServiceUUID});
        scanner.discoveriesUpdatedListener = s -> events.add("discoveries " + s.getDiscoveries().size());
        scanner.rssiUpdatedListener = s -> events.add("rssi " + s.getDiscoveries().get(0).getRSSI());
        scanner.startScan();
        bleRuns();
        near.advertise();
        far.advertise();
        other.advertise();
        // Delivers the three advertisements queued on the BLE looper.
        bleRuns();
        assertEquals(1, scanner.getDiscoveries().size());
        assertEquals("C0:FF:EE:00:05:01", scanner.getDiscoveries().get(0).deviceID);

        far.stopAdvertising();
        other.stopAdvertising();
        // Two advertisements from near, at -63 and then -60, both within the same second.
        near.rssi = -63;
        StandInUnit.air();
        near.rssi = -60;
        StandInUnit.air();
        bleRuns();
        secondPasses();                 // (-63 + -60) / 2, truncated
        near.stopAdvertising();
        secondPasses();                 // nothing heard for a second: dropped
        // The list shows no rssi update before the one-second tick, and that the drop is reported
        // as a discoveries update.
        assertEquals(List.of("discoveries 1", "discoveries 1", "rssi -61", "discoveries 0"), events);
        scanner.stopScan();
    }

    /** A caller's own peripheral, as DFUPeripheral and L300Peripheral are: it finds the UART pipes. */
    static class UartPeripheral extends BLEPeripheral {
        /**
         * These stay null until discovery finds a service carrying the UART Rx characteristic; the
         * tests write only after settle, by which time they are set.
         */
        BluetoothGattCharacteristic rx, tx;
        final List<byte[]> received = new ArrayList<>();

        UartPeripheral(StandInUnit unit) {
            super(RuntimeEnvironment.getApplication(), unit.device);
        }

        @Override
        protected void onDiscoverServices(int status) {
            // mBluetoothGatt is the client that connect opened; if several services carry Rx, the
            // last one wins.
            for (BluetoothGattService s : mBluetoothGatt.getServices()) {
                if (s.getCharacteristic(DFUPeripheral.UARTRxUUID.getUuid()) != null) {
                    rx = s.getCharacteristic(DFUPeripheral.UARTRxUUID.getUuid());
                    // Tx is taken from the same service as Rx.
                    tx = s.getCharacteristic(DFUPeripheral.UARTTxUUID.getUuid());
                }
            }
        }

        @Override
        protected void onCharacteristicsChanged(BluetoothGattCharacteristic c, byte[] data) {
            // Keeps each notification's bytes in arrival order.
            received.add(data);
        }
    }

    @Test
    public void peripheralConnectsAndWritesInTheOrderGivenOneAtATime() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:06:01", UpdateModeUnit.Layout.UART);
        UartPeripheral p = new UartPeripheral(unit);
        p.AddNotificationsEnabledListener((caller, c, on) -> events.add("notifications " + on));
        // Discovery starts from inside the connect callback, so the UART pipes exist once the next
        // settle returns.
        p.connect((caller, result) -> {
            events.add("connect " + result.code);
            p.mBluetoothGatt.discoverServices();
        });
        StandInUnit.settle();
        // Enabling notifications on tx is queued ahead of the three writes; the single
        // notifications event shows it completed.
        p.setNotificationsEnabled(p.tx, true);
        // sync, extended erase of page 5: each answered only if it came after the one before
        p.writeToCharacteristic(p.rx, new byte[] {0x7F});
        p.writeToCharacteristic(p.rx, new byte[] {0x44, (byte) 0xBB});
        p.writeToCharacteristic(p.rx, new byte[] {0, 0, 0, 5, 5});
        StandInUnit.settle();

        assertEquals(List.of("connect SUCCESS", "notifications true"), events);
        assertTrue(p.getNotificationsEnabled(p.tx));
        // Three answers show that each write went out only after the one before had completed.
        assertEquals(3, p.received.size());
        // Every answer is the same single byte.
        for (byte[] answer : p.received) assertArrayEquals(new byte[] {0x79}, answer);
        p.disconnect();
        StandInUnit.settle();
        assertFalse(p.connected());
    }

    @Test
    public void connectingToAUnitThatIsAwayTimesOutAfterTwoSeconds() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:06:02", UpdateModeUnit.Layout.STM);
        // powerLoss keeps the unit from answering, so connect can end only by its timeout.
        unit.powerLoss();
        BLEPeripheral p = new BLEPeripheral(RuntimeEnvironment.getApplication(), unit.device);
        p.connect((caller, result) -> events.add("connect " + result.code));
        // 1750 ms is short of the two-second timeout and the 500 ms that follow pass it, placing
        // the timeout within that half second.
        StandInUnit.pass(Duration.ofMillis(1750));
        assertEquals(List.of(), events);
        StandInUnit.pass(Duration.ofMillis(500));
        assertEquals(List.of("connect TIMEOUT"), events);
        assertFalse(p.connected());
    }

    @Test
    public void aConnectionAttemptThatFailsIsReportedOnceAndItsClientClosed() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:06:03", UpdateModeUnit.Layout.STM);
        BLEPeripheral p = new BLEPeripheral(RuntimeEnvironment.getApplication(), unit.device);
        ShadowBluetoothDevice device = Shadow.extract(unit.device);
        device.setShouldThrowSecurityExceptions(true);               // no BLUETOOTH_CONNECT yet
        // The SecurityException is reported to the listener as FAILURE instead of reaching the
        // caller.
        p.connect((caller, result) -> events.add("not allowed " + result.code));
        StandInUnit.settle();
        device.setShouldThrowSecurityExceptions(false);
        unit.powerLoss();
        p.connect((caller, result) -> events.add("away " + result.code));
        // 2250 ms passes the two-second timeout; the assertion then shows the timed-out client was
        // closed.
        StandInUnit.pass(Duration.ofMillis(2250));
        assertTrue(Shadow.<ShadowBluetoothGatt>extract(p.mBluetoothGatt).isClosed());
        // The unit is still off, so this attempt stays pending until the status 133 callback below
        // ends it.
        p.connect((caller, result) -> events.add("refused " + result.code));
        StandInUnit.settle();
        // Kept because a later connect replaces mBluetoothGatt.
        BluetoothGatt refused = p.mBluetoothGatt;
        // Calls the peripheral's own GATT callback directly, with a status other than success and
        // a disconnected state.
        p.gattCallback.onConnectionStateChange(refused, 133, BluetoothProfile.STATE_DISCONNECTED);   // the stack gives up
        StandInUnit.settle();
        assertTrue(Shadow.<ShadowBluetoothGatt>extract(refused).isClosed());
        unit.powerOn();
        // After power returns a fresh connect succeeds, so none of the failed attempts left state
        // that blocks the next one.
        p.connect((caller, result) -> events.add("back " + result.code));
        StandInUnit.pass(Duration.ofMillis(2250));
        // Each attempt is reported exactly once, through its own listener.
        assertEquals(List.of("not allowed FAILURE", "away TIMEOUT", "refused FAILURE", "back SUCCESS"), events);
    }

    @Test
    public void writesLeftQueuedAtADisconnectHoldUpNoWriteAfterReconnecting() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:06:04", UpdateModeUnit.Layout.UART);
        UartPeripheral p = new UartPeripheral(unit);
        p.connect((caller, result) -> p.mBluetoothGatt.discoverServices());
        StandInUnit.settle();
        // Two writes are still pending when disconnect is called.
        p.writeToCharacteristic(p.rx, new byte[] {0x7F});
        p.writeToCharacteristic(p.rx, new byte[] {0x7F});
        p.disconnect();
        StandInUnit.settle();
        p.connect((caller, result) -> events.add("connect " + result.code));
        StandInUnit.settle();
        p.writeToCharacteristic(p.rx, new byte[] {0x44, (byte) 0xBB});
        StandInUnit.settle();
        // Only one connect event, because the first connect's listener adds nothing.
        assertEquals(List.of("connect SUCCESS"), events);
        // The last bytes written on the new client belong to this write, so nothing queued before
        // the disconnect was sent on it or held it back.
        assertArrayEquals(new byte[] {0x44, (byte) 0xBB}, Shadow.<ShadowBluetoothGatt>extract(p.mBluetoothGatt).getLatestWrittenBytes());
    }

    @Test
    public void stoppingAScanAfterBluetoothWentOffEndsItsSignalUpdates() {
        UpdateModeUnit near = new UpdateModeUnit("C0:FF:EE:00:05:04", UpdateModeUnit.Layout.STM);
        BLEPeripheralScanner scanner = new BLEPeripheralScanner(new ParcelUuid[] {DFUPeripheral.DFUServiceUUID});
        scanner.rssiUpdatedListener = s -> events.add("rssi");
        scanner.startScan();
        bleRuns();
        near.advertise();
        // near is now discovered, so while scanning an rssi update would fall due each second.
        bleRuns();
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setBleScanAlwaysAvailable(false);
        // Bluetooth is turned off, with scanning while off also disallowed, before the scan is
        // stopped.
        adapter.setEnabled(false);
        scanner.stopScan();
        bleRuns();
        secondPasses();
        // Two seconds of ticks with no rssi event show that stopScan also ended the periodic
        // signal updates.
        secondPasses();
        adapter.setEnabled(true);
        adapter.setBleScanAlwaysAvailable(true);
        assertEquals(List.of(), events);
    }
}
