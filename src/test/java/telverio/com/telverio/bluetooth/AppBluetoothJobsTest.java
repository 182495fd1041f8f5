package telverio.com.telverio.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static telverio.com.telverio.AppRig.count;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.phone.ShadowLeControllerFeatures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.Database.EPGParams;
import telverio.com.telverio.model.Enums;

/**
 * The Bluetooth jobs that run through the whole app (A5, A6, BG5, BG7): launched from its launcher
 * with BLEService bound and started, stand-in units pairing with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGattServerWithIndications.class, ShadowLeControllerFeatures.class})
public class AppBluetoothJobsTest {
    // The running app. start() replaces it, so tearDown always shuts down the newest instance,
    // including the one relaunched mid-test.
    private ActivityController<AdvertiseActivity> main;

    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    @Test
    public void a5_relaysUnitEventsIntoTheBodyData() {
        // Left has 900 steps in its default mode and right is in gait mode with 1500 steps. The
        // body's today count of 1500 shows the higher unit wins, and gait is on for the right leg
        // only.
        EpgUnit left = new EpgUnit(true, false, "00:11:22:33:44:01");
        left.todaySteps = 900;
        EpgUnit right = new EpgUnit(false, false, "00:11:22:33:44:02");
        right.mode = EpgUnit.Mode.GAIT;
        right.todaySteps = 1500;
        AppRig.paired(left);
        AppRig.paired(right);
        TelverioCommands.sendTodayStepCountCommand();
        AppRig.pass(300);

        BNSBodyData body = BNSBodyData.getSingleton();
        for (BNSLegData leg : Arrays.asList(body.leftLegData, body.rightLegData)) {
            assertTrue(leg.isConnected && leg.connectionProcessingCompleted && leg.lowerEpgData.touchEnabled);
        }
        assertTrue(body.rightLegData.lowerEpgData.isGaitOn());
        assertFalse(body.leftLegData.lowerEpgData.isGaitOn());
        assertTrue(body.managedScreenActive && body.canBeInUniversalMode);
        assertEquals(1500, body.todayStepCount);
        // There is exactly one completion event and one step-count answer per unit. Leg status is
        // only a lower bound because a unit may report it more than once.
        assertEquals(2, count("NOTIFY_CONNECT_PROCESS_COMPLETED"));
        assertTrue(count("NOTIFY_LEG_STATUS") >= 2 && count("NOTIFY_TODAY_STEP_COUNT") == 2);
    }

    @Test
    public void a6_bg5_parametersStoredFromAUnitAreLoadedAtStartAndServedToItsReplacement() throws Exception {
        EpgUnit first = new EpgUnit(true, false, "00:11:22:33:44:01");
        // These arrays are only compared as a whole: first against the stored record, later
        // against what the replacement unit received.
        first.gaitAmplitudes = new byte[]{20, 22, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        first.trainingAmplitudes = new byte[]{18, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        AppRig.paired(first);
        TelverioCommands.sendVibrationFeedbackCommand(true, Enums.EpgPositionType.LowerLeft);
        AppRig.pass(300);
        // The record is keyed by the ordinal of the position, so every unit at LowerLeft reads and
        // writes the same row.
        EPGParams stored = EPGParams.fetchRecord(Enums.EpgPositionType.LowerLeft.ordinal());
        assertArrayEquals(first.gaitAmplitudes, stored.gaitAmplitudes);
        assertArrayEquals(first.trainingAmplitudes, stored.trainingAmplitudes);
        assertEquals(1, stored.stimFeedback[1]);                    // gait vibration, saved on the unit's answer

        // the app starts again and a new unit (no parameters of its own) takes the first one's place
        main.pause().stop().destroy();
        // The first app was destroyed just above. start() clears the recorded events and launches
        // it again before the replacement pairs.
        start();
        // The replacement has a different address and no amplitudes of its own. Equal arrays
        // afterwards therefore mean the app wrote the stored ones to it.
        EpgUnit replacement = new EpgUnit(true, false, "00:11:22:33:44:0A");
        AppRig.paired(replacement);
        assertArrayEquals(first.gaitAmplitudes, replacement.gaitAmplitudes);
        assertArrayEquals(first.trainingAmplitudes, replacement.trainingAmplitudes);
        assertTrue(replacement.gaitVibration);
    }

    @Test
    public void bg7_setsAUnitsClockOnlyWhenItIsMoreThanFiveMinutesOff() {
        EpgUnit left = new EpgUnit(true, false, "00:11:22:33:44:01");
        // Offsets are in ms: left is 10 min behind (-600000) and right 4 min behind (-240000).
        // They sit on either side of the five-minute limit named by the test.
        left.clockOffsetMs = -10 * 60_000;
        EpgUnit right = new EpgUnit(false, false, "00:11:22:33:44:02");
        right.clockOffsetMs = -4 * 60_000;
        AppRig.paired(left);
        AppRig.paired(right);
        AppRig.pass(300);

        assertTrue(sent(left, 0x1F, 0x30) && sent(right, 0x1F, 0x30));    // the app asked both for their time
        // Only the left unit gets the {0x21, 0x00} indication, and afterwards its offset is under
        // 5 s. The right unit neither gets it nor changes.
        assertTrue(sent(left, 0x21, 0x00));
        assertTrue(Math.abs(left.clockOffsetMs) < 5000);
        assertFalse(sent(right, 0x21, 0x00));
        assertEquals(-4 * 60_000, right.clockOffsetMs);
    }

    private void start() throws Exception {
        // Events are cleared before each launch, so counts cover only the current app run.
        AppRig.resetRecordingEvents();
        main = AppRig.startApp();
    }

    private static boolean sent(EpgUnit unit, int b0, int b1) {
        // Matches the first two bytes of any collected indication. The first byte is masked to
        // 0..255 so an opcode above 0x7F still equals its int. The second is compared signed,
        // which holds for the 0x30 and 0x00 used here.
        return unit.indications.stream().anyMatch(i -> (i[0] & 0xFF) == b0 && i[1] == b1);
    }
}
