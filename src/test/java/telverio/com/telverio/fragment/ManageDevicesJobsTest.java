/*
 * Exercises each job of the Manage devices tab against two simulated lower units, one per leg,
 * connected to the running app. Each test opens the tab through open() or openScreen(), picks a
 * unit or universal in the leg chooser popup, and taps or double taps a control. It then reads
 * what each unit received through AppRig.sent, along with what the unit's state and the screen
 * show. open() and pick() clear both units' received indications, so every sent() check covers
 * only the commands from the step just taken. Sent commands appear as space-separated codes, and
 * an empty string means nothing arrived.
 */
package telverio.com.telverio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telverio.com.telverio.AppRig.doubleTap;
import static telverio.com.telverio.AppRig.image;
import static telverio.com.telverio.AppRig.sent;
import static telverio.com.telverio.AppRig.tap;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.phone.ShadowLeControllerFeatures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.model.Enums;

/**
 * Manage devices (M1-M13): the tab with two units connected, a stand-in lower unit on each leg,
 * each job from its own start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLeControllerFeatures.class, ShadowGattServerWithIndications.class})
public class ManageDevicesJobsTest {

    // Kept for AppRig.returnsAbleToBikeWhileAway, which needs the activity's controller.
    private ActivityController<AdvertiseActivity> main;
    private AdvertiseActivity host;
    // Lower units created in startApp, left with true and right with false; their fields show what
    // each unit was told.
    private EpgUnit left;
    private EpgUnit right;
    // Root view of the ManageDeviceFragment, set only by openScreen(); view() and text() throw
    // before it is set.
    private View screen;

    @Before
    public void startApp() {
        // Statics are cleared before the app starts, because one test writes
        // ManageDeviceFragment.selectedEPG directly.
        AppRig.resetStatics();
        main = AppRig.startApp();
        host = main.get();
        left = AppRig.lowerUnit(true);
        right = AppRig.lowerUnit(false);
    }

    // M1

    @Test
    public void chooserPicksOneUnitOrUniversal() {
        open();
        assertEquals(host.getString(R.string.select_system_to_mange), text(R.id.select_system_text));
        PopupWindow chooser = openChooser();
        // Only the two lower units are connected here: the chooser hides the upper right entry and
        // offers lower right.
        assertEquals(View.GONE, chooser.getContentView().findViewById(R.id.upper_right).getVisibility());
        assertEquals(View.VISIBLE, chooser.getContentView().findViewById(R.id.lower_right).getVisibility());

        // Choosing one unit shows only that unit's icon and brings up the manual stimulation
        // button and the intensity view, which universal hides again.
        pick(chooser, R.id.lower_left);
        assertEquals(host.getString(R.string.left_lower_cuff), text(R.id.select_system_text));
        assertEquals(View.VISIBLE, view(R.id.left_lower_epg_m).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.right_lower_epg_m).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.stimulation_touch).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.intensity_view).getVisibility());

        pick(openChooser(), R.id.universal);
        assertEquals(host.getString(R.string.universal), text(R.id.select_system_text));
        assertEquals(View.VISIBLE, view(R.id.left_lower_epg_m).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.right_lower_epg_m).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.stimulation_touch).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.intensity_view).getVisibility());
    }

    // M2

    @Test
    public void openingAsksEveryUnitForItsStatus() {
        AppRig.connectOnLooper(left, right);
        ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.LowerLeft;   // chosen on an earlier visit
        left.mode = EpgUnit.Mode.GAIT;                                           // switched on at the unit
        left.indications.clear();
        right.indications.clear();
        // openScreen is used instead of open so that the status request is not cleared before it
        // is read.
        openScreen();
        // Both units get the status request, not only the one chosen on the earlier visit.
        assertEquals("39,30", sent(left));
        assertEquals("39,30", sent(right));
        assertTrue(view(R.id.select_leg_type).isEnabled());
        // The gait mode the left unit reported is shown as selected.
        assertEquals(R.drawable.gait_mode_selected_m, image(view(R.id.gait_mode)));
    }

    // M3

    @Test
    public void gaitDoubleTapSwitchesEveryUnit() {
        assertDoubleTapSwitchesEveryUnit(R.id.gait_mode, "09,30", EpgUnit.Mode.GAIT, R.drawable.gait_mode_selected_m, R.drawable.gait_mode_m);
    }

    // M4

    @Test
    public void bikeDoubleTapSwitchesEveryUnit() {
        assertDoubleTapSwitchesEveryUnit(R.id.bike_mode, "3B,30", EpgUnit.Mode.BIKE, R.drawable.bike_mode_selected_m, R.drawable.bike_mode_m);
    }

    // M5

    @Test
    public void trainingGoesToTheChosenUnitOrToAll() {
        open();
        pick(openChooser(), R.id.lower_right);
        // With one unit chosen, training goes only to that unit, as 0F,30.
        doubleTap(view(R.id.training_mode));
        assertEquals("0F,30", sent(right));
        assertEquals("", sent(left));
        assertEquals(EpgUnit.Mode.TRAINING, right.mode);
        assertEquals(R.drawable.training_mode_selected_m, image(view(R.id.training_mode)));
        assertEquals(1f, view(R.id.training_mode).getAlpha(), 0f);

        pick(openChooser(), R.id.universal);
        // In universal, the press that ends the right unit's training goes to both units as 14,30,
        // a different code from the one that started it.
        doubleTap(view(R.id.training_mode));
        assertEquals("14,30", sent(left));
        assertEquals("14,30", sent(right));
        assertEquals(EpgUnit.Mode.OFF, right.mode);
        // the left unit was not training and sends no status, so the screen redraws after its 3.5 s wait
        AppRig.run(3000);
        assertEquals(R.drawable.training_mode_m, image(view(R.id.training_mode)));
        assertTrue(view(R.id.gait_mode).isEnabled());
    }

    // M6

    @Test
    public void manualStimulationGoesToTheChosenUnit() {
        open();
        pick(openChooser(), R.id.lower_right);
        doubleTap(view(R.id.stimulation_touch));
        assertEquals("02,30", sent(right));
        assertEquals("", sent(left));
        assertEquals(EpgUnit.Mode.MANUAL, right.mode);
        assertEquals(R.drawable.touch_o, image(view(R.id.stimulation_touch)));
        assertEquals(1f, view(R.id.stimulation_touch).getAlpha(), 0f);

        // A second double tap switches manual stimulation off, and the mode buttons become usable
        // again.
        doubleTap(view(R.id.stimulation_touch));
        assertEquals(EpgUnit.Mode.OFF, right.mode);
        assertEquals(R.drawable.touch, image(view(R.id.stimulation_touch)));
        assertTrue(view(R.id.gait_mode).isEnabled());
    }

    // M7

    @Test
    public void plusChangesTheChosenUnitsLevel() {
        open();
        pick(openChooser(), R.id.lower_right);
        // Gait is started first so the intensity shows a level for the plus to raise; both units
        // start at 5.
        doubleTap(view(R.id.gait_mode));
        assertEquals("5", text(R.id.change_intensity));

        // Cleared so the level change is the only command seen.
        clear();
        tap(view(R.id.plus));
        // 04,00 goes to the chosen unit only: the right unit goes from 5 to 6 while the left stays
        // at 5.
        assertEquals("04,00", sent(right));
        assertEquals("", sent(left));
        assertEquals(6, right.level);
        assertEquals(5, left.level);
        assertEquals("6", text(R.id.change_intensity));
        assertTrue(view(R.id.plus).isEnabled());
    }

    // M8

    @Test
    public void setDefaultStoresTheChosenUnitsLevel() {
        open();
        pick(openChooser(), R.id.lower_right);
        doubleTap(view(R.id.gait_mode));
        tap(view(R.id.plus));

        // Set default stores the chosen unit's current level, 6 after the plus, as its gait
        // default; the other unit keeps 5.
        tap(view(R.id.setDefaultStimButton));
        assertEquals(6, right.gaitDefault);
        assertEquals(5, left.gaitDefault);
        assertEquals("6", text(R.id.defaultLevelLabel));
    }

    // M9

    @Test
    public void vibrationTapSwitchesEveryUnitInUniversal() {
        openUniversal();
        // In universal a single tap, not a double tap, toggles vibration on every unit with 17,00.
        tap(view(R.id.vibration));
        assertEquals("17,00", sent(left));
        assertEquals("17,00", sent(right));
        assertTrue(left.gaitVibration && right.gaitVibration);
        assertEquals(R.drawable.vibration_on, image(view(R.id.vibration)));
        assertTrue(view(R.id.vibration).isEnabled());

        tap(view(R.id.vibration));
        assertFalse(left.gaitVibration || right.gaitVibration);
        assertEquals(R.drawable.vibration_off, image(view(R.id.vibration)));
    }

    // M10

    @Test
    public void audioTapsCycleEveryUnitOffOnFeedbackOff() {
        openUniversal();
        tap(view(R.id.volume));
        // The first tap sends each unit 0B,30 followed by 17,00 and turns audio on.
        assertEquals("0B,30 17,00", sent(left));
        assertEquals("0B,30 17,00", sent(right));
        assertTrue(left.audio && right.audio);
        assertEquals(R.drawable.audio_on, image(view(R.id.volume)));
        assertTrue(view(R.id.volume).isEnabled());

        // The second tap turns audio feedback on, which has its own icon.
        tap(view(R.id.volume));
        assertTrue(left.gaitAudioFeedback && right.gaitAudioFeedback);
        assertEquals(R.drawable.audio_feedback_on, image(view(R.id.volume)));
        assertTrue(view(R.id.volume).isEnabled());

        clear();
        // The third tap sends 0D,30 17,00 and turns audio and feedback off on both units; only the
        // right unit's commands are compared.
        tap(view(R.id.volume));
        assertEquals("0D,30 17,00", sent(right));
        assertFalse(left.audio || right.audio || left.gaitAudioFeedback || right.gaitAudioFeedback);
        assertEquals(R.drawable.audio_off, image(view(R.id.volume)));
        assertTrue(view(R.id.volume).isEnabled());
    }

    // M11

    @Test
    public void batteryShowsTheLowestUnitInUniversal() {
        // Universal shows the lower of the two readings: 3700 mV reads as 37 percent, while the
        // left unit alone at 3900 mV reads 62.
        left.batteryMv = 3900;
        right.batteryMv = 3700;
        openUniversal();
        assertEquals(R.drawable.battery_box, image(view(R.id.battery)));
        assertEquals(37, percent());
        pick(openChooser(), R.id.lower_left);
        assertEquals(62, percent());

        // With the right unit at 3400 mV, the screen shows the low battery icon after the gait
        // double tap in universal.
        right.batteryMv = 3400;
        pick(openChooser(), R.id.universal);
        doubleTap(view(R.id.gait_mode));
        assertEquals(R.drawable.low_battery, image(view(R.id.battery)));
    }

    // M12

    @Test
    public void bikeAnglesGoToTheChosenUnit() {
        open();
        pick(openChooser(), R.id.lower_right);
        // The bike settings panel replaces the man view.
        tap(view(R.id.bike_settings_button));
        assertEquals(View.VISIBLE, view(R.id.bike_settings_view).getVisibility());
        assertEquals(View.GONE, view(R.id.man_view).getVisibility());

        clear();
        // One end decrement sends 0A,00 to the right unit only and moves its bike end from 270 to
        // 265; the left unit stays at 270.
        tap(view(R.id.end_angle_decrement_button));
        assertEquals("0A,00", sent(right));
        assertEquals("", sent(left));
        assertEquals(265, right.bikeEnd);
        assertEquals(270, left.bikeEnd);
        assertEquals("265°", text(R.id.end_angle_text_view));
        assertTrue(view(R.id.bike_settings_view).isEnabled());
    }

    // M13

    @Test
    public void helpOpensTheManageOrBikePages() {
        open();
        pick(openChooser(), R.id.lower_right);
        // AppRig.helpPage reports which help page the host opened: "manage" from the main view,
        // "bike" once the bike panel is shown.
        tap(view(R.id.set_up_question));
        assertEquals("manage", AppRig.helpPage(host));
        tap(view(R.id.bike_settings_button));
        tap(view(R.id.set_up_question));
        assertEquals("bike", AppRig.helpPage(host));
    }

    // rules the jobs rest on

    @Test
    public void oneUnitChosenStillSendsGaitToEveryUnitButVibrationOnlyToIt() {
        open();
        pick(openChooser(), R.id.lower_left);
        // Gait still goes to both units although only the left is chosen.
        doubleTap(view(R.id.gait_mode));
        assertEquals("09,30", sent(left));
        assertEquals("09,30", sent(right));

        clear();
        // Vibration, by contrast, reaches only the left unit.
        tap(view(R.id.vibration));
        assertEquals("17,00", sent(left));
        assertEquals("", sent(right));
        assertFalse(right.gaitVibration);
    }

    @Test
    public void bikeIsSwitchedOffEverywhereWhenOneUnitCannotBike() {
        // The left unit starts in bike mode while the right reports version 1.9.0.
        left.mode = EpgUnit.Mode.BIKE;
        right.appVersion = new int[]{1, 9, 0};
        AppRig.connectOnLooper(left, right);
        openScreen();
        // If this fails, the message lists everything the right unit received; 3D,30 must be among
        // it.
        assertTrue(sent(right), sent(right).contains("3D,30"));
        // Bike is stopped on the left unit as well, and the bike button is hidden.
        assertEquals(EpgUnit.Mode.OFF, left.mode);
        assertEquals(View.GONE, view(R.id.bike_mode).getVisibility());
    }

    // steps

    /** Connects both units and opens the Manage devices tab. */
    private void open() {
        AppRig.connectOnLooper(left, right);
        openScreen();
        // Clearing after opening drops the status requests the tab sends on open, so later sent()
        // checks see only the job's commands.
        clear();
    }

    private void openUniversal() {
        open();
        pick(openChooser(), R.id.universal);
    }

    /** In universal mode a double tap switches every unit into the mode and a second one off again. */
    private void assertDoubleTapSwitchesEveryUnit(int button, String command, EpgUnit.Mode mode, int lit, int unlit) {
        openUniversal();
        doubleTap(view(button));
        assertEquals(command, sent(left));
        assertEquals(command, sent(right));
        assertEquals(mode, left.mode);
        assertEquals(mode, right.mode);
        assertEquals(lit, image(view(button)));
        assertEquals(1f, view(button).getAlpha(), 0f);

        doubleTap(view(button));
        assertEquals(EpgUnit.Mode.OFF, left.mode);
        assertEquals(EpgUnit.Mode.OFF, right.mode);
        assertEquals(unlit, image(view(button)));
        // Once both units are off, the other modes can be chosen again.
        assertTrue(view(R.id.training_mode).isEnabled());
    }

    private void openScreen() {
        Fragment shown = AppRig.openManageTab(host);
        // If the shown fragment is not a ManageDeviceFragment, the failure message names it.
        assertTrue(String.valueOf(shown), shown instanceof ManageDeviceFragment);
        screen = shown.getView();
    }

    private PopupWindow openChooser() {
        tap(view(R.id.select_leg_type));
        // The chooser is a PopupWindow, so it is read from the application shadow as the latest
        // one shown, not from the fragment's views.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void pick(PopupWindow chooser, int entry) {
        tap(chooser.getContentView().findViewById(entry));
        // Clears after every pick, so a command sent by changing the choice never shows in a later
        // sent() check.
        clear();
    }

    private void clear() {
        left.indications.clear();
        right.indications.clear();
    }

    private int percent() {
        // The battery view's shown percent is read from its private mPercent field.
        return ReflectionHelpers.getField(view(R.id.battery), "mPercent");
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void bikeIsOfferedAgainWhenTheUnitThatCouldNotBikeComesBackAbleTo() {
        // A zero fourth gait amplitude leaves the right unit unable to bike, so the bike button is
        // hidden once the tab opens.
        right.gaitAmplitudes[3] = 0;
        open();
        assertEquals(View.GONE, view(R.id.bike_mode).getVisibility());

        // The right unit becomes able to bike while the app is away; on return, bike is offered
        // again.
        AppRig.returnsAbleToBikeWhileAway(main, right);
        assertEquals(View.VISIBLE, view(R.id.bike_mode).getVisibility());
    }
}
