/*
 * Values for this side as a peripheral node: part number, software and system version, node type,
 * and bond and position codes.
 */
package telverio.com.telverio.constants;

public class HandlePeripheralDeviceInfo {

    public static String BNS_BT_PERIPHERAL_DATA__SOFTWARE_PART_NUMBER__CURRENT = "123abc";
    public static int BNS_BT_PERIPHERAL_DATA__SOFTWARE_VERSION__CURRENT = 256;

    /**
     * CURRENT and CURRENT1 hold 1 and 0, the same pair as the central major and minor system
     * version.
     */
    public static int BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT = 1;
    public static int BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT1 = 0;
    public static int BNS_BT_PERIPHERAL_DATA__NODE_TYPE__MAPP = 2;

    /**
     * 8 and 1 equal the central unknown-error bond code and not-applicable node position.
     */
    public static int BNS_BT_PERIPHERAL_DATA__BOND_STATUS__UNKNOWN_ERROR = 8;
    public static int BNS_BT_PERIPHERAL_DATA__NODE_POSITION__NOT_APPLICABLE = 1;
}
