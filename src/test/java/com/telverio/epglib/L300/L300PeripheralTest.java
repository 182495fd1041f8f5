package com.telverio.epglib.L300;

import static org.junit.Assert.assertEquals;

import android.os.ParcelUuid;

import com.telverio.epglib.BLEPeripheralScanner;
import com.telverio.epglib.EPGResult;
import com.telverio.epglib.ScannedPeripheral;
import com.telverio.standin.dfu.StandInUnit;
import com.telverio.standin.dfu.ThighCuffUnit;
import com.telverio.standin.dfu.UpdateModeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class L300PeripheralTest {
    final List<EPGResult.ResultCode> found = new ArrayList<>();

    @After
    public void offAir() {
        StandInUnit.offAir();
    }

    @Test
    public void peripheralFindsTheCentralInfoCharacteristicAndItsWriteReachesTheUnit() {
        ThighCuffUnit cuff = new ThighCuffUnit("C0:FF:EE:00:07:0A");
        cuff.advertise();
        // The scan keeps only units advertising service 0xF000.
        BLEPeripheralScanner scanner = new BLEPeripheralScanner(new ParcelUuid[] {new ParcelUuid(L300.UUIDFromID(0xF000))});
        scanner.startScan();
        StandInUnit.settle();
        L300Peripheral cuffLink = new L300Peripheral(RuntimeEnvironment.getApplication(), scanner.getDiscoveries().get(0));
        cuffLink.connect((caller, connected) -> cuffLink.discoverServices((p, result) -> {
            found.add(result.code);
            p.writeToCentralDataCharacteristic(new byte[] {0, 0, 8, 0, 0, (byte) 0xD1});   // node position 8
            return Unit.INSTANCE;
        }));
        StandInUnit.settle();

        assertEquals(List.of(EPGResult.ResultCode.SUCCESS), found);
        assertEquals("C0:FF:EE:00:07:0B", cuff.updateMode.device.getAddress());
    }

    @Test
    public void discoveryTimesOutOnAUnitWithoutTheCentralInfoCharacteristic() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:07:0C", UpdateModeUnit.Layout.STM);
        // Wraps the unit's device directly, without a scan.
        L300Peripheral link = new L300Peripheral(RuntimeEnvironment.getApplication(), new ScannedPeripheral(unit.device));
        link.connect((caller, connected) -> link.discoverServices((p, result) -> {
            found.add(result.code);
            return Unit.INSTANCE;
        }));
        // No result by 1750 ms but TIMEOUT by 2250 ms, so discovery waits between these before
        // giving up.
        StandInUnit.pass(Duration.ofMillis(1750));
        assertEquals(List.of(), found);
        StandInUnit.pass(Duration.ofMillis(500));
        assertEquals(List.of(EPGResult.ResultCode.TIMEOUT), found);
    }
}
