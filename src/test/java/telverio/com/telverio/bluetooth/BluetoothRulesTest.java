package telverio.com.telverio.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telverio.com.telverio.AppRig.event;
import static telverio.com.telverio.AppRig.pairedUnit;
import static telverio.com.telverio.AppRig.pass;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLooper;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.model.Enums;

/**
 * The rules the background Bluetooth jobs rest on. Where a unit has to stay silent, the test
 * itself plays a device that connects and says nothing more (or stops answering).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattServerWithIndications.class)
public class BluetoothRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelverioPreferences prefs = TelverioPreferences.getInstance();

    @Before
    public void setUp() throws Exception {
        AppRig.resetRecordingEvents();
    }

    @Test
    public void legIsKnownByItsNameOrElseByItsStoredAddress() {
        NovusLegacyBLEManager manager = AppRig.startService();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:09");

        // With no name and no stored address the device matches no leg. Once its address is stored
        // under the right leg it is RIGHT_LEG, and a name of "EPG Left" then wins over the stored
        // address.
        assertEquals(Enums.LegType.NA, manager.getLegType(device));
        prefs.putStringInPrefs(app, "MAC_ID_RIGHT", "00:11:22:33:44:09");
        assertEquals(Enums.LegType.RIGHT_LEG, manager.getLegType(device));
        shadowOf(device).setName("EPG Left");
        assertEquals(Enums.LegType.LEFT_LEG, manager.getLegType(device));
    }

    @Test
    public void unitConnectingBeforeTheAppIsReadyIsToldToLeaveAndIsTakenWhenItComesBack() throws Exception {
        // Left is already bonded with a key the unit also holds, so the unit can authenticate once
        // the app is ready.
        prefs.putBooleanInPrefs(app, "BONDED_LEFT", true);
        prefs.putStringInPrefs(app, "RANDOM_MAPP_LEFT_LEG_KEY", "1a2b3c4d");
        EpgUnit unit = new EpgUnit(true, false, "00:11:22:33:44:01");
        unit.key = "1a2b3c4d";
        // The service is built directly rather than through AppRig.startService, so the test can
        // act before Bluetooth initialization completes.
        Robolectric.buildService(BLEService.class).create().bind().startCommand(0, 1);
        // Sleeps in 5 ms steps until the manager's GATT server exists, the earliest point at which
        // a unit can connect to it.
        while (AppRig.manager().mGattServer == null) {
            Thread.sleep(5);
        }
        unit.connect();
        ShadowLooper.idleMainLooper();
        // A connection this early produces no connected event.
        assertNull(event("MSG_CONNECTED"));

        // Waits up to 5 s for initialization. The early unit's first indication is then the
        // disconnect request and it has left, and connecting again is accepted as the left leg.
        AppRig.until(() -> AppRig.manager().isBluetoothInitCompleted(), 5000);
        pass(300);
        assertArrayEquals(NovusDataServiceUUID.BNS_BT_REQUEST_DISCONNECT_COMMAND_ID, unit.indications.get(0));
        assertFalse(unit.connected);
        unit.connect();
        pass(500);
        assertEquals(Enums.LegType.LEFT_LEG, event("MSG_CONNECTED").legPosition);
        assertTrue(AppRig.manager().isLegConnected(true));
    }

    @Test
    public void watchdogsDropABondedUnitThatStopsShortOfConnectionProcessingOrOfAnsweringTheRefresh() {
        // Both legs are bonded with stored addresses, so the unnamed devices below are recognized
        // by address alone.
        prefs.putBooleanInPrefs(app, "BONDED_LEFT", true);
        prefs.putStringInPrefs(app, "MAC_ID_LEFT", "00:11:22:33:44:01");
        prefs.putBooleanInPrefs(app, "BONDED_RIGHT", true);
        prefs.putStringInPrefs(app, "MAC_ID_RIGHT", "00:11:22:33:44:02");
        NovusLegacyBLEManager manager = AppRig.startService();
        BluetoothGattServerCallback server = manager.mGattServerCallbackLegacy;
        ShadowBluetoothGattServer shadow = Shadow.extract(manager.mGattServer);
        BluetoothDevice left = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice right = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:02");

        // left connects and says nothing; right subscribes and finishes connection processing, then never answers
        server.onConnectionStateChange(left, 0, BluetoothProfile.STATE_CONNECTED);
        server.onConnectionStateChange(right, 0, BluetoothProfile.STATE_CONNECTED);
        // Lets both connections register before the right leg's characteristics are read.
        pass(50);
        AddCharacteristics characteristics = manager.mRightLeg.mServiceCharacteristics;
        // Subscribing to indications and then writing 1 to the connection-processing
        // characteristic completes processing for right only. Left never gets that far.
        server.onDescriptorWriteRequest(right, 1, characteristics.notificationOrCommandCharacteristic
                .getDescriptor(NovusLegacyBLEManager.ClientCharacteristicConfigurationUUID), false, true, 0,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        server.onCharacteristicWriteRequest(right, 2, characteristics.centralDoneWithConnectionProcessingCharacteristic,
                false, true, 0, new byte[]{1});

        // Measured from the writes: right is still connected at 2.75 s and cancelled by 3.55 s.
        // Left is still up at 3.55 s and cancelled by 6.25 s.
        pass(2700);
        assertFalse(shadow.isConnectionCancelled(right));
        pass(800);
        assertTrue(shadow.isConnectionCancelled(right));      // 3 s after the refresh
        assertFalse(shadow.isConnectionCancelled(left));
        pass(2700);
        assertTrue(shadow.isConnectionCancelled(left));       // 6 s after connecting
    }

    @Test
    public void failedAuthenticationGivesFault1002AndUnbondsTheLeg() {
        NovusLegacyBLEManager manager = AppRig.startService();
        EpgUnit unit = pairedUnit(true);
        // The disconnect and the pause let the leg settle before the stored key is changed.
        unit.disconnect();
        pass(100);

        prefs.putStringInPrefs(app, "RANDOM_MAPP_LEFT_LEG_KEY", "");   // the phone lost the key it shares with the unit
        unit.connect();
        pass(300);
        // Reconnecting without the shared key raises fault 1002, clears the left bond flag and
        // puts the leg back to NotBonded.
        assertEquals(1002, event("MSG_FAULT_STATUS").faultID);
        assertFalse(prefs.getBooleanFromPrefs(app, "BONDED_LEFT"));
        assertEquals(NovusLegNetwork.EpgState.NotBonded, manager.mLeftLeg.curEpgState);
    }

    @Test
    public void commandNobodyAnswersHoldsTheQueueForThreeSecondsThenTheNextGoesOut() {
        NovusLegacyBLEManager manager = AppRig.startService();
        EpgUnit unit = pairedUnit(true);
        unit.indications.clear();

        // The first command targets the right leg, where no unit is connected, so no answer
        // releases the queue. The left command behind it waits: nothing at 2.7 s, one indication
        // at 3.5 s, and the unit is then in gait mode.
        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_REFRESH_STATUS_COMMAND_ID, Enums.LegType.RIGHT_LEG, true);
        manager.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_LOWER_EPG_GAIT_MODE_ON_COMMAND_ID, Enums.LegType.LEFT_LEG, true);
        pass(2700);
        assertEquals(0, unit.indications.size());
        pass(800);
        assertEquals(1, unit.indications.size());
        assertEquals(EpgUnit.Mode.GAIT, unit.mode);
    }

    @Test
    public void unitReportingAFailedBondIsNotTakenAsBonded() {
        NovusLegacyBLEManager manager = AppRig.startService();
        // The name makes this the left leg by the naming rule checked above, with no stored
        // address needed.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
        shadowOf(device).setName("EPG Left");

        // system version 2.0, lower left, left leg, bond status 3 (failed: wrong leg)
        manager.mGattServerCallbackLegacy.onCharacteristicWriteRequest(device, 1,
                manager.mLeftLeg.mServiceCharacteristics.centralDeviceInfoCharacteristic, false, true, 0,
                new byte[]{0x00, 0x02, 0x03, 0x00, 0x03, (byte) 0xD1});
        // After the report, neither the bond flag nor the leg state has moved to bonded.
        assertFalse(prefs.getBooleanFromPrefs(app, "BONDED_LEFT"));
        assertEquals(NovusLegNetwork.EpgState.NotBonded, manager.mLeftLeg.curEpgState);
    }

    @Test
    public void authenticationWithoutAStoredKeyStillHandsTheUnitANewKey() {
        NovusLegacyBLEManager manager = AppRig.startService();
        EpgUnit unit = pairedUnit(true);
        prefs.putStringInPrefs(app, "RANDOM_MAPP_LEFT_LEG_KEY", "");   // the phone lost the key it shares with the unit

        // Reads the authentication characteristic as a unit would, with request id 99 and offset
        // 0, after the stored key was cleared.
        manager.mGattServerCallbackLegacy.onCharacteristicReadRequest(unit.device, 99, 0,
                manager.mLeftLeg.mServiceCharacteristics.authenticationReadCharacteristic);
        ShadowBluetoothGattServer server = Shadow.extract(manager.mGattServer);
        // The last response the shadow server recorded is the answer to that read.
        byte[] answer = server.getResponses().get(server.getResponses().size() - 1);
        // A null answer counts as length 0, so the check fails on the length instead of throwing.
        assertEquals(20, answer == null ? 0 : answer.length);
        // The first 8 bytes, read as text, equal the key now stored. So a new key was generated,
        // saved and handed over within that one read.
        assertEquals(prefs.getStringFromPrefs(app, "RANDOM_MAPP_LEFT_LEG_KEY"), new String(answer, 0, 8));
    }
}
