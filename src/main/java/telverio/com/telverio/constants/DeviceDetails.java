/*
 * Mutable holder for a numeric device type and two version strings, reached only through plain
 * getters and setters.
 */
package telverio.com.telverio.constants;

public class DeviceDetails {
    /**
     * No initial values are given, so deviceType reads 0 and both strings read null until their
     * setters run.
     */
    private int deviceType;
    private String applicationSoftwareVersion;
    private String softwareVersion;

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getApplicationSoftwareVersion() {
        return applicationSoftwareVersion;
    }

    public void setApplicationSoftwareVersion(String applicationSoftwareVersion) {
        this.applicationSoftwareVersion = applicationSoftwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
