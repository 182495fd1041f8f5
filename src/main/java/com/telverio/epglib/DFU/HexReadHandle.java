/*
 * Walks a buffer of ASCII hex text with a shared cursor, turning character pairs into byte values
 * and keeping a running sum of each byte decoded. Callers set data and pos, call resetChecksum
 * before a run of reads they want summed, then read nibbles, bytes, byte arrays or 16-bit values
 * in order.
 */
package com.telverio.epglib.DFU;

// Helper class used to read hex-encoded data from a buffer
class HexReadHandle {

    public byte[] data = null;
    public int pos = 0;
    public int checksum = 0;

    public void resetChecksum() {
        checksum = 0;
    }

    public byte readByte() {
        return data[pos++];
    }

    /**
     * 'A'–'F' map to 10–15 and '0'–'9' to 0–9; other letters give 16 or more, which readHexByte
     * rejects. The cursor advances even when -1 is returned.
     */
    public int readHexNibble() {
        byte c = data[pos++];
        byte result;
        if (c >= 'A')
            result = (byte) ((c & 0xff) - 55);
        else if (c >= '0')
            result = (byte) ((c & 0xff) - 48);
        else {
            return -1;
        }
        return result;
    }

    public int readHexByte() {

        int highNib = readHexNibble();
        int lowNib = readHexNibble();

        if ((highNib < 0) || (highNib >= 16) || (lowNib < 0) || (lowNib >= 16)) {
            return -1;
        }

        int value = ((highNib << 4) | lowNib);
        // Only successfully decoded bytes are summed; for example "1F" adds 31.
        checksum += value;
        return value;
    }

    public byte[] readHexBytes(int numberOfBytes) {
        if (numberOfBytes <= 0) {
            return null;
        }

        byte[] returnValue = new byte[numberOfBytes];

        for (int i = 0; i < numberOfBytes; i++) {
            int d = readHexByte();

            if (d == -1) {
                return null;
            }

            returnValue[i] = (byte) d;
        }

        return returnValue;
    }

    public int readHexShort() {
        int highByte = readHexByte();
        int lowByte = readHexByte();
        if ((highByte < 0) || (highByte >= 256) || (lowByte < 0) || (lowByte >= 256)) {
            return -1;
        }

        // Big-endian: "1234" gives 0x1234, and both bytes are already in checksum.
        return ((highByte << 8) | lowByte);
    }
}
