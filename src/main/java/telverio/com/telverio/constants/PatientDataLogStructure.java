/*
 * Bit masks for a 16-bit daily-log status word: bits 0 to 11 are reserved, bits 12 and 13 form a
 * request status, bit 14 marks the end of logs, and bit 15 marks corrupt or invalid data.
 */
package telverio.com.telverio.constants;

public class PatientDataLogStructure {
    public static int BNSEpgDailyLogStatusReservedBit11 = (1 << 11);
    public static int BNSEpgDailyLogStatusReservedBit10 = (1 << 10);
    public static int BNSEpgDailyLogStatusReservedBit9 = (1 << 9);
    public static int BNSEpgDailyLogStatusReservedBit8 = (1 << 8);
    public static int BNSEpgDailyLogStatusReservedBit7 = (1 << 7);
    public static int BNSEpgDailyLogStatusReservedBit6 = (1 << 6);
    public static int BNSEpgDailyLogStatusReservedBit5 = (1 << 5);
    public static int BNSEpgDailyLogStatusReservedBit4 = (1 << 4);
    public static int BNSEpgDailyLogStatusReservedBit3 = (1 << 3);
    public static int BNSEpgDailyLogStatusReservedBit2 = (1 << 2);
    public static int BNSEpgDailyLogStatusReservedBit1 = (1 << 1);
    public static int BNSEpgDailyLogStatusReservedBit0 = (1 << 0);

    /**
     * Bits 13 and 12 form a two-bit field read as (word >> 12) & 3, with values 0 to 3; for
     * example, 0x3000 gives 3. Bit 13 is listed first but is the high bit.
     */
    public static int BNSEpgDailyLogStatusLogRequestStatusBit1 = (1 << 13);
    public static int BNSEpgDailyLogStatusLogRequestStatusBit0 = (1 << 12);
    public static int BNSEpgDailyLogStatusEndOfLogs = (1 << 14);
    public static int BNSEpgDailyLogStatusLogDataCorruptOrInvalid = (1 << 15);
}
