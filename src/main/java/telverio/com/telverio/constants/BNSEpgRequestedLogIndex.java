/*
 * Single-bit masks for a 16-bit requested-log word: bit 15 is named for all records, bits 12 to 14
 * are reserved, and bits 0 to 11 are named as index bits.
 */
package telverio.com.telverio.constants;

public class BNSEpgRequestedLogIndex {
    /**
     * 1 << 15 is 32768, the top bit of a 16-bit word.
     */
    public static int BNSEpgRequestedLogAllRecords = (1 << 15);
    public static int BNSEpgRequestedLogReservedBit14 = (1 << 14);
    public static int BNSEpgRequestedLogReservedBit13 = (1 << 13);
    public static int BNSEpgRequestedLogReservedBit12 = (1 << 12);
    /**
     * Bits 11 down to 0 together make a 12-bit field, so OR-ing all twelve gives 4095 (0xFFF); a
     * larger index would reach the reserved bits.
     */
    public static int BNSEpgRequestedLogIndexBit11 = (1 << 11);
    public static int BNSEpgRequestedLogIndexBit10 = (1 << 10);
    public static int BNSEpgRequestedLogIndexBit9 = (1 << 9);
    public static int BNSEpgRequestedLogIndexBit8 = (1 << 8);
    public static int BNSEpgRequestedLogIndexBit7 = (1 << 7);
    public static int BNSEpgRequestedLogIndexBit6 = (1 << 6);
    public static int BNSEpgRequestedLogIndexBit5 = (1 << 5);
    public static int BNSEpgRequestedLogIndexBit4 = (1 << 4);
    public static int BNSEpgRequestedLogIndexBit3 = (1 << 3);
    public static int BNSEpgRequestedLogIndexBit2 = (1 << 2);
    public static int BNSEpgRequestedLogIndexBit1 = (1 << 1);
    public static int BNSEpgRequestedLogIndexBit0 = (1 << 0);

}
