/*
 * Groups the enum types for leg, BLE service, EPG position, device selection, muscle and upper
 * position, plus one helper that maps a selection to a position.
 */
package telverio.com.telverio.model;

public class Enums {
    public enum LegType {
        NA,
        LEFT_LEG,
        RIGHT_LEG
    }

    public enum BleServiceType {
        leftDeviceIDService, leftDeviceDataService, rightDeviceIDService, rightDeviceDataService, NA
    }

    public enum EpgPositionType {
        LowerRight, UpperRight, LowerLeft, UpperLeft
    }

    public enum SelectedDeviceType {
        NoSelection, Universal, LowerRight, UpperRight, LowerLeft, UpperLeft
    }

    public enum MuscleSelection {
        Hamstring, Quad, NA
    }

    public enum UpperPosition {
        NA, Lateral, Medial
    }

    /**
     * Maps by matching name; NoSelection and Universal reach the default branch and return null,
     * and a null argument makes the switch throw NullPointerException.
     */
    public static EpgPositionType selectionToPosition(SelectedDeviceType selection) {
        switch (selection) {
            case LowerRight:
                return EpgPositionType.LowerRight;
            case LowerLeft:
                return EpgPositionType.LowerLeft;
            case UpperRight:
                return EpgPositionType.UpperRight;
            case UpperLeft:
                return EpgPositionType.UpperLeft;
            default:
                return null;
        }
    }
}
