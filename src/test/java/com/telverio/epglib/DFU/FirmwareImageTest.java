/*
 * Checks the Intel-HEX reader and the paging of a section, the two steps that turn a firmware file
 * into the pages an upload sends. Records are built with the record helper from DFUPeripheralTest
 * and parsed by HexConverter.Convert, which returns one FirmwareDataSection per extended-address
 * record, or null for any bad input. A section's pages() then cuts its data into FirmwarePage
 * objects that carry an index, an address and padded data.
 */
package com.telverio.epglib.DFU;

import static com.telverio.epglib.DFU.DFUPeripheralTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

/** The rules an upload rests on: reading Intel-HEX, and cutting a section into pages. */
public class FirmwareImageTest {
    /**
     * A fills one 16-byte data record exactly, so B written at offset 16 lands directly after it.
     */
    static final byte[] A = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    static final byte[] B = {(byte) 0xA0, (byte) 0xB1, (byte) 0xC2, (byte) 0xD3};

    @Test
    public void hexRecordsGiveOneSectionPerExtendedAddressAndEveryChecksumCounts() {
        String hex = record(4, 0, new byte[] {0x08, 0x00}) + record(0, 0, A) + record(0, 16, B)
                + record(5, 0, new byte[] {0x08, 0x00, 0x01, 0x01}).replace("\r", "")   // start address: skipped
                + record(2, 0, new byte[] {0x10, 0x00}) + record(0, 0, B) + record(1, 0, new byte[0]);
        List<FirmwareDataSection> sections = HexConverter.Convert(hex.getBytes());

        assertEquals(2, sections.size());
        assertEquals(0x08000000, sections.get(0).baseAddress);           // type 04: upper 16 bits
        // A at offset 0 and B at offset 16 abut, so the section holds their 20 bytes back to back.
        assertArrayEquals(concat(A, B), sections.get(0).data);
        // Segment 0x1000 * 16 = 0x10000, and the second extended-address record starts a second
        // section.
        assertEquals(0x10000, sections.get(1).baseAddress);              // type 02: segment * 16
        assertArrayEquals(B, sections.get(1).data);

        String good = record(4, 0, new byte[] {0x08, 0x00}) + record(0, 0, A) + record(1, 0, new byte[0]);
        char[] badSum = good.toCharArray();
        // The second line is ':' plus 8 header and 32 data hex digits, so its checksum begins 42
        // characters after the first newline; that digit is flipped between '0' and '1'.
        badSum[good.indexOf('\n') + 42] = badSum[good.indexOf('\n') + 42] == '0' ? '1' : '0';
        assertNull(HexConverter.Convert(new String(badSum).getBytes()));                         // checksum
        assertNull(HexConverter.Convert((record(0, 0, A) + record(1, 0, new byte[0])).getBytes()));  // data first
        // Only the data record's line begins with ':10' (16 bytes), so only its start code is
        // spoiled.
        assertNull(HexConverter.Convert(good.replace(":10", ";10").getBytes()));                  // no ':'
        // An extended-address record followed by no data gives null rather than an empty section.
        assertNull(HexConverter.Convert((record(4, 0, new byte[] {0x08, 0x00}) + record(1, 0, new byte[0])).getBytes()));
    }

    @Test
    public void sectionsSplitInto256BytePagesAndTheLastIsPaddedToFourBytes() {
        FirmwareDataSection section = new FirmwareDataSection();
        section.baseAddress = 4096;
        // 598 = 256 + 256 + 86, so the last page holds 86 bytes of data.
        section.data = new byte[598];
        for (int i = 0; i < 598; i++) section.data[i] = (byte) i;
        List<FirmwarePage> pages = section.pages();

        assertEquals(3, pages.size());
        // A page's index is its address / 256: 4096 / 256 = 16, and the third page at 4096 + 512 =
        // 4608 is index 18.
        assertEquals(16, pages.get(0).index);
        assertEquals(18, pages.get(2).index);
        assertEquals(4608, pages.get(2).address);
        assertEquals(256, pages.get(1).data.length);
        // 86 rounds up to 88, the next multiple of four.
        assertEquals(88, pages.get(2).data.length);
        // Byte 85 of the last page is section byte 597, and (byte) 597 = 0x55, so the data is
        // copied without a shift.
        assertEquals((byte) 0x55, pages.get(2).data[85]);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, java.util.Arrays.copyOfRange(pages.get(2).data, 86, 88));

        FirmwarePage page = new FirmwarePage(0x1234, 0x08012300, B);
        // Index and address each come out as four bytes, most significant first.
        assertArrayEquals(new byte[] {0, 0, 0x12, 0x34}, page.indexData());
        assertArrayEquals(new byte[] {0x08, 0x01, 0x23, 0x00}, page.addressData());
        assertEquals((byte) (3 ^ 0xA0 ^ 0xB1 ^ 0xC2 ^ 0xD3), page.checksum());   // length-1, then XOR
    }

    /**
     * Joins two arrays into a new one, a followed by b.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void dataRecordsPutTheirBytesAtTheirAddressInTheSection() {
        String hex = record(4, 0, new byte[] {0x08, 0x00}) + record(0, 0x10, A) + record(0, 0x30, B) + record(1, 0, new byte[0]);
        // The section starts at offset 0 of its extended address even though the first record
        // begins at 0x10, and ends at 0x30 + 4 = 0x34, the end of the last record.
        byte[] data = HexConverter.Convert(hex.getBytes()).get(0).data;
        assertEquals(0x34, data.length);
        assertArrayEquals(A, java.util.Arrays.copyOfRange(data, 0x10, 0x20));
        assertArrayEquals(B, java.util.Arrays.copyOfRange(data, 0x30, 0x34));
        assertEquals((byte) 0xFF, data[0x20]);                          // no record covers it
    }
}
