package telverio.com.telverio.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static telverio.com.telverio.AppRig.count;
import static telverio.com.telverio.AppRig.event;
import static telverio.com.telverio.AppRig.pairedUnit;
import static telverio.com.telverio.AppRig.pass;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.ShadowGattServerWithIndications.Advertiser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.model.BleDailyStepCount;
import telverio.com.telverio.model.BleEpgStimulationTiming;
import telverio.com.telverio.model.BleLegStatus;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

/**
 * The background Bluetooth jobs BG1-BG9, each from its start: BLEService bound and started as the
 * app does it (initBLE through NovusLegacyBLEManager), stand-in EPG units on the air.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGattServerWithIndications.class, Advertiser.class})
public class BluetoothJobsTest {
    // Used to read back what the manager persisted per leg: bond flag, stored address, extra flags
    // and the shared key.
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelverioPreferences prefs = TelverioPreferences.getInstance();

    @Before
    public void setUp() throws Exception {
        AppRig.resetRecordingEvents();
    }

    @Test
    public void bg1_hostsTheGattServerForBothLegs() {
        NovusLegacyBLEManager manager = AppRig.startService();

        Set<UUID> services = manager.mGattServer.getServices().stream().map(BluetoothGattService::getUuid).collect(Collectors.toSet());
        // The set must equal exactly these four services, so an added or missing one fails the
        // test.
        assertEquals(new HashSet<>(Arrays.asList(AppUtil.setUuid("F003"), AppUtil.setUuid("F002"),
                AppUtil.setUuid("F005"), AppUtil.setUuid("F004"))), services);
        pairedUnit(true);
        pairedUnit(false);
        assertTrue(manager.isLegConnected(true));
        assertTrue(manager.isLegConnected(false));
        // One connect-complete event per paired leg.
        assertEquals(2, count("MSG_CONNECT_COMPLTED"));
    }

    @Test
    public void bg2_advertisesForPairingThenForReconnection() {
        NovusLegacyBLEManager manager = AppRig.startService();

        // After this call the adapter is renamed and F010 is the only UUID on air.
        manager.startAdvertisingFromGUI();
        pass(300);
        assertEquals("MDroid", BluetoothAdapter.getDefaultAdapter().getName());
        assertEquals(Arrays.asList(new ParcelUuid(AppUtil.setUuid("F010"))), Advertiser.onAir());

        EpgUnit unit = pairedUnit(true);
        assertEquals(0, Advertiser.onAir().size());            // the only bonded leg is connected
        unit.disconnect();
        pass(300);
        // Once the bonded leg drops, the advertisement switches to F011, the same one the timeout
        // test below expects.
        assertEquals(Arrays.asList(new ParcelUuid(AppUtil.setUuid("F011"))), Advertiser.onAir());
    }

    @Test
    public void bg3_followsAUnitConnectingLeavingAndComingBack() {
        NovusLegacyBLEManager manager = AppRig.startService();
        EpgUnit unit = pairedUnit(true);
        assertEquals(Enums.LegType.LEFT_LEG, event("MSG_CONNECTED").legPosition);

        unit.disconnect();
        pass(100);
        assertEquals(Enums.LegType.LEFT_LEG, event("MSG_DISCONNECTED").legPosition);
        assertFalse(manager.isLegConnected(true));

        // pass(500) gives the reconnection time to complete. The count of two covers the first
        // pairing and this return.
        unit.connect();
        pass(500);
        assertTrue(manager.isLegConnected(true));
        assertEquals(2, count("MSG_CONNECTED"));
        assertTrue(unit.connected);
    }

    @Test
    public void bg4_pairsBondsAndAuthenticatesAUnit() {
        AppRig.startService();
        EpgUnit unit = pairedUnit(true);

        // Pairing the left unit stores its bond flag and address under the LEFT keys, while the
        // two other flags stay false.
        assertTrue(prefs.getBooleanFromPrefs(app, "BONDED_LEFT"));
        assertEquals(unit.address, prefs.getStringFromPrefs(app, "MAC_ID_LEFT"));
        assertFalse(prefs.getBooleanFromPrefs(app, "LEFT_UPPER_IS_CENTRAL"));
        assertFalse(prefs.getBooleanFromPrefs(app, "USE_LEGACY_ADVERTISING"));
        // the key the unit was handed last is the one the app keeps for the next authentication
        assertEquals(unit.key, prefs.getStringFromPrefs(app, "RANDOM_MAPP_LEFT_LEG_KEY"));
        // A normal pairing raises no fault event.
        assertEquals(0, count("MSG_FAULT_STATUS"));
    }

    @Test
    public void bg6_refreshesAfterConnectionProcessingAndKeepsTheAnsweringUnit() {
        AppRig.startService();
        EpgUnit unit = pairedUnit(true);

        // The first indication after pairing is the data-refresh request. Passing 3.5 s, beyond
        // the 3 s the rules test allows an unanswered refresh, shows that a unit which answers
        // stays connected.
        assertArrayEquals(NovusDataServiceUUID.BNS_BT_REQUEST_DATA_REFRESH_COMMAND_ID, unit.indications.get(0));
        pass(3500);
        assertTrue(unit.connected);
    }

    @Test
    public void bg8_turnsTheUnitsWritesIntoEvents() {
        NovusLegacyBLEManager manager = AppRig.startService();
        // The unit is built and connected by hand instead of through pairedUnit, so its fault,
        // step and bike-start values are set before it writes them. pass(500) lets all its writes
        // arrive.
        EpgUnit unit = new EpgUnit(true, false, "00:11:22:33:44:01");
        unit.fault = 12;
        unit.todaySteps = 1234;
        unit.bikeStart = 60;
        unit.connect();
        pass(500);

        BleLegStatus status = (BleLegStatus) event("MSG_LEG_STATUS").characteristicData;
        assertEquals(Enums.EpgPositionType.LowerLeft, event("MSG_LEG_STATUS").epgPosition);
        assertEquals(3900, status.epgBatteryVoltage);
        assertEquals(12, event("MSG_FAULT_STATUS").faultID);
        assertEquals(Enums.LegType.LEFT_LEG, event("MSG_FOOT_SENSOR_STATUS").legPosition);
        assertNotNull(event("MSG_EPG_CONFIGURATION"));
        assertNotNull(event("MSG_STIMULATION_LEVEL"));
        assertNotNull(event("MSG_VIBRATION_FEEDBACK"));
        assertEquals(60f, ((BleEpgStimulationTiming) event("MSG_STIMULATION_TIMING").characteristicData).bikeStimOn, 0f);
        assertEquals(Enums.LegType.LEFT_LEG, event("MSG_CONNECT_COMPLTED").legPosition);

        // The step count arrives only on request. The answer lands both as an event and in the
        // left leg's per-characteristic map, keyed by the step-count characteristic.
        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_DAILY_STEP_COUNT__COMMAND_ID, Enums.LegType.LEFT_LEG, true);
        pass(100);
        assertNotNull(event("MSG_TODAY_STEP_COUNT"));
        assertEquals(1234, ((BleDailyStepCount) BNSBodyData.getSingleton().leftLegData.uuidLegData
                .get(NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)).stepCount);
    }

    @Test
    public void bg9_sendsQueuedCommandsOneAtATimeInOrder() {
        NovusLegacyBLEManager manager = AppRig.startService();
        EpgUnit unit = pairedUnit(true);
        // Indications from pairing are cleared, so the sizes and indexes below count only the two
        // commands.
        unit.indications.clear();

        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_LOWER_EPG_GAIT_MODE_ON_COMMAND_ID, Enums.LegType.LEFT_LEG, true);
        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_LOWER_EPG_AUDIO_ON_COMMAND_ID, Enums.LegType.LEFT_LEG, true);
        assertEquals(1, unit.indications.size());           // the second waits for the unit's answer

        // Idling the main looper delivers the unit's answer to the first command, which releases
        // the second. The mode and audio checks show both took effect on the unit.
        ShadowLooper.idleMainLooper();
        assertEquals(2, unit.indications.size());
        assertArrayEquals(NovusDataServiceUUID.BNS_BT_LOWER_EPG_AUDIO_ON_COMMAND_ID, unit.indications.get(1));
        assertEquals(EpgUnit.Mode.GAIT, unit.mode);
        assertTrue(unit.audio);
    }

    @Test
    public void bg1_servesThePatientInfoCharacteristicsOnBothLegs() {
        NovusLegacyBLEManager manager = AppRig.startService();

        // Each of the two leg services must carry all five characteristics; the assertion message
        // names the failing service and id.
        for (String service : new String[]{"F002", "F004"}) {
            for (String id : new String[]{"000F", "0010", "0013", "0014", "0015"}) {
                assertNotNull(service + "/" + id, manager.mGattServer.getService(AppUtil.setUuid(service)).getCharacteristic(AppUtil.setUuid(id)));
            }
        }
    }

    @Test
    public void bg3_aUnitLostWithATimeoutIsMarkedGoneAndAdvertisedFor() {
        NovusLegacyBLEManager manager = AppRig.startService();
        EpgUnit unit = pairedUnit(true);

        unit.connected = false;                                  // out of range: the link times out
        // The callback is driven by hand with status 8 and a disconnected state. The manager then
        // clears the leg, reports the disconnect and puts F011 back on air.
        manager.mGattServerCallbackLegacy.onConnectionStateChange(unit.device, 8, BluetoothProfile.STATE_DISCONNECTED);
        pass(300);
        assertFalse(manager.isLegConnected(true));
        assertEquals(Enums.LegType.LEFT_LEG, event("MSG_DISCONNECTED").legPosition);
        assertEquals(Arrays.asList(new ParcelUuid(AppUtil.setUuid("F011"))), Advertiser.onAir());
    }

    @Test
    public void bg9_aCommandQueuedBehindADisconnectStillGoesOut() {
        NovusLegacyBLEManager manager = AppRig.startService();
        EpgUnit left = pairedUnit(true);
        EpgUnit right = pairedUnit(false);

        // Two left commands are sent around a right disconnect, and the looper is idled after the
        // first three and again after the refresh. The final checks show the audio command queued
        // behind the disconnect still reached the left unit.
        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_LOWER_EPG_GAIT_MODE_ON_COMMAND_ID, Enums.LegType.LEFT_LEG, true);
        manager.sendDisconnectCommand(Enums.LegType.RIGHT_LEG);
        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_LOWER_EPG_AUDIO_ON_COMMAND_ID, Enums.LegType.LEFT_LEG, true);
        ShadowLooper.idleMainLooper();
        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_REFRESH_STATUS_COMMAND_ID, Enums.LegType.LEFT_LEG, true);
        ShadowLooper.idleMainLooper();
        assertFalse(right.connected);
        assertEquals(EpgUnit.Mode.GAIT, left.mode);
        assertTrue(left.audio);
    }
}
