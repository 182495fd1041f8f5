/*
 * Carries one EventBus message: eventID picks the receiver's branch, and each constructor fills
 * only the fields that kind of event uses, so the others stay null or 0. A receiver must read only
 * the fields that match the eventID it got, since unused ones are not cleared to any marker value.
 */
package telverio.com.telverio.eventBus;

import telverio.com.telverio.model.BleCharacteristic;
import telverio.com.telverio.model.Enums;

public class MessageEvent {

    public String eventID;
    /**
     * Read by BaseFragment when eventID is "MSG_FAULT_STATUS"; 0 when a constructor without
     * faultID was used.
     */
    public int faultID;
    public Enums.EpgPositionType epgPosition;
    public Enums.LegType legPosition;
    public String additionalData;
    public BleCharacteristic characteristicData;

    public MessageEvent(String eventID) {
        this.eventID = eventID;
    }

    public MessageEvent(String eventID, Enums.LegType legPosition) {
        this.eventID = eventID;
        this.legPosition = legPosition;
    }

    public MessageEvent(String eventID, int faultID) {
        this.eventID = eventID;
        this.faultID = faultID;
    }

    public MessageEvent(String eventID, Enums.EpgPositionType epgPosition, BleCharacteristic characteristicData) {
        this.eventID = eventID;
        this.epgPosition = epgPosition;
        this.characteristicData = characteristicData;
    }

    public MessageEvent(String eventID, Enums.LegType legPosition, BleCharacteristic characteristicData) {
        this.eventID = eventID;
        this.legPosition = legPosition;
        this.characteristicData = characteristicData;
    }

    /**
     * epgPosition is already null by default; this constructor only carries a text payload.
     */
    public MessageEvent(String eventID, String msg) {
        this.eventID = eventID;
        this.epgPosition = null;
        this.additionalData = msg;
    }

    public MessageEvent(String eventID, Enums.EpgPositionType epgPosition, String msg) {
        this.eventID = eventID;
        this.epgPosition = epgPosition;
        this.additionalData = msg;
    }
}
