/*
 * Robolectric tests of the firmware update path: each test builds an Intel HEX file from a
 * generated image, connects a DFUPeripheral to an UpdateModeUnit in the STM or UART layout, runs
 * discovery and calls beginDFU from inside those callbacks. The delegate records every progress
 * percentage and the final outcome, and the unit's flash map, keyed by page start address, shows
 * which pages were written. Setting cancelAtFirstPage makes the delegate cancel from the first
 * progress report.
 */
package com.telverio.epglib.DFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telverio.epglib.EPGResult;
import com.telverio.standin.dfu.StandInUnit;
import com.telverio.standin.dfu.UpdateModeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DFUPeripheralTest {
    final List<Double> progress = new ArrayList<>();
    final List<String> outcome = new ArrayList<>();
    /**
     * Read by the delegate on every status update, so it must be set before startUpdate.
     */
    boolean cancelAtFirstPage = false;

    @After
    public void offAir() {
        StandInUnit.offAir();
    }

    /** Intel-HEX text: a type-04 record for the upper address, data records of 16 bytes, end. */
    static String hex(int upper, int offset, byte[] image) {
        // The type-04 record gives the upper 16 address bits, e.g. 0x0800 with offset 0x0000 puts
        // the data at 0x08000000.
        StringBuilder s = new StringBuilder(record(4, 0, new byte[] {(byte) (upper >> 8), (byte) upper}));
        for (int i = 0; i < image.length; i += 16) {
            // The last line holds the remainder, e.g. 598 bytes give 37 lines of 16 bytes and one
            // of 6.
            byte[] line = java.util.Arrays.copyOfRange(image, i, Math.min(i + 16, image.length));
            // Addresses are printed as four hex digits, so offset + i must stay below 0x10000.
            s.append(record(0, offset + i, line));
        }
        // Type-01 end-of-file record with no data.
        return s.append(record(1, 0, new byte[0])).toString();
    }

    static String record(int type, int address, byte[] data) {
        StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        // The checksum covers the count, both address bytes, the type and every data byte.
        int sum = data.length + (address >> 8) + (address & 0xFF) + type;
        for (byte b : data) {
            s.append(String.format("%02X", b));
            // & 0xFF reads the byte as unsigned; without it, a byte such as 0xC8 would lower the
            // sum.
            sum += b & 0xFF;
        }
        // Two's complement of the low byte, e.g. a sum of 0x1A gives 0xE6, so all bytes of the
        // record add up to 0 mod 256.
        return s.append(String.format("%02X\r\n", (-sum) & 0xFF)).toString();
    }

    static byte[] image(int length) {
        byte[] image = new byte[length];
        // Byte i is (7i + 3) mod 256, so neighbouring bytes differ and a page written at the wrong
        // place fails the comparisons.
        for (int i = 0; i < length; i++) image[i] = (byte) (i * 7 + 3);
        return image;
    }

    DFUPeripheral startUpdate(UpdateModeUnit unit, byte[] hexFile) {
        DFUPeripheral dfu = new DFUPeripheral(RuntimeEnvironment.getApplication(), unit.device);
        dfu.delegate = new DFUPeripheral.IDelegate() {
            @Override public void onDFUStatusUpdate(DFUPeripheral p, String stage, double percent) {
                progress.add(percent);
                // cancelDFU is called from inside the progress callback.
                if (cancelAtFirstPage) p.cancelDFU();
            }
            @Override public void onDFUCompleted(DFUPeripheral p, Boolean success, String description) {
                outcome.add(success + " " + description);
            }
        };
        dfu.connect((p, result) -> {
            // Each step starts only after the previous one succeeds: connect, then discovery, then
            // beginDFU; a failure is recorded with its code instead.
            if (result.code == EPGResult.ResultCode.SUCCESS) dfu.discoverServices((d, found) -> {
                if (found.code == EPGResult.ResultCode.SUCCESS) dfu.beginDFU(hexFile);
                else outcome.add("discovery " + found.code);
            });
            else outcome.add("connect " + result.code);
        });
        // The whole update runs within settle, so the outcome is already recorded when this
        // returns.
        StandInUnit.settle();
        return dfu;
    }

    @Test
    public void stmLayoutUploadsEveryPageThenResetRestartsTheUnit() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:00:01", UpdateModeUnit.Layout.STM);
        // 598 bytes span three pages of 256, 256 and 86 bytes.
        byte[] image = image(598);
        DFUPeripheral dfu = startUpdate(unit, hex(0x0800, 0x0000, image).getBytes());

        assertEquals(List.of("true Upload completed successfully."), outcome);
        assertEquals(100.0, progress.get(progress.size() - 1), 0.0);
        // Pages are keyed by start address, 0x100 apart.
        assertEquals(List.of(0x08000000, 0x08000100, 0x08000200), new ArrayList<>(unit.flash.keySet()));
        byte[] last = unit.flash.get(0x08000200);
        assertEquals(88, last.length);   // 86 bytes padded to a multiple of 4 with 0xFF
        assertArrayEquals(java.util.Arrays.copyOfRange(image, 512, 598), java.util.Arrays.copyOf(last, 86));
        assertEquals((byte) 0xFF, last[87]);

        // resetChip is called after the delegate has reported success.
        dfu.resetChip();
        StandInUnit.settle();
        assertTrue(unit.restarted);
    }

    @Test
    public void uartLayoutErasesThenWritesEachPageThroughTheBootloader() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:00:02", UpdateModeUnit.Layout.UART);
        // 300 bytes make two pages of 256 and 44 bytes, so progress is reported at 50 and 100
        // percent.
        byte[] image = image(300);
        // Upper address 0x0801 places the image at 0x08010000.
        startUpdate(unit, hex(0x0801, 0x0000, image).getBytes());

        assertEquals(List.of("true Download completed successfully."), outcome);
        assertEquals(List.of(50.0, 100.0), progress);
        assertEquals(List.of(0x08010000, 0x08010100), new ArrayList<>(unit.flash.keySet()));
        assertArrayEquals(java.util.Arrays.copyOfRange(image, 256, 300), unit.flash.get(0x08010100));
        // No write was refused.
        assertEquals(0, unit.refused);
    }

    @Test
    public void aRefusedPageIsRetriedFromThatPageThreeTimesThenTheUploadFails() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:00:03", UpdateModeUnit.Layout.STM);
        unit.flashEnd = 0x08000200;     // room for two of the three pages
        // 700 bytes make three pages of 256, 256 and 188 bytes.
        startUpdate(unit, hex(0x0800, 0x0000, image(700)).getBytes());

        assertEquals(List.of("false Exceded number of retries."), outcome);
        // One progress report for each accepted page.
        assertEquals(2, progress.size());
        assertEquals(2, unit.flash.size());
        assertEquals(4, unit.refused);  // the first refusal and three retries of page 3 alone
    }

    @Test
    public void cancellingAnStmUploadAfterItsFirstPageLeavesTheLaterPagesUnwritten() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:00:04", UpdateModeUnit.Layout.STM);
        cancelAtFirstPage = true;
        // Five full pages of 256 bytes.
        startUpdate(unit, hex(0x0800, 0x0000, image(5 * 256)).getBytes());
        StandInUnit.pass(Duration.ofSeconds(3));       // no timeout takes it up again

        // A cancelled update reports no completion at all.
        assertEquals(List.of(), outcome);
        // Only the first three of the five pages reach flash, although the cancel was issued at
        // the first progress report.
        assertEquals(List.of(0x08000000, 0x08000100, 0x08000200), new ArrayList<>(unit.flash.keySet()));
    }

    @Test
    public void aOnePageImageUploadsAndAFileThatIsNotHexFailsTheUpdate() {
        UpdateModeUnit stm = new UpdateModeUnit("C0:FF:EE:00:00:05", UpdateModeUnit.Layout.STM);
        // 100 bytes fit in a single page.
        startUpdate(stm, hex(0x0800, 0x0000, image(100)).getBytes());
        assertEquals(List.of(0x08000000), new ArrayList<>(stm.flash.keySet()));
        UpdateModeUnit uart = new UpdateModeUnit("C0:FF:EE:00:00:06", UpdateModeUnit.Layout.UART);
        // Text with no HEX records yields no pages, so the update fails with the null-pages
        // message.
        startUpdate(uart, "not a hex file".getBytes());
        assertEquals(List.of("true Upload completed successfully.", "false Firmware pages is null."), outcome);
        // Nothing was written to the UART unit.
        assertTrue(uart.flash.isEmpty());
    }
}
