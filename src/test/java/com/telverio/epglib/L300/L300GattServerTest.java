package com.telverio.epglib.L300;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.ParcelUuid;

import com.telverio.epglib.EPGData;
import com.telverio.epglib.EPGResult;
import com.telverio.epglib.IEPG;
import com.telverio.epglib.L300.Connectors.L300PairingConnector;
import com.telverio.epglib.L300.Connectors.L300WhitelistConnector;
import com.telverio.standin.dfu.StandInUnit;
import com.telverio.standin.lib.CentralUnit;
import com.telverio.standin.lib.ShadowPhoneRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPhoneRadio.class, ShadowPhoneRadio.Advertiser.class})
public class L300GattServerTest {
    // Strings from the connector delegates, in the order they arrive.
    final List<String> events = new ArrayList<>();
    // Result codes of every command sent with done, in the order they complete.
    final List<EPGResult.ResultCode> results = new ArrayList<>();
    final IEPG.IRequestDelegate done = (epg, result) -> results.add(result.code);
    L300Central paired = null;
    byte[] newKey = null;

    @Before
    public void runServer() {
        // Turns the shadowed default adapter on so the server finds Bluetooth enabled.
        org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Context context = RuntimeEnvironment.getApplication();
        L300GattServer.run((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE), context);
        StandInUnit.settle();
    }

    @After
    public void stopServer() {
        L300GattServer.stop();
        StandInUnit.settle();
        CentralUnit.clear();
    }

    // The first service UUID of the advertisement now on air, or null when nothing is advertised.
    static ParcelUuid advertised() {
        return ShadowPhoneRadio.Advertiser.on == null ? null : ShadowPhoneRadio.Advertiser.on.getServiceUuids().get(0);
    }

    @Test
    public void serverAddsItsServicesThenAdvertisesForPairingBeforeWhitelist() {
        assertTrue(L300GattServer.isRunning());
        Object reconnect = new Object(), pair = new Object();
        // Requests are tied to an owner object; advertising follows whichever requests are still
        // open, pairing ahead of whitelist.
        L300GattServer.requestStartWhitelistAdvertising(reconnect);
        StandInUnit.pass(Duration.ofMillis(250));
        assertEquals(L300GattServer.AdvState.whitelist, L300GattServer.getAdvState());
        assertEquals(new ParcelUuid(L300.UUIDFromID(0xf011)), advertised());
        // While advertising, the adapter name is 'A' followed by the server's advID.
        assertEquals("A" + new String(L300GattServer.advID), BluetoothAdapter.getDefaultAdapter().getName());

        L300GattServer.requestStartPairingAdvertising(pair);
        StandInUnit.pass(Duration.ofMillis(250));
        assertEquals(new ParcelUuid(L300.UUIDFromID(0xf010)), advertised());
        L300GattServer.requestStopPairingAdvertising(pair);
        StandInUnit.pass(Duration.ofMillis(250));
        // Stopping pairing falls back to whitelist because that request is still open.
        assertEquals(L300GattServer.AdvState.whitelist, L300GattServer.getAdvState());
        L300GattServer.requestStopWhitelistAdvertising(reconnect);
        StandInUnit.pass(Duration.ofMillis(250));
        assertEquals(L300GattServer.AdvState.off, L300GattServer.getAdvState());
        assertNull(advertised());
    }

    @Test
    public void pairingConnectorPairsAnUnpairedUnitAndHandsOverTheKeySentToIt() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:07:01", true);
        L300PairingConnector connector = new L300PairingConnector();
        connector.setDelegate(new L300PairingConnector.IDelegate() {
            @Override public void onFailure(EPGResult.ResultCode code, String message) { events.add("failure " + code); }
            @Override public void onUpdate(String message) { }
            @Override public void onCentralPaired(L300PairingConnector c, L300Central central, byte[] key) {
                paired = central;
                newKey = key;
            }
        });
        // A null address and a 5000 ms timeout; the pause lets pairing advertising start before
        // the unit connects.
        connector.start(null, 5000);
        StandInUnit.pass(Duration.ofMillis(250));
        unit.connect();
        StandInUnit.pass(Duration.ofMillis(250));

        assertSame(unit.device, paired.getDevice());
        assertEquals(L300Central.ProtocolVersion.V2, paired.getProtocolVersion());
        // The key the unit holds is the one the connector reports, and in turn the unit received
        // the phone's advID.
        assertArrayEquals(unit.key, newKey);
        assertArrayEquals(L300GattServer.advID, unit.phoneAdvId);
        assertTrue(paired.getLowerLegData().isCentral());         // node position 3: lower left
        assertEquals(EPGData.LEG.LEFT, paired.getLowerLegData().getLeg());
        assertNull(advertised());                                   // pairing advertising stopped

        connector.start(null, 1000);                                // nobody comes: it gives up
        StandInUnit.pass(Duration.ofMillis(1250));
        // Only this one failure is listed, so the earlier pairing reported none.
        assertEquals(List.of("failure TIMEOUT"), events);
    }

    // Uses the default completion label.
    L300WhitelistConnector reconnect(CentralUnit unit, byte[] storedKey) {
        return reconnect(unit, storedKey, "completed");
    }

    // Runs one whitelist reconnection of unit with storedKey: the authenticated key goes to
    // newKey, and completion stores the central in paired and adds the given label to events,
    // which lets a test tell a second completion from the first. After start, 250 ms lets
    // advertising begin, then the unit connects and another 250 ms covers authentication and the
    // data fetch.
    L300WhitelistConnector reconnect(CentralUnit unit, byte[] storedKey, String completed) {
        L300WhitelistConnector connector = new L300WhitelistConnector();
        connector.setDelegate(new L300WhitelistConnector.IDelegate() {
            @Override public void onFailure(EPGResult.ResultCode code, String message) { events.add("failure " + code); }
            @Override public void onUpdate(String message) { }
            @Override public void onCentralAuthenticated(L300WhitelistConnector c, L300Central central, byte[] key) {
                newKey = key;
            }
            @Override public void onCentralConnectionCompleted(L300WhitelistConnector c, L300Central central) {
                paired = central;
                events.add(completed);
            }
        });
        connector.start(unit.device.getAddress(), storedKey, 5000);
        StandInUnit.pass(Duration.ofMillis(250));
        unit.connect();
        StandInUnit.pass(Duration.ofMillis(250));
        return connector;
    }

    @Test
    public void whitelistConnectorAuthenticatesByPasskeyThenCompletesOnTheUnitsData() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:08:01", false);
        unit.key = "k3y-0001".getBytes();
        reconnect(unit, "k3y-0001".getBytes());

        assertTrue(unit.authenticated);
        assertEquals(List.of("completed"), events);
        assertArrayEquals(unit.key, newKey);                         // the unit took the next key
        // The key changes on each reconnection, so the one reported here, not the stored one, is
        // what the next reconnection must offer.
        assertFalse(java.util.Arrays.equals("k3y-0001".getBytes(), newKey));
        assertEquals(List.of(0x3012), unit.requests);                // all data, once
        assertTrue(paired.getUpperLegData().getGaitAudioEnabled().getValue());
        assertEquals(EPGData.LEG.RIGHT, paired.getLowerLegData().getLeg());
    }

    @Test
    public void aUnitHoldingAnotherKeyFailsAuthenticationAndIsDisconnected() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:08:02", true);
        unit.key = "k3y-9999".getBytes();
        reconnect(unit, "k3y-0001".getBytes());

        // With mismatched keys the unit is not authenticated, is disconnected, and completion
        // never fires.
        assertFalse(unit.authenticated);
        assertFalse(unit.connected);
        assertEquals(List.of("failure AUTHENTICATION_FAILURE"), events);
    }

    @Test
    public void passkeyInterleavesTheKeyWithTheFixedWordsAndAuthDataCarriesItsLastTwelveBytes() {
        byte[] passkey = L300.generatePasskey("ABCDEFGH".getBytes());
        // byte 0: 'S' + '9' + 'A'; byte 15: 'S' + '9' + 'H'; byte 1: 'A' + '8' + 'B'; byte 14: 'A' + '8' + 'G'
        assertEquals((byte) (83 + 57 + 65), passkey[0]);
        assertEquals((byte) (83 + 57 + 72), passkey[15]);
        assertEquals((byte) (65 + 56 + 66), passkey[1]);
        assertEquals((byte) (65 + 56 + 71), passkey[14]);

        com.telverio.epglib.L300.Characteristics.L300AuthRead auth = new com.telverio.epglib.L300.Characteristics.L300AuthRead();
        auth.nextRandomKey = "NEXTKEY!".getBytes();
        auth.passkey = passkey;
        // The sent data is the next key first, then passkey bytes 4 to 15, twelve bytes in all.
        byte[] sent = auth.getData();
        assertArrayEquals("NEXTKEY!".getBytes(), java.util.Arrays.copyOf(sent, 8));
        assertArrayEquals(java.util.Arrays.copyOfRange(passkey, 4, 16), java.util.Arrays.copyOfRange(sent, 8, 20));
    }

    @Test
    public void centralCarriesOutEachCommandInTurnAndTakesOverRequestedValues() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:06:01", true);
        unit.key = "k3y-0006".getBytes();
        reconnect(unit, "k3y-0006".getBytes());
        L300Central central = paired;
        // Cleared so only the commands below are counted, not the all-data request of the
        // reconnection.
        unit.requests.clear();

        central.requestEPGStatus(EPGData.LEG_POSITION.LOWER, done);
        central.manualStim(EPGData.LEG_POSITION.LOWER, true, done);
        central.gaitStim(EPGData.LEG_POSITION.UPPER, true, done);
        central.trainingStim(EPGData.LEG_POSITION.LOWER, true, done);
        central.bikeStim(EPGData.LEG_POSITION.UPPER, true, done);
        central.heelEvent(true, done);
        central.requestAllData(done);
        // settle runs the queue until every command has its answer.
        StandInUnit.settle();

        // The codes arrive in call order: status 0x3039, manual 0x3002, gait 0x3008, training
        // 0x300f, bike 0x303a, heel 0x3004, all data 0x3012.
        assertEquals(List.of(0x3039, 0x3002, 0x3008, 0x300f, 0x303a, 0x3004, 0x3012), unit.requests);
        assertEquals(7, results.size());
        assertTrue(results.stream().allMatch(r -> r == EPGResult.ResultCode.SUCCESS));
        // Training was sent after manual for the lower leg and bike after gait for the upper, so
        // the later command sets each leg's mode.
        assertEquals(CentralUnit.Mode.TRAINING, unit.lower);
        assertEquals(CentralUnit.Mode.BIKE, unit.upper);
        assertTrue(unit.heel);
        // Battery and pulse width are taken from the unit's data.
        assertEquals(80, (int) central.getLowerLegData().getBatteryLevel().getValue());
        assertEquals(300, (int) central.getLowerLegData().getPulseWidth().getValue());

        List<Integer> seen = new ArrayList<>();
        central.getLowerLegData().getCurrentStimLevel().addListener((level, data) -> seen.add(level));
        // The new level is written to the unit's characteristic 0x04, the id L300StimLevel uses,
        // and the listener hears 7 once it is accepted.
        central.getLowerLegData().getCurrentStimLevel().requestUpdate(7, done);
        StandInUnit.settle();
        assertEquals(List.of(7), seen);
        assertEquals(7, unit.values.get(0x04)[0]);
        assertEquals(0x04, (int) unit.requests.get(unit.requests.size() - 1));
    }

    @Test
    public void aCentralThatLeavesIsReportedItsCommandsTimeOutInTurnAndItCanReconnect() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:06:02", true);
        unit.key = "k3y-0007".getBytes();
        reconnect(unit, "k3y-0007".getBytes());
        L300Central central = paired;
        central.addConnectionListener(epg -> events.add("left"));
        // The unit drops the link, and the listener records 'left' after the earlier 'completed'.
        unit.leave();
        StandInUnit.settle();

        central.gaitStim(EPGData.LEG_POSITION.LOWER, false, done);
        central.heelEvent(false, done);
        // Commands time out one at a time: after 2000 ms only gaitStim has, and heelEvent's
        // TIMEOUT comes in the next 2000 ms.
        StandInUnit.pass(Duration.ofMillis(2000));
        assertEquals(List.of(EPGResult.ResultCode.TIMEOUT), results);
        StandInUnit.pass(Duration.ofMillis(2000));
        assertEquals(List.of(EPGResult.ResultCode.TIMEOUT, EPGResult.ResultCode.TIMEOUT), results);
        assertEquals(List.of("completed", "left"), events);

        unit.requests.clear();
        reconnect(unit, unit.key.clone(), "completed again");   // what was sent while it was away holds nothing up
        assertTrue(events.contains("completed again"));
        // Only the all-data request reaches the unit, so neither timed-out command is sent on the
        // new link.
        assertEquals(List.of(0x3012), unit.requests);
    }

    @Test
    public void configFeedbackAndTimingUpdatesReachTheUnit() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:06:03", true);
        unit.key = "k3y-0008".getBytes();
        reconnect(unit, "k3y-0008".getBytes());
        EPGData lower = paired.getLowerLegData();
        EPGData.RampSettings ramp = new EPGData.RampSettings();
        ramp.setRampUp(300);
        ramp.setRampDown(100);

        lower.getGaitAudioEnabled().requestUpdate(false, done);
        lower.getPulseRate().requestUpdate(35, done);
        lower.getRampSettings().requestUpdate(ramp, done);
        StandInUnit.settle();

        assertEquals(List.of(EPGResult.ResultCode.SUCCESS, EPGResult.ResultCode.SUCCESS, EPGResult.ResultCode.SUCCESS), results);
        assertEquals(0, unit.values.get(0x17)[0]);                                          // gait audio off
        assertEquals(35, unit.values.get(0x08)[3]);                                         // pulse rate
        // 0x0A is the timing characteristic, whose first two bytes are ramp up, low byte first:
        // 300 = 0x012C, sent as 2C 01.
        assertEquals(300, (unit.values.get(0x0A)[0] & 0xFF) | (unit.values.get(0x0A)[1] & 0xFF) << 8);   // ramp up
        // After success the local values hold the requested ones.
        assertFalse(lower.getGaitAudioEnabled().getValue());
        assertEquals(35, (int) lower.getPulseRate().getValue());
    }

    @Test
    public void aFailedIndicationHoldsUpNoLaterOneAndADescriptorReadIsAnswered() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:06:04", true);
        unit.key = "k3y-0009".getBytes();
        reconnect(unit, "k3y-0009".getBytes());
        unit.requests.clear();
        // The shadowed radio reports the next indication as failed and is then reset for the rest.
        ShadowPhoneRadio.notifyStatus = BluetoothGatt.GATT_FAILURE;
        paired.heelEvent(true, done);
        StandInUnit.settle();
        ShadowPhoneRadio.notifyStatus = BluetoothGatt.GATT_SUCCESS;
        paired.heelEvent(false, done);
        unit.readConfig(value -> events.add("config read"));
        StandInUnit.pass(Duration.ofMillis(500));
        // heelEvent(true) is 0x3004 and heelEvent(false) is 0x3005; the second goes out within 500
        // ms even though the first failed.
        assertEquals(List.of(0x3004, 0x3005), unit.requests);
        // The unit's config descriptor read is answered in the same time.
        assertEquals(List.of("completed", "config read"), events);
    }

    @Test
    public void aCompletedReconnectionHearsOfNoLaterValue() {
        CentralUnit unit = new CentralUnit("0C:00:00:00:08:03", true);
        unit.key = "k3y-0010".getBytes();
        reconnect(unit, "k3y-0010".getBytes());
        // A value update after completion must not fire onCentralConnectionCompleted a second
        // time.
        paired.getUpperLegData().getGaitAudioEnabled().requestUpdate(false, done);
        StandInUnit.settle();
        assertEquals(List.of(EPGResult.ResultCode.SUCCESS), results);
        assertEquals(List.of("completed"), events);
    }

    @Test
    public void aVersion1UnitPairedAfterAVersion2OneIsHandedNoKey() {
        CentralUnit v2 = new CentralUnit("0C:00:00:00:07:02", true), v1 = new CentralUnit("0C:00:00:00:07:03", false);
        // v1 makes this unit pair as protocol V1.
        v1.v1 = true;
        L300PairingConnector connector = new L300PairingConnector();
        connector.setDelegate(new L300PairingConnector.IDelegate() {
            @Override public void onFailure(EPGResult.ResultCode code, String message) { }
            @Override public void onUpdate(String message) { }
            @Override public void onCentralPaired(L300PairingConnector c, L300Central central, byte[] key) {
                events.add(central.getProtocolVersion() + (key == null ? " no key" : " key"));
            }
        });
        // The same connector is started again for each unit, the V2 one first.
        for (CentralUnit unit : List.of(v2, v1)) {
            connector.start(null, 5000);
            StandInUnit.pass(Duration.ofMillis(250));
            unit.connect();
            StandInUnit.pass(Duration.ofMillis(250));
        }
        // The V1 unit is handed a null key.
        assertEquals(List.of("V2 key", "V1 no key"), events);
    }
}
