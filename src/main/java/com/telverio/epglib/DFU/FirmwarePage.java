/*
 * One firmware page with its index and address, each encoded as four big-endian bytes, plus an XOR
 * checksum.
 */
package com.telverio.epglib.DFU;

public class FirmwarePage {
    public int index = 0;
    public int address = 0;
    public byte[] data = null;

    FirmwarePage(int index, int address, byte[] data) {
        this.index = index;
        this.address = address;
        setData(data);
    }

    FirmwarePage() {
        index = 0;
        address = 0;
        data = null;
    }

    void setData(byte[] replacementData) {
        int origLen = replacementData.length;
        // Pads to a multiple of four, with 0xFF filling the gap; 5 bytes give (5+3)&~3 = 8.
        int paddedLen = (origLen + 3) & ~3;
        data = new byte[paddedLen];
        for (int i = 0; i < paddedLen; i++) {
            data[i] = (byte)0xFF;
        }

        System.arraycopy(replacementData, 0, data, 0, origLen);
    }

    /**
     * Keeps only the low 16 bits of index; the upper two bytes are always zero.
     */
    public byte[] indexData() {
        byte[] b = new byte[4];
        b[0] = b[1] = 0;
        b[2] = ((byte)((index >> 8) & 0xff));
        b[3] = ((byte)(index & 0xff));
        return b;
    }

    public byte[] addressData() {
        byte[] b = new byte[4];
        b[0] = ((byte)((address >> 24) & 0xff));
        b[1] = ((byte)((address >> 16) & 0xff));
        b[2] = ((byte)((address >> 8) & 0xff));
        b[3] = ((byte)(address & 0xff));
        return b;
    }

    /**
     * Starts from the padded length minus one and XORs in every byte; empty data gives 0.
     */
    public byte checksum() {
        if (data.length > 0) {
            byte cs = (byte) (data.length - 1);

            for (int i = 0; i < data.length; i++) {
                cs ^= data[i];
            }
            return cs;
        }
        return (byte)0;
    }
}
