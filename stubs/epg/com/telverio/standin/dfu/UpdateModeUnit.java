// Stand-in for an EPG unit (a device that can't be had here), for runs under Robolectric.
package com.telverio.standin.dfu;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A stand-in for an EPG unit in firmware-update mode. It advertises the DFU service, serves the
 * DFU control point (0x1531; 0x06 there restarts it into its new firmware) and one of two upload
 * layouts: STM (control point, data and status characteristics: reset, begin, then each page as a
 * page command plus data chunks, answered with a status notification) or UART (RX/TX pipes to the
 * STM32 UART bootloader: 0x7F sync, command byte and its complement, extended erase, write memory,
 * XOR checksums, ACK 0x79 / NACK 0x1F). The pages it accepts are kept in {@link #flash}.
 */
public class UpdateModeUnit extends StandInUnit {
    public enum Layout { STM, UART }

    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    static final UUID STM_SERVICE = UUID.fromString("3e390001-7599-11e8-adc0-fa7ae01bbebc");
    static final UUID STM_CONTROL = UUID.fromString("3e390002-7599-11e8-adc0-fa7ae01bbebc");
    static final UUID STM_DATA = UUID.fromString("3e390003-7599-11e8-adc0-fa7ae01bbebc");
    static final UUID STM_STATUS = UUID.fromString("3e390004-7599-11e8-adc0-fa7ae01bbebc");
    static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final int ACK = 0x79, NACK = 0x1F;
    // STM status codes and the error codes this unit reports
    static final int RESET = 1, READY = 2, PAGE_LOADED = 3, ERROR = 5;
    static final int SENDING_BEFORE_RX = 1, PAGE_OVERRUN = 3, INCOMPLETE_PAGE = 4, NACK_RECEIVED = 7;

    public final Layout layout;
    /** Flash as written: page address to page bytes. */
    public final Map<Integer, byte[]> flash = new TreeMap<>();
    /** The unit's flash; writes outside it are refused. */
    public int flashStart = 0x08000000, flashEnd = 0x08080000;
    /** Pages refused (bad checksum, overrun, out of order, outside flash or unerased). */
    public int refused = 0;
    /** When flash holds this many pages, the unit loses power (a flat battery mid-update); -1: never. */
    public int powerLossAtPages = -1;
    /** Set once the phone restarted the unit into its new firmware. */
    public boolean restarted = false;

    private final BluetoothGattCharacteristic reply;
    // STM page in progress
    private ByteArrayOutputStream page = null;
    private int pageSum, pageIndex, pageAddress, pageSize;
    // UART bootloader
    private enum Step { SYNC, COMMAND, ERASE, ADDRESS, DATA }
    private Step step = Step.SYNC;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final Set<Integer> erased = new HashSet<>();
    private int writeAddress;

    public UpdateModeUnit(String address, Layout layout) {
        super(address, DFU_SERVICE);
        this.layout = layout;
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(characteristic(DFU_CONTROL, true));
        services.add(dfu);
        if (layout == Layout.STM) {
            BluetoothGattService stm = new BluetoothGattService(STM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            stm.addCharacteristic(characteristic(STM_CONTROL, false));
            stm.addCharacteristic(characteristic(STM_DATA, false));
            stm.addCharacteristic(reply = characteristic(STM_STATUS, true));
            services.add(stm);
        } else {
            BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart.addCharacteristic(characteristic(UART_RX, false));
            uart.addCharacteristic(reply = characteristic(UART_TX, true));
            services.add(uart);
        }
    }

    /** The unit loses power: the link drops, it stops advertising and answers nothing. */
    public void powerLoss() {
        powered = false;
        powerLossAtPages = -1;
        stopAdvertising();
        dropLink();
    }

    /** Power comes back; with its firmware unfinished the unit starts again in update mode. */
    public void powerOn() {
        powered = true;
        page = null;
        step = Step.SYNC;
        in.reset();
        advertise();
    }

    @Override
    protected void onWrite(UUID c, byte[] v) {
        if (c.equals(DFU_CONTROL) && v.length > 0 && v[0] == 6) {
            restarted = true;
            stopAdvertising();
            dropLink();
        } else if (c.equals(STM_CONTROL) && v.length > 0) {
            control(v);
        } else if (c.equals(STM_DATA)) {
            if (page == null) {
                error(SENDING_BEFORE_RX);
                return;
            }
            page.write(v, 0, v.length);
            pageDone();
        } else if (c.equals(UART_RX)) {
            for (byte b : v) uart(b & 0xFF);
        }
    }

    private void control(byte[] v) {
        switch (v[0]) {
            case 1:     // reset: drop any half-sent page
                page = null;
                notify(reply, (byte) RESET);
                break;
            case 2:     // begin
                notify(reply, (byte) READY);
                break;
            case 4:     // next page: checksum, index, address, size, first data bytes
                if (page != null) {
                    page = null;
                    error(INCOMPLETE_PAGE);
                    return;
                }
                ByteBuffer b = ByteBuffer.wrap(v);
                b.get();
                pageSum = b.get();
                pageIndex = b.getInt();
                pageAddress = b.getInt();
                pageSize = b.getShort() & 0xFFFF;
                page = new ByteArrayOutputStream();
                page.write(v, 12, Math.min(Math.min(8, pageSize), v.length - 12));
                pageDone();
                break;
            default:
                break;
        }
    }

    private void pageDone() {
        if (page.size() < pageSize) return;
        byte[] data = page.toByteArray();
        page = null;
        if (data.length > pageSize || pageSize > 256) {
            error(PAGE_OVERRUN);
        } else if (pageSum != checksum(data.length - 1, data, 0, data.length) || !inFlash(pageAddress, data.length)) {
            error(NACK_RECEIVED);
        } else {
            flash.put(pageAddress, data);
            if (flash.size() == powerLossAtPages) powerLoss();
            else notify(reply, (byte) PAGE_LOADED);
        }
    }

    private void error(int code) {
        refused++;
        notify(reply, (byte) ERROR, (byte) code, (byte) 0,
                (byte) (pageIndex >> 24), (byte) (pageIndex >> 16), (byte) (pageIndex >> 8), (byte) pageIndex);
    }

    private void uart(int b) {
        in.write(b);
        byte[] d = in.toByteArray();
        int n = d.length;
        switch (step) {
            case SYNC:
                answer(b == 0x7F, Step.COMMAND);
                break;
            // Only 0x44 and 0x31 are taken here; any other command, Get (0x00), Read Memory (0x11)
            // and Go (0x21) among them, is NACKed and the unit goes on waiting for a command,
            // whereas the STM32 UART bootloader ACKs those and carries them out.
            case COMMAND:       // command byte and its complement: 0x44 extended erase, 0x31 write memory
                if (n < 2) return;
                boolean known = (d[0] & 0xFF) == 0x44 || (d[0] & 0xFF) == 0x31;
                answer(known && ((d[0] ^ d[1]) & 0xFF) == 0xFF, (d[0] & 0xFF) == 0x44 ? Step.ERASE : Step.ADDRESS);
                break;
            case ERASE:         // N (N+1 pages), the page numbers, XOR of all
                // First bytes of 0xFFFF, 0xFFFE or 0xFFFD are the STM32 bootloader's mass and bank
                // erase codes, followed by just a checksum byte, but this stub reads them as a
                // page count: for 0xFFFF it waits for 2 + 2 × 65536 + 1 = 131075 bytes before it
                // answers at all.
                if (n < 2 || n < 2 + 2 * (((d[0] & 0xFF) << 8 | (d[1] & 0xFF)) + 1) + 1) return;
                boolean eraseOk = checksum(0, d, 0, n - 1) == d[n - 1];
                for (int i = 2; eraseOk && i < n - 1; i += 2) erased.add((d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF));
                answer(eraseOk, Step.COMMAND);
                break;
            case ADDRESS:       // 4 address bytes, XOR of them
                if (n < 5) return;
                writeAddress = ByteBuffer.wrap(d).getInt();
                answer(checksum(0, d, 0, 4) == d[4], Step.DATA);
                break;
            case DATA:          // N (N+1 bytes), the bytes, XOR of all; only erased pages take data
                if (n < (d[0] & 0xFF) + 3) return;
                // Erased pages are looked up as the write address shifted right by 8, so every
                // page here is 256 bytes (a write to 0x08000100 needs page 1 erased), while the
                // STM32 bootloader numbers pages by the part's own flash page size.
                boolean written = checksum(0, d, 0, n - 1) == d[n - 1] && inFlash(writeAddress, n - 2) && erased.contains((writeAddress >> 8) & 0xFFFF);
                if (written) {
                    byte[] data = new byte[n - 2];
                    System.arraycopy(d, 1, data, 0, n - 2);
                    flash.put(writeAddress, data);
                    erased.remove((writeAddress >> 8) & 0xFFFF);
                } else {
                    refused++;
                }
                answer(written, Step.COMMAND);
                break;
        }
    }

    private boolean inFlash(int address, int length) {
        return address >= flashStart && address + length <= flashEnd;
    }

    private void answer(boolean ack, Step next) {
        in.reset();
        step = ack ? next : (step == Step.SYNC ? Step.SYNC : Step.COMMAND);
        notify(reply, (byte) (ack ? ACK : NACK));
    }

    private static byte checksum(int seed, byte[] d, int from, int to) {
        byte sum = (byte) seed;
        for (int i = from; i < to; i++) sum ^= d[i];
        return sum;
    }
}
