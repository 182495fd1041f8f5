/*
 * Drives the firmware update flow end to end. Each test starts the app at its launcher, follows
 * the splash screen to the main activity and takes its TelverioServiceFragment, then lets
 * StandInUnit units advertise and answer. startDfuPrompt(false) waits for an EPG_FW_UPDATE_REQ
 * message on the EventBus naming an EPG, while startDfuPrompt(true) works on a thigh cuff. Either
 * way the unit comes back in update mode one address up and receives its pages. The "dfu"
 * preferences keep the address of each interrupted update under dfuCentral or dfuPeripheral, and
 * the tests read them to check that a marker survives a failure and is cleared once the unit is
 * updated.
 */
package telverio.com.telverio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.telverio.standin.dfu.StandInUnit;
import com.telverio.standin.dfu.ThighCuffUnit;
import com.telverio.standin.dfu.UpdateModeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.SplashActivity;
import telverio.com.telverio.AppRig;
import telverio.com.telverio.eventBus.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class DfuFragmentTest {
    Application app;
    /**
     * The set-up screen fragment found by launch(); it is null until launch() runs, so every test
     * calls launch() first.
     */
    TelverioServiceFragment setup;
    /**
     * Private "dfu" preferences whose address sets are read through marker().
     */
    SharedPreferences dfuPrefs;
    /**
     * Controller of the main activity, kept so tests can pause, stop, restart or destroy it.
     */
    ActivityController<AdvertiseActivity> main;

    @Before
    public void openSetUpScreen() throws Exception {
        AppRig.resetRecordingEvents(); // a fresh process on a prepared phone: the app's statics cleared
        app = RuntimeEnvironment.getApplication();
        AppRig.offerService();
        dfuPrefs = app.getSharedPreferences("dfu", Context.MODE_PRIVATE);
    }

    /** Starts the app at its launcher and follows it to the set-up screen. */
    void launch() {
        // The launcher intent, so the app starts as from the home screen and not at a chosen
        // activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Runs the main looper 1.1 s ahead so that whatever the splash screen posts with a delay
        // has run before its started intent is read.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1100));
        main = Robolectric.buildActivity(AdvertiseActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        AdvertiseActivity activity = main.get();
        // Settles the units so everything the new activity set off on start has run before the
        // fragment is looked up.
        StandInUnit.settle();
        // Keeps the last TelverioServiceFragment among the attached fragments; if none is
        // attached, setup keeps its earlier value.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TelverioServiceFragment) setup = (TelverioServiceFragment) f;
        }
    }

    @After
    public void offAir() {
        // Takes every unit off the air after each test so none is still advertising into the next
        // one.
        StandInUnit.offAir();
    }

    Set<String> marker(String key) {
        // An absent key reads as an empty set, so a cleared marker and one never written both
        // equal Set.of().
        return dfuPrefs.getStringSet(key, new HashSet<>());
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void lowerUnitIsUpdatedPageByPageRetriedAfterAPowerLossAndItsMarkerCleared() {
        launch();
        // The unit that comes up in update mode, one above the EPG at ...:0E. With
        // powerLossAtPages = 1 it loses power during the upload.
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:01:0F", UpdateModeUnit.Layout.STM);
        unit.powerLossAtPages = 1;
        unit.advertise();
        setup.startDfuPrompt(false);
        // the EPG at ...:0E has read node type DFU and restarts in update mode under ...:0F
        EventBus.getDefault().post(new MessageEvent("EPG_FW_UPDATE_REQ", "true C0:FF:EE:00:01:0E"));
        StandInUnit.settle();
        // Once the unit at ...:0F is being updated, its address is kept under dfuCentral.
        assertEquals(Set.of("C0:FF:EE:00:01:0F"), marker("dfuCentral"));

        StandInUnit.pass(Duration.ofSeconds(9));        // four 2 s waits on a unit without power
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upgrade_failed_msg), String.valueOf(shadowOf(failed).getMessage()));
        assertEquals(app.getString(R.string.retry_later), failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // A failed upload leaves the marker in place.
        assertEquals(Set.of("C0:FF:EE:00:01:0F"), marker("dfuCentral"));

        unit.powerOn();
        // The positive button retries at once: the app scans again, finds the unit that now has
        // power and sends it all three pages.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();     // retry now: scan again
        StandInUnit.settle();
        assertEquals(3, unit.flash.size());
        assertTrue(unit.restarted);                      // reset after the last page
        // After the complete update the marker is removed and the success dialog is shown.
        assertEquals(Set.of(), marker("dfuCentral"));
        assertEquals(app.getString(R.string.upgrade_complete_title), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void thighCuffIsPutIntoUpdateModeThenUpdatedUnderItsNextAddress() {
        launch();
        // The address ends in FF: below, the update mode address wraps that last byte to 00
        // without carrying into the byte before it.
        ThighCuffUnit cuff = new ThighCuffUnit("C0:FF:EE:00:02:FF");
        cuff.advertise();
        setup.startDfuPrompt(true);
        StandInUnit.settle();

        // updateMode is the unit the cuff becomes once the app has told it to restart for an
        // update.
        UpdateModeUnit updating = cuff.updateMode;
        assertEquals("C0:FF:EE:00:02:00", updating.device.getAddress());
        assertEquals(3, updating.flash.size());
        assertTrue(updating.restarted);
        assertEquals(Set.of(), marker("dfuPeripheral"));
        assertEquals(app.getString(R.string.upgrade_complete_title), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Waits out an upload to a unit without power, then answers the failure with "retry later". */
    static void failAndRetryLater() {
        // Nine seconds covers the four 2 s waits noted in the first test, after which the failure
        // dialog is the latest one.
        StandInUnit.pass(Duration.ofSeconds(9));
        // The negative button is retry later, which closes the dialog and leaves the marker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandInUnit.settle();
    }

    @Test
    public void recoveryAfterTwoInterruptedUpdatesFindsEitherUnitAndUpdatesItInItsOwnRole() {
        launch();
        // Cuff ...:20 goes into update mode as ...:21, and that address is what dfuPeripheral
        // keeps.
        ThighCuffUnit cuff = new ThighCuffUnit("C0:FF:EE:00:03:20");
        cuff.powerLossAtPages = 1;
        cuff.advertise();
        setup.startDfuPrompt(true);
        StandInUnit.settle();
        failAndRetryLater();
        UpdateModeUnit lower = new UpdateModeUnit("C0:FF:EE:00:04:31", UpdateModeUnit.Layout.STM);
        lower.powerLossAtPages = 1;
        lower.advertise();
        // The second update, of a lower unit, runs in the same session after the first one was put
        // off.
        setup.startDfuPrompt(false);
        EventBus.getDefault().post(new MessageEvent("EPG_FW_UPDATE_REQ", "true C0:FF:EE:00:04:30"));
        StandInUnit.settle();
        failAndRetryLater();
        // Both failures left their marker, each under its own role.
        assertEquals(Set.of("C0:FF:EE:00:03:21"), marker("dfuPeripheral"));
        assertEquals(Set.of("C0:FF:EE:00:04:31"), marker("dfuCentral"));

        launch();                                       // the next start offers recovery of both
        AlertDialog recovery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.recovery_title), title(recovery));
        cuff.updateMode.powerOn();                      // only the cuff is at hand
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInUnit.settle();

        // The cuff's unit is updated in its peripheral role. The lower unit never gets power back,
        // so its central marker stays for a later start.
        assertEquals(3, cuff.updateMode.flash.size());
        assertEquals(Set.of(), marker("dfuPeripheral"));
        assertEquals(Set.of("C0:FF:EE:00:04:31"), marker("dfuCentral"));
        assertEquals(app.getString(R.string.upgrade_complete_title), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void scanLeftAndReturnedToGoesOnUnderItsOwnFiveSeconds() throws Exception {
        launch();
        setup.startDfuPrompt(false);
        EventBus.getDefault().post(new MessageEvent("EPG_FW_UPDATE_REQ", "true C0:FF:EE:00:05:0E"));
        StandInUnit.settle();
        main.pause().stop();                            // the phone put away while it scans
        // These are real sleeps rather than looper time, so this test takes about six seconds of
        // wall time.
        Thread.sleep(4000);
        main.restart().resume();                        // back: the scan starts again
        Thread.sleep(2000);                             // past five seconds from the first start
        StandInUnit.settle();
        // A scan timed from its first start would have ended by now. The update going through
        // shows the wait was counted again from the return.
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:05:0F", UpdateModeUnit.Layout.STM);
        unit.advertise();                               // found within five seconds of the return
        StandInUnit.settle();
        assertEquals(3, unit.flash.size());
        assertEquals(app.getString(R.string.upgrade_complete_title), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void thighCuffFoundAfterTheAppWasClosedIsLeftAlone() {
        launch();
        // The cuff is created but stays silent until after the activity is destroyed.
        ThighCuffUnit cuff = new ThighCuffUnit("C0:FF:EE:00:06:10");
        setup.startDfuPrompt(true);
        StandInUnit.settle();
        main.pause().stop().destroy();                  // the app closed during the pairing prompt
        cuff.advertise();
        StandInUnit.settle();
        // updateMode stays null: the cuff was never told to restart for an update.
        assertNull(cuff.updateMode);
    }
}
