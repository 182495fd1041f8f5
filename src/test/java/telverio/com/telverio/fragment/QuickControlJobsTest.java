/*
 * Runs Quick control on the Manage devices tab against one connected lower left EpgUnit. For each
 * user action it checks the command string the unit received, the unit's resulting state, and the
 * buttons' images and enabled state. Each test restarts the app after AppRig.resetStatics. Most
 * then call open, which connects the unit, opens the tab and clears the unit's indication log, so
 * sent(unit) reports only what the step under test sent. screen holds the view from the last
 * openScreen, and view and text look ids up there. reopen and reconnect make the fragment read the
 * unit afresh after a test changes its firmware or abilities.
 */
package telverio.com.telverio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static telverio.com.telverio.AppRig.doubleTap;
import static telverio.com.telverio.AppRig.image;
import static telverio.com.telverio.AppRig.run;
import static telverio.com.telverio.AppRig.sent;
import static telverio.com.telverio.AppRig.tap;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.phone.ShadowLeControllerFeatures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;

/**
 * Quick control (Q1-Q12): the Manage devices tab with one unit connected, each job from its own
 * start, a lower left stand-in unit as the EPG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLeControllerFeatures.class, ShadowGattServerWithIndications.class})
public class QuickControlJobsTest {

    // Kept so AppRig.returnsAbleToBikeWhileAway can work on the controller.
    private ActivityController<AdvertiseActivity> main;
    private AdvertiseActivity host;
    // Built in startApp but not yet connected; tests set its fields first to choose what it
    // reports.
    private EpgUnit unit;
    // Root view of the last opened QuickControlFragment; it stays null until openScreen runs.
    private View screen;

    @Before
    public void startApp() {
        AppRig.resetStatics();
        main = AppRig.startApp();
        host = main.get();
        unit = AppRig.lowerUnit(true);
    }

    // Q1

    @Test
    public void openingAsksTheUnitForItsStatus() {
        // The unit connects first and changes mode afterwards, so the screen can only learn of
        // gait from a query made on opening.
        AppRig.connectOnLooper(unit);
        unit.mode = EpgUnit.Mode.GAIT;              // switched on at the unit while the screen was closed
        // Cleared so the opening query is the only command logged.
        unit.indications.clear();
        openScreen();
        assertEquals("39,30", sent(unit));
        assertEquals(R.drawable.gait_mode_selected, image(view(R.id.gait_mode)));
        assertTrue(view(R.id.gait_mode).isEnabled());
        // While gait runs, the training button is disabled.
        assertFalse(view(R.id.training_mode).isEnabled());
        assertEquals(host.getString(R.string.manage_devices).toUpperCase(), text(R.id.header));
    }

    // Q2

    @Test
    public void gaitDoubleTapSwitchesTheUnitOnAndOff() {
        open();
        // A single touch sends nothing; a mode needs a double tap.
        AppRig.touchOnce(view(R.id.gait_mode));
        assertEquals("", sent(unit));

        doubleTap(view(R.id.gait_mode));
        assertEquals("09,30", sent(unit));
        assertEquals(EpgUnit.Mode.GAIT, unit.mode);
        assertEquals(R.drawable.gait_mode_selected, image(view(R.id.gait_mode)));
        // while gait runs only its own button can be used
        assertFalse(view(R.id.training_mode).isEnabled());
        // plus stays enabled because the level can change while a mode runs.
        assertTrue(view(R.id.plus).isEnabled());

        switchOff(R.id.gait_mode, "11,30", R.drawable.gait_mode);
        // Once gait is off, training can be used again.
        assertTrue(view(R.id.training_mode).isEnabled());
    }

    // Q3

    @Test
    public void trainingDoubleTapSwitchesTheUnitOnAndOff() {
        open();
        switchOn(R.id.training_mode, "0F,30", EpgUnit.Mode.TRAINING, R.drawable.training_mode_selected);

        switchOff(R.id.training_mode, "14,30", R.drawable.training_mode);
        assertTrue(view(R.id.stimulation_touch).isEnabled());
    }

    // Q4

    @Test
    public void bikeDoubleTapSwitchesTheUnitOnAndOff() {
        open();
        // The bike settings button shows with this unit's defaults, before any mode runs.
        assertEquals(View.VISIBLE, view(R.id.bike_settings_button).getVisibility());
        switchOn(R.id.bike_mode, "3B,30", EpgUnit.Mode.BIKE, R.drawable.bike_mode_selected);

        switchOff(R.id.bike_mode, "3D,30", R.drawable.bike_mode);
        assertTrue(view(R.id.training_mode).isEnabled());
    }

    // Q5

    @Test
    public void manualStimulationDoubleTapSwitchesTheUnitOnAndOff() {
        open();
        doubleTap(view(R.id.stimulation_touch));
        assertEquals("02,30", sent(unit));
        assertEquals(EpgUnit.Mode.MANUAL, unit.mode);
        assertEquals(R.drawable.touch_o, image(view(R.id.stimulation_touch)));
        // Manual stimulation locks the gait button the same way gait locks training.
        assertFalse(view(R.id.gait_mode).isEnabled());

        switchOff(R.id.stimulation_touch, "03,30", R.drawable.touch);
        assertTrue(view(R.id.gait_mode).isEnabled());
    }

    // Q6

    @Test
    public void plusAndMinusChangeTheRunningLevelByOne() {
        open();
        doubleTap(view(R.id.gait_mode));
        // Gait starts at 5, the level shown before any change.
        assertEquals("5", text(R.id.change_intensity));

        // Cleared so only the plus command shows.
        unit.indications.clear();
        tap(view(R.id.plus));
        assertEquals("04,00", sent(unit));
        assertEquals(6, unit.level);
        assertEquals("6", text(R.id.change_intensity));
        // Each level has its own image; level 6 uses volumelevel06.
        assertEquals(R.drawable.volumelevel06, image(view(R.id.intensity_level)));
        assertTrue(view(R.id.plus).isEnabled());

        tap(view(R.id.minus));
        // Two steps down from 6 leave 4 on both the unit and the screen.
        tap(view(R.id.minus));
        assertEquals(4, unit.level);
        assertEquals("4", text(R.id.change_intensity));
    }

    // Q7

    @Test
    public void setDefaultStoresTheRunningLevelAsTheModesDefault() {
        open();
        doubleTap(view(R.id.gait_mode));
        tap(view(R.id.plus));
        assertEquals(View.VISIBLE, view(R.id.setDefaultStimButton).getVisibility());

        unit.indications.clear();
        tap(view(R.id.setDefaultStimButton));
        assertEquals("04,00", sent(unit));
        // Only the running mode's default moves; trainingDefault keeps its 5.
        assertEquals(6, unit.gaitDefault);
        assertEquals(5, unit.trainingDefault);
        assertEquals("6", text(R.id.defaultLevelLabel));
        assertEquals(R.drawable.defaultlevel06, image(view(R.id.defaultIntensityLevel)));
    }

    // Q8

    @Test
    public void vibrationTapSwitchesTheUnitsVibrationFeedback() {
        open();
        tap(view(R.id.vibration));
        assertEquals("17,00", sent(unit));
        // One tap switches gait and training vibration together.
        assertTrue(unit.gaitVibration && unit.trainingVibration);
        assertEquals(R.drawable.vibration_on, image(view(R.id.vibration)));
        // The button is usable again once the unit's answer is in;
        // angleEchoLeavesAPendingVibrationChangeLocked shows it locked while the answer is
        // pending.
        assertTrue(view(R.id.vibration).isEnabled());

        tap(view(R.id.vibration));
        assertFalse(unit.gaitVibration || unit.trainingVibration);
        assertEquals(R.drawable.vibration_off, image(view(R.id.vibration)));
        assertTrue(view(R.id.vibration).isEnabled());
    }

    // Q9

    @Test
    public void audioTapsCycleOffOnFeedbackOff() {
        open();
        // Three taps cycle audio on without feedback, then with feedback for both modes, then off;
        // each tap sends a pair of commands.
        tap(view(R.id.volume));
        assertEquals("0B,30 17,00", sent(unit));
        assertTrue(unit.audio);
        assertFalse(unit.gaitAudioFeedback);
        assertEquals(R.drawable.audio_on, image(view(R.id.volume)));
        assertTrue(view(R.id.volume).isEnabled());

        unit.indications.clear();
        tap(view(R.id.volume));
        assertEquals("0B,30 17,00", sent(unit));
        assertTrue(unit.audio && unit.gaitAudioFeedback && unit.trainingAudioFeedback);
        assertEquals(R.drawable.audio_feedback_on, image(view(R.id.volume)));
        assertTrue(view(R.id.volume).isEnabled());

        unit.indications.clear();
        tap(view(R.id.volume));
        assertEquals("0D,30 17,00", sent(unit));
        assertFalse(unit.audio || unit.gaitAudioFeedback);
        assertEquals(R.drawable.audio_off, image(view(R.id.volume)));
        assertTrue(view(R.id.volume).isEnabled());
    }

    // Q10

    @Test
    public void batteryShowsTheUnitsChargeThenWarnThenLow() {
        unit.batteryMv = 3800;
        open();
        assertEquals(R.drawable.battery_box, image(view(R.id.battery)));
        // mPercent is a private field of the battery view, read by reflection; at 3800 mV it holds
        // 50.
        assertEquals(50, (int) ReflectionHelpers.getField(view(R.id.battery), "mPercent"));

        unit.batteryMv = 3500;                       // 12 %: at or under 20 % is a warning
        // The voltage changes on the unit, and the exchange this double tap starts brings it to
        // the screen.
        doubleTap(view(R.id.gait_mode));
        assertEquals(R.drawable.battery_warn, image(view(R.id.battery)));

        unit.batteryMv = 3400;
        doubleTap(view(R.id.gait_mode));
        assertEquals(R.drawable.low_battery, image(view(R.id.battery)));
        // At 3400 mV the low image shows and the percent drops to 0.
        assertEquals(0, (int) ReflectionHelpers.getField(view(R.id.battery), "mPercent"));
    }

    // Q11

    @Test
    public void bikeAnglesGoToTheUnitFromTheSettingsPanel() {
        open();
        // The bike panel replaces the mode buttons, which go GONE until x_button closes it.
        tap(view(R.id.bike_settings_button));
        assertEquals(View.VISIBLE, view(R.id.bike_settings_view).getVisibility());
        assertEquals(View.GONE, view(R.id.gait_mode).getVisibility());
        assertEquals("90°", text(R.id.start_angle_text_view));
        assertEquals("270°", text(R.id.end_angle_text_view));

        unit.indications.clear();
        // One increment moves the start angle by 5, from 90 to 95, and leaves the end at 270.
        tap(view(R.id.start_angle_increment_button));
        assertEquals("0A,00", sent(unit));
        assertEquals(95, unit.bikeStart);
        assertEquals(270, unit.bikeEnd);
        assertEquals("95°", text(R.id.start_angle_text_view));
        assertTrue(view(R.id.bike_settings_view).isEnabled());

        tap(view(R.id.x_button));
        assertEquals(View.GONE, view(R.id.bike_settings_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.gait_mode).getVisibility());
    }

    // Q12

    @Test
    public void helpOpensTheQuickOrBikePages() {
        open();
        tap(view(R.id.set_up_question));
        // The help page is "quick" normally and "bike" while the bike panel is open.
        assertEquals("quick", AppRig.helpPage(host));
        tap(view(R.id.bike_settings_button));
        tap(view(R.id.set_up_question));
        assertEquals("bike", AppRig.helpPage(host));
    }

    // rules the jobs rest on

    @Test
    public void levelStaysWithin0To9AndAModeStartsAtItsDefault() {
        // The unit's level 3 differs from its gait default 7, so the screen can be seen to show
        // the default and not the level.
        unit.level = 3;
        unit.gaitDefault = 7;
        open();
        // no mode running: the default is shown and the level cannot be changed
        assertEquals("7", text(R.id.change_intensity));
        assertFalse(view(R.id.plus).isEnabled());
        assertFalse(view(R.id.minus).isEnabled());

        // gait starts at its default on the unit and on the screen alike
        doubleTap(view(R.id.gait_mode));
        // Starting gait sets the unit to the default 7.
        assertEquals(7, unit.level);
        assertEquals("7", text(R.id.change_intensity));

        unit.indications.clear();
        // The bounds come from the stored level: at 9 plus is refused, and at 0 minus is refused;
        // nothing is sent and the unit stays at 7.
        storedLevel(9);
        tap(view(R.id.plus));
        storedLevel(0);
        tap(view(R.id.minus));
        assertEquals("", sent(unit));
        assertEquals(7, unit.level);
    }

    @Test
    public void defaultLevelControlsNeedFirmware26OrLater() {
        // The test expects 3.0.0 and 2.6.0 to show the default controls and 2.5.9 to hide them.
        unit.appVersion = new int[]{3, 0, 0};
        open();
        assertEquals(View.VISIBLE, view(R.id.setDefaultStimButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.defaultLevelLabel).getVisibility());

        unit.appVersion = new int[]{2, 5, 9};
        // reopen is needed because the screen reads the version when it opens.
        reopen();
        assertEquals(View.INVISIBLE, view(R.id.setDefaultStimButton).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.defaultLevelLabel).getVisibility());

        unit.appVersion = new int[]{2, 6, 0};
        reopen();
        assertEquals(View.VISIBLE, view(R.id.setDefaultStimButton).getVisibility());
    }

    @Test
    public void bikeIsOfferedOnlyFromFirmware2WithBikeEnabled() {
        // With gaitAmplitudes[3] at 0, bike stays hidden whatever the version.
        unit.gaitAmplitudes[3] = 0;
        open();
        assertEquals(View.GONE, view(R.id.bike_mode).getVisibility());
        assertEquals(View.GONE, view(R.id.bike_settings_button).getVisibility());

        unit.gaitAmplitudes[3] = 1;
        unit.appVersion = new int[]{1, 9, 0};
        // The unit has to send its data again before the new version counts.
        reconnect();
        assertEquals(View.GONE, view(R.id.bike_mode).getVisibility());

        unit.appVersion = new int[]{2, 0, 0};
        reconnect();
        assertEquals(View.VISIBLE, view(R.id.bike_mode).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bike_settings_button).getVisibility());
    }

    @Test
    public void angleEchoLeavesAPendingVibrationChangeLocked() {
        open();
        tap(view(R.id.bike_settings_button));
        // performClick, unlike tap, leaves queued work unrun, so both changes wait on the looper
        // in order.
        view(R.id.start_angle_increment_button).performClick();
        view(R.id.vibration).performClick();        // queued behind the angle change
        // Runs one task at a time, up to 500, and stops as soon as the angle reaches the unit.
        for (int i = 0; i < 500 && unit.bikeStart != 95; i++) {
            shadowMainLooper().runOneTask();
        }
        // the timing echo is in, the feedback answer is not
        assertEquals(95, unit.bikeStart);
        assertFalse(unit.gaitVibration);
        assertFalse(view(R.id.vibration).isEnabled());
        // The image already shows vibration on while the button stays locked until the answer
        // comes.
        assertEquals(R.drawable.vibration_on, image(view(R.id.vibration)));

        // run(500) drains the rest, letting the vibration answer arrive.
        run(500);
        assertTrue(unit.gaitVibration);
        assertTrue(view(R.id.vibration).isEnabled());
    }

    // steps

    /** Connects the unit and opens the Manage devices tab, which shows Quick control for one unit. */
    private void open() {
        AppRig.connectOnLooper(unit);
        openScreen();
        // Cleared after opening, so the opening query doesn't show in sent.
        unit.indications.clear();
    }

    /** A double tap on a mode button switches the unit into the mode: the command sent, the button lit, the level usable. */
    private void switchOn(int button, String command, EpgUnit.Mode mode, int lit) {
        doubleTap(view(button));
        assertEquals(command, sent(unit));
        assertEquals(mode, unit.mode);
        assertEquals(lit, image(view(button)));
        // A lit mode button is drawn at full alpha.
        assertEquals(1f, view(button).getAlpha(), 0f);
        assertTrue(view(R.id.plus).isEnabled());
    }

    /** A second double tap on the mode button switches the unit off again. */
    private void switchOff(int button, String command, int unlit) {
        unit.indications.clear();
        doubleTap(view(button));
        assertEquals(command, sent(unit));
        assertEquals(EpgUnit.Mode.OFF, unit.mode);
        assertEquals(unlit, image(view(button)));
    }

    private void openScreen() {
        Fragment shown = AppRig.openManageTab(host);
        // With one unit connected the tab must show QuickControlFragment; the message names
        // whatever was shown instead.
        assertTrue(String.valueOf(shown), shown instanceof QuickControlFragment);
        screen = shown.getView();
    }

    /** Goes to Set up and back, so the screen asks the unit again. */
    private void reopen() {
        host.findViewById(R.id.setup_layout).performClick();
        // run lets the tab switch settle before coming back.
        run(500);
        openScreen();
    }

    /** The unit switches off and on again (re-authenticates and sends all its data). */
    private void reconnect() {
        unit.disconnect();
        // run lets the disconnect settle before the unit connects again.
        run(500);
        AppRig.connectOnLooper(unit);
        openScreen();
    }

    /** The level last set on the unit, kept by the app from an earlier session. */
    private void storedLevel(int level) {
        // The stored level is kept under the lower left unit's key.
        TelverioPreferences.getInstance().putIntegerInPrefs(host, "LOWER_LEFT_INTENSITY", level);
    }

    private View view(int id) {
        // Throws if no screen has been opened yet, since screen is null until openScreen.
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void bikeIsOfferedAgainWhenTheUnitComesBackAbleToBike() {
        unit.gaitAmplitudes[3] = 0;
        open();
        assertEquals(View.GONE, view(R.id.bike_mode).getVisibility());

        // AppRig.returnsAbleToBikeWhileAway handles the unit's time away and its return.
        AppRig.returnsAbleToBikeWhileAway(main, unit);
        assertEquals(View.VISIBLE, view(R.id.bike_mode).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bike_settings_button).getVisibility());
    }
}
