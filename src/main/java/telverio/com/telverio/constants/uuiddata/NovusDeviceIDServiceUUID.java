/*
 * Names the device-ID service with its left and right variants, plus the device info and
 * authentication device-info characteristic IDs, all as four-hex-digit strings.
 */
package telverio.com.telverio.constants.uuiddata;

public class NovusDeviceIDServiceUUID {
    /*****
     Service IDs
     *****/
    public static String BNS_BT_NOVUS_DEVICE_ID__SERVICE_ID = "F001";
    public static String BNS_BT_NOVUS_DEVICE_ID__SERVICE_ID_LEFT = "F003";
    public static String BNS_BT_NOVUS_DEVICE_ID__SERVICE_ID_RIGHT = "F005";

    /*****
     Characteristics for device ID
     *****/
    public static String BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID = "2101";
    /**
     * Peripheral info is 2100 and central info is 2101, the reverse of the order in which they are
     * declared.
     */
    public static String BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID = "2100";

    /*****
     Characteristics for Authentication
     *****/
    public static String BNS_BT_AUTHENTICATION_DEVICE_INFO__CHARACTERISTIC_ID = "2202";
}
