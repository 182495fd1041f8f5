/*
 * Holds setup choices in one shared instance: the chosen legs, four leg position flags, the foot
 * sensor, leg type, upper or lower choice and connected device count. Every field is read and
 * written only through plain getters and setters that do no checks, so a value set by one caller
 * is seen by all others. Int fields start at -1 except the device count, and booleans start false.
 */
package telverio.com.telverio.utill;

/**
 * SetUpUtil to manage initial startup data.
 */

public class SetupUtil {
    /**
     * Created when the class loads and never reassigned, so getInstance always returns this same
     * object.
     */
    private static SetupUtil ourInstance = new SetupUtil();

    /**
     * Both start at -1 until a setter runs; the setters accept any int, so -1 can also be written
     * back later.
     */
    private int leftLeg = -1,rightLeg=-1;
    private boolean upperLeftLegPosition = false;
    private boolean lowerLeftLegPosition = false;
    private boolean upperRightLegPosition = false;
    private boolean lowerRightLegPosition = false;
    /**
     * Starts at 0; setConnectedDevices overwrites the value rather than adding to it, so callers
     * must keep the count themselves.
     */
    private int connectedDevices = 0;
    private boolean legSelected;
    /**
     * Starts as an empty string rather than null, so getLegType returns a non-null value unless a
     * caller sets null.
     */
    private String legType = "";
    /**
     * Starts at -1, the same starting value as leftLeg and rightLeg.
     */
    private int footSensor = -1;
    private int legUpperLower = -1;


    public static SetupUtil getInstance() {
        return ourInstance;
    }

    public int getLeftLeg() {
        return leftLeg;
    }

    public void setLeftLeg(int leftLeg) {
        this.leftLeg = leftLeg;
    }

    public int getRightLeg() {
        return rightLeg;
    }

    public void setRightLeg(int rightLeg) {
        this.rightLeg = rightLeg;
    }

    public boolean isUpperLeftLegPosition() {
        return upperLeftLegPosition;
    }

    public void setUpperLeftLegPosition(boolean upperLeftLegPosition) {
        this.upperLeftLegPosition = upperLeftLegPosition;
    }

    public boolean isLowerLeftLegPosition() {
        return lowerLeftLegPosition;
    }

    public void setLowerLeftLegPosition(boolean lowerLeftLegPosition) {
        this.lowerLeftLegPosition = lowerLeftLegPosition;
    }

    public boolean isUpperRightLegPosition() {
        return upperRightLegPosition;
    }

    public void setUpperRightLegPosition(boolean upperRightLegPosition) {
        this.upperRightLegPosition = upperRightLegPosition;
    }

    public boolean isLowerRightLegPosition() {
        return lowerRightLegPosition;
    }

    public void setLowerRightLegPosition(boolean lowerRightLegPosition) {
        this.lowerRightLegPosition = lowerRightLegPosition;
    }

    public int getConnectedDevices() {
        return connectedDevices;
    }

    public void setConnectedDevices(int connectedDevices) {
        this.connectedDevices = connectedDevices;
    }

    public boolean isLegSelected() {
        return legSelected;
    }

    public void setLegSelected(boolean legSelected) {
        this.legSelected = legSelected;
    }

    public String getLegType() {
        return legType;
    }

    public void setLegType(String legType) {
        this.legType = legType;
    }

    public int getFootSensor() {
        return footSensor;
    }

    public void setFootSensor(int footSensor) {
        this.footSensor = footSensor;
    }

    public int getLegUpperLower() {
        return legUpperLower;
    }

    public void setLegUpperLower(int legUpperLower) {
        this.legUpperLower = legUpperLower;
    }
}
