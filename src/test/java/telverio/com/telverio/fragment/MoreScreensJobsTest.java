/*
 * Drives the running app through the More tab and every screen it leads to, and checks what gets
 * stored, shown, sent to paired units and started as intents. Each test starts from a splash
 * launched after AppRig.resetStatics and ShadowDialog.reset. Most tests reach their screen through
 * openMore, openSettings or openContact, and all three create the main controller that tearDown
 * later winds down. Settings tests write through the UI, then call reloadSettings, so
 * SystemSettings has to be read back from storage rather than kept from the tap. Intent checks
 * read Robolectric's record of started activities, and units are EpgUnit objects built by unit and
 * paired through AppRig.connect.
 */
package telverio.com.telverio.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.phone.ShadowLeControllerFeatures;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.PageViewActivity;
import telverio.com.telverio.adapter.MyPageAdapter;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BleFootSensorStatus;
import telverio.com.telverio.model.BleLegStatus;
import telverio.com.telverio.model.Charts.DailyLog;
import telverio.com.telverio.model.Database.DailyLogRecords;
import telverio.com.telverio.model.Database.SystemSettings;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

/**
 * The More tab and the screens it opens: menu (MO), About, Settings (SE), Contact (CO), Device
 * details (DD) and the tutorial pager (PV), each from the bottom bar of the running app, with
 * stand-in units paired where the job talks to them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGattServerWithIndications.class, ShadowLeControllerFeatures.class})
public class MoreScreensJobsTest {

    // The activity every test starts from; AppRig.openMainScreen takes it to reach the main
    // screen.
    private Activity splash;
    // Stays null until a test opens the main screen, so tearDown can tell whether there is a
    // controller to wind down.
    private ActivityController<AdvertiseActivity> main;

    @Before
    public void setUp() throws Exception {
        // Statics such as SystemSettings keep their values across tests in one JVM, so they are
        // reset before anything launches.
        AppRig.resetStatics();
        // Clears Robolectric's record of dialogs, so getLatestDialog and getLatestAlertDialog see
        // only this test's dialogs; the null check after five label taps depends on this.
        ShadowDialog.reset();
        splash = AppRig.launchSplash();
    }

    @After
    public void tearDown() {
        // Tests that only build PageViewActivity never set main, so there is nothing to pause.
        if (main != null) {
            // Steps run in lifecycle order: pause before stop, and stop before destroy.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void moreMenuOpensInstructionsContactDeviceDetailsAndSettings() {
        AdvertiseActivity activity = openMore();
        View bottomBar = activity.findViewById(R.id.bottom_bar);

        // The instructions item opens the help page keyed "more".
        AppRig.tap(activity, R.id.pairing_instuction);
        assertEquals("more", AppRig.helpPage(activity));

        // items and screens are paired by index: each tap must show the fragment at the same
        // position.
        int[] items = {R.id.contact, R.id.device_details, R.id.settings};
        Class<?>[] screens = {ContactFragment.class, DeviceDetails.class, SettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            AppRig.tap(activity, items[i]);
            // asSubclass casts only the class token so AppRig.fragment accepts it; it fails at
            // once if a screen stops extending BaseFragment.
            assertTrue(screens[i].getSimpleName(), AppRig.fragment(activity, screens[i].asSubclass(BaseFragment.class)).isVisible());
            // Each sub-screen hides the bottom bar and left_view goes back to More, which must
            // show it again; a screen that leaves it hidden fails on the next pass.
            assertEquals(View.GONE, bottomBar.getVisibility());
            AppRig.tap(activity, R.id.left_view);
            assertTrue(AppRig.fragment(activity, MoreFragment.class).isVisible());
            assertEquals(View.VISIBLE, bottomBar.getVisibility());
        }
    }

    @Test
    public void aboutShowsTheVersionAndItsUdiPiForm() {
        AdvertiseActivity activity = openMore();

        AppRig.tap(activity, R.id.about);

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        // Expected forms: 2.7.15 gives release 2, its first part, and udiPi 020715, each of the
        // three parts padded to two digits.
        assertEquals("2.7.15", text(about, R.id.about_version));
        assertEquals("2", text(about, R.id.release_version));
        assertEquals("020715", text(about, R.id.udiPi));
    }

    @Test
    public void metricUnitsAreStoredAndShowKilometres() {
        AdvertiseActivity activity = openSettings();

        AppRig.tap(activity, R.id.metrics);

        // The tap already stored the choice; reloadSettings blanks the statics first, so the 1
        // checked next comes from storage.
        reloadSettings();
        assertEquals(1, SystemSettings.useMetric);
        backToWeekChart(activity);
        AppRig.tap(activity, R.id.distance_layout);
        String title = ((TextView) activity.findViewById(R.id.graph_title_view)).getText().toString();
        // With metric stored, the distance chart's title ends in a space and the localized km
        // unit.
        assertTrue(title, title.endsWith(" " + activity.getString(R.string.km)));
    }

    @Test
    public void sundayFirstIsStoredAndStartsTheWeekChart() throws Exception {
        // The six earlier days store 6000 and today stores 3000, so today's bar is the only one at
        // 3000, which pins down where today lands.
        LocalDate today = LocalDate.now();
        for (int back = 6; back >= 0; back--) {
            storeDay(today.minusDays(back), back == 0 ? 3000 : 6000);
        }
        AdvertiseActivity activity = openSettings();

        AppRig.tap(activity, R.id.sunday_first);

        reloadSettings();
        assertEquals(1, SystemSettings.firstDayOfWeek);
        backToWeekChart(activity);
        ActivityFragment chart = AppRig.fragment(activity, ActivityFragment.class);
        // The last weekly entry is the current week, and its first label must now be Sunday.
        List<String> days = DailyLog.weeklyDataLog.get(DailyLog.weeklyDataLog.size() - 1).xAxisLabels;
        assertEquals(activity.getString(R.string.sunday), days.get(0));
        // getDayOfWeek runs from Monday 1 to Sunday 7, and modulo 7 turns Sunday into 0 to fit a
        // Sunday-first week; on a Wednesday, 3 % 7 = 3 is the slot after Sunday, Monday and
        // Tuesday.
        assertEquals(3000, AppRig.shownBars(chart).getEntryForIndex(today.getDayOfWeek().getValue() % 7).getY(), 0);
    }

    @Test
    public void stepGoalIsStoredAndHeldToAtLeast100() {
        AdvertiseActivity activity = openSettings();
        EditText goal = activity.findViewById(R.id.daily_goal_value);

        goal.setText("7500");
        // The goal is taken only on the Done action; onEditorAction plays the keyboard's Done.
        goal.onEditorAction(EditorInfo.IME_ACTION_DONE);
        reloadSettings();
        assertEquals(7500, SystemSettings.dailyGoal);
        // The field is rewritten in localized form, so the expected text comes from the same
        // AppUtil call and matches whatever grouping the locale uses.
        assertEquals(AppUtil.localizeDoubleToString(7500, 0), goal.getText().toString());

        // Input below 100, negative input and non-numeric input are each replaced by 100, both in
        // storage and in the field.
        for (String refused : new String[]{"50", "-2000", "steps"}) {
            goal.setText(refused);
            goal.onEditorAction(EditorInfo.IME_ACTION_DONE);
            reloadSettings();
            assertEquals(refused, 100, SystemSettings.dailyGoal);
            assertEquals(refused, "100", goal.getText().toString());
        }

        // An edit left without Done is dropped when the field loses focus.
        goal.requestFocus();
        goal.setText("9000");
        goal.clearFocus();
        // On focus loss the field falls back to the stored 100, not the typed 9000.
        assertEquals("100", goal.getText().toString());
        reloadSettings();
        assertEquals(100, SystemSettings.dailyGoal);
    }

    @Test
    public void refreshAllLogsDownloadsEveryStoredDayLegByLeg() {
        main = AppRig.openMainScreen(splash);
        AppRig.startRadio();
        // A thigh cuff alone on the left leg, whose log was read before up to its entry 3 (today).
        EpgUnit thigh = unit(true, true, 900, 7000, 6500, 3000);
        // These two preferences mark the left thigh log as read up to entry 3; the 7000 expected
        // below comes only from this unit's oldest entry, so a refresh still fetches its whole
        // log.
        TelverioPreferences.getInstance().putBooleanInPrefs(main.get(), "UPPER_LEFT_HAS_LOG_DATA", true);
        TelverioPreferences.getInstance().putIntegerInPrefs(main.get(), "UPPER_LEFT_START_INDEX", 3);
        // This unit has left and upper both false, so each stored day is reported by two units on
        // different legs.
        EpgUnit lower = unit(false, false, 1200, 5200, 6000, 4100);
        AdvertiseActivity activity = main.get();
        AppRig.tap(activity, R.id.more_layout);
        AppRig.tap(activity, R.id.settings);

        AppRig.tap(activity, R.id.refresh_logs_text);
        // The refresh asks for confirmation first; positiveBtn is the dialog's confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshing_logs_layout).getVisibility());
        // AppRig.until waits, up to the 8000 it is given, for the refresh button to come back,
        // which marks the end of the download.
        AppRig.until(() -> activity.findViewById(R.id.refresh_logs_text).getVisibility() == View.VISIBLE, 8000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.refreshing_logs_layout).getVisibility());
        // The timeout text stays hidden, so the refresh ended without hitting it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.refresh_timeout_text).getVisibility());
        List<DailyLogRecords> days = DailyLogRecords.fetchAllRecords();
        int[] highest = {7000, 6500, 4100, 1200}; // each day's highest count over both legs
        // Each record is the higher of the two legs, oldest first: 7000 over 5200 three days ago,
        // 6500 over 6000, 4100 over 3000 yesterday, and 1200 over 900 today.
        assertEquals(4, days.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(highest[i], days.get(i).stepCount);
        }
        // Both units received indications, so the app talked to each leg and not just one.
        assertTrue(thigh.indications.size() > 0 && lower.indications.size() > 0);
    }

    @Test
    public void callDialsTheNumberOnceTheCallPermissionIsGranted() {
        AdvertiseActivity activity = openContact();

        AppRig.tap(activity, R.id.contact_phone_number);
        // The first tap only asks for CALL_PHONE; Robolectric records both the request and the
        // system permission screen it starts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // The grant goes into the shadow application before the result is delivered, so a
        // permission check made in the callback also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Uri number = Uri.parse("tel:" + activity.getString(R.string.contact_2_1));
        assertCall(shadowOf(activity).getNextStartedActivity(), number);

        AppRig.tap(activity, R.id.contact_other_number);     // the other row dials the other number it shows
        Uri other = Uri.parse("tel:" + text(activity, R.id.contact_other_number));
        // The two rows must not dial the same number; the second dial starts at once because the
        // permission is already held.
        assertNotEquals(number, other);
        assertCall(shadowOf(activity).getNextStartedActivity(), other);
    }

    @Test
    public void refusedCallPermissionExplainsWhereToAllowIt() {
        AdvertiseActivity activity = openContact();

        AppRig.tap(activity, R.id.contact_phone_number);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling lets a posted explanation dialog appear before it is looked up.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.marsh_permission_title_call_grant), text(dialog, R.id.alert_title));
        assertEquals(activity.getString(R.string.marsh_permission_title_call_never_show_again), text(dialog, R.id.alert_message));
        // Confirming opens this app's details page in system settings, addressed by a package URI.
        dialog.findViewById(R.id.positiveBtn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
    }

    @Test
    public void emailLinksAddressTheirRecipients() {
        AdvertiseActivity activity = openContact();
        int[] links = {R.id.supplyEmail, R.id.techSupportEmail, R.id.telverioEmail};
        int[] addresses = {R.string.contact_details_2_1, R.string.tech_telverio_com, R.string.bionessrehab_bioventus_com};

        // links and addresses are paired by index; each tap must start a mail-type send intent
        // with exactly one recipient.
        for (int i = 0; i < links.length; i++) {
            AppRig.tap(activity, links[i]);
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("message/rfc822", mail.getType());
            assertArrayEquals(new String[]{activity.getString(addresses[i])}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
    }

    @Test
    public void webAndSocialLinksOpenTheirPages() {
        AdvertiseActivity activity = openContact();
        int[] links = {R.id.telverioRehabUrl, R.id.telverioUniversityUrl, R.id.calendarButton, R.id.twitterButton,
                R.id.facebookButton, R.id.youtubeButton, R.id.linkedInButton, R.id.instagramButton};
        String[] pages = {"http://" + activity.getString(R.string.contact_details_3),
                "http://" + activity.getString(R.string.www_bionessuniversity_com),
                "https://outlook.office365.com/owa/calendar/bookings@company.example/bookings/",
                "https://twitter.com/ExampleCompany", "https://www.facebook.com/ExampleCompany",
                "https://www.youtube.com/user/ExampleCompany", "https://www.linkedin.com/showcase/example-company/",
                "https://www.instagram.com/examplecompany/"};

        // links and pages are paired by index; the first two pages are built from string resources
        // with http, and the rest are fixed URLs compared after Uri.parse.
        for (int i = 0; i < links.length; i++) {
            AppRig.tap(activity, links[i]);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(Uri.parse(pages[i]), page.getData());
        }
    }

    @Test
    public void sixTapsOnTheLabelOfferToClearFailedUpdateMarkers() {
        AdvertiseActivity activity = openContact();
        // commit writes synchronously, so the entry is in place before the taps start.
        activity.getSharedPreferences("dfu", Context.MODE_PRIVATE).edit()
                .putStringSet("dfuCentral", Collections.singleton("true 00:11:22:33:44:55")).commit();

        // Five taps must not show anything yet; the sixth opens the alert.
        for (int i = 0; i < 5; i++) {
            AppRig.tap(activity, R.id.telverio_label);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppRig.tap(activity, R.id.telverio_label);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any clearing posted from the button run before the check.
        ShadowLooper.idleMainLooper();

        // The whole "dfu" preferences file must be empty, not just the dfuCentral entry.
        assertTrue(activity.getSharedPreferences("dfu", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void deviceDetailsListTheFirmwareOfTheUnitsAndFootSensors() {
        main = AppRig.openMainScreen(splash);
        // Lower left and upper right units and the left foot sensor report their status.
        EventBus.getDefault().post(new MessageEvent("MSG_LEG_STATUS", Enums.EpgPositionType.LowerLeft,
                legStatus(Enums.LegType.LEFT_LEG, 2, 7, 1, 1, 53, 0, 6, 1, 0)));
        EventBus.getDefault().post(new MessageEvent("MSG_LEG_STATUS", Enums.EpgPositionType.UpperRight,
                legStatus(Enums.LegType.RIGHT_LEG, 3, 0, 2, 1, 54, 1, 6, 2, 0)));
        BleFootSensorStatus foot = new BleFootSensorStatus(Enums.LegType.LEFT_LEG);
        // The test expects bytes 3 to 5 to give the app version 1.2.3 and bytes 6 to 8 the
        // software version 4.5.6.
        foot.updateData(new byte[]{0, 90, 0x02, 1, 2, 3, 4, 5, 6});
        EventBus.getDefault().post(new MessageEvent("MSG_FOOT_SENSOR_STATUS", Enums.LegType.LEFT_LEG, foot));
        // Idling lets the posted statuses be handled before Device details opens.
        ShadowLooper.idleMainLooper();
        AdvertiseActivity activity = main.get();
        AppRig.tap(activity, R.id.more_layout);

        AppRig.tap(activity, R.id.device_details);

        // The three rows shown are expected in row1, row2 and row1 colours in turn: lower left,
        // upper right, then foot left.
        int row1 = ContextCompat.getColor(activity, R.color.row1_color);
        int row2 = ContextCompat.getColor(activity, R.color.row2_color);
        assertRow(activity, R.id.lower_left_layout, row1);
        assertEquals("2.7.1", text(activity, R.id.lower_left_app_version));
        assertEquals("6.1.0", text(activity, R.id.lower_left_software_version));
        assertEquals("1.53.0", text(activity, R.id.lower_left_connectivity_version));
        assertRow(activity, R.id.upper_right_layout, row2);
        assertEquals("3.0.2", text(activity, R.id.upper_right_app_version));
        assertEquals("6.2.0", text(activity, R.id.upper_right_software_version));
        assertEquals("1.54.1", text(activity, R.id.upper_right_connectivity_version));
        assertRow(activity, R.id.foot_left_layout, row1);
        assertEquals("1.2.3", text(activity, R.id.foot_left_app_version));
        assertEquals("4.5.6", text(activity, R.id.foot_left_software_version));
        // Units that sent no status keep their rows gone.
        for (int absent : new int[]{R.id.upper_left_layout, R.id.lower_right_layout, R.id.foot_right_layout}) {
            assertEquals(View.GONE, activity.findViewById(absent).getVisibility());
        }
    }

    @Test
    public void tutorialStartsAtThePageNamedBySkipAndStepsThroughToDone() {
        AdvertiseActivity activity = openMore();
        AppRig.tap(activity, R.id.pairing_instuction);
        // The More tab's tap starts PageViewActivity, and the captured intent, extras included,
        // builds the tutorial.
        Intent fromMore = shadowOf(activity).getNextStartedActivity();

        PageViewActivity tutorial = Robolectric.buildActivity(PageViewActivity.class, fromMore).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewpager);
        // There are seven pages, and the tutorial from More starts at page 0.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(tutorial.getString(R.string.navigation_instructions), text(tutorial, R.id.header2));
        assertPageImage(pager, R.drawable.tutorial_img_5);
        // next_page moves on by one page; idling lets the page change and the header update
        // settle.
        tutorial.findViewById(R.id.next_page).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(tutorial.getString(R.string.pairing_instruction), text(tutorial, R.id.header2));
        assertPageImage(pager, R.drawable.tutorial_img_1);

        // A skip of "activity" opens on page 6, the last of seven, where the next button reads
        // done and closes the activity.
        Intent fromActivityTab = new Intent(activity, PageViewActivity.class).putExtra("skip", "activity");
        PageViewActivity last = Robolectric.buildActivity(PageViewActivity.class, fromActivityTab).setup().get();
        pager = last.findViewById(R.id.viewpager);
        assertEquals(6, pager.getCurrentItem());
        assertEquals(last.getString(R.string.done), text(last, R.id.next_page));
        assertPageImage(pager, R.drawable.tutorial_img_7);
        last.findViewById(R.id.next_page).performClick();
        assertTrue(last.isFinishing());
    }

    @Test
    public void instructionsForUseOpenInTheBrowser() {
        // Built straight from a skip extra without the main screen, so main stays null.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PageViewActivity.class).putExtra("skip", "more");
        PageViewActivity tutorial = Robolectric.buildActivity(PageViewActivity.class, start).setup().get();

        tutorial.findViewById(R.id.more_page).performClick();

        Intent ifu = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ifu.getAction());
        assertEquals(Uri.parse(tutorial.getString(R.string.ifu_url)), ifu.getData());
    }

    // Sets main, which tearDown winds down, and returns the activity with More tapped.
    private AdvertiseActivity openMore() {
        main = AppRig.openMainScreen(splash);
        AppRig.tap(main.get(), R.id.more_layout);
        return main.get();
    }

    private AdvertiseActivity openSettings() {
        // openMore sets main, so main.get() returns the same activity it tapped.
        AppRig.tap(openMore(), R.id.settings);
        return main.get();
    }

    private AdvertiseActivity openContact() {
        AppRig.tap(openMore(), R.id.contact);
        return main.get();
    }

    /** Back from Settings to the Activity tab's week chart. */
    private static void backToWeekChart(AdvertiseActivity activity) {
        // left_view leaves Settings for More before the Activity tab and its weekly view are
        // chosen.
        AppRig.tap(activity, R.id.left_view);
        AppRig.tap(activity, R.id.activity_layout);
        AppRig.tap(activity, R.id.weekly);
    }

    /** Clears the settings the app keeps in statics and reads the stored row back. */
    private static void reloadSettings() {
        // -1 blanks each value, so whatever initSystemSettings leaves must have come from storage.
        SystemSettings.useMetric = -1;
        SystemSettings.firstDayOfWeek = -1;
        SystemSettings.dailyGoal = -1;
        SystemSettings.initSystemSettings();
    }

    private static void storeDay(LocalDate date, int steps) {
        DailyLogRecords day = new DailyLogRecords();
        // Midnight in the system zone, the same zone LocalDate.now uses, so the stored days line
        // up with the app's today.
        day.date = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
        day.daysSince2000 = AppUtil.getDaysSince2000(day.date);
        day.stepCount = steps;
        day.distance = 0.0;
        DailyLogRecords.insertOrUpdateRecord(day);
    }

    /** A stand-in unit paired with the app: today's count, then its stored days, oldest first (the last yesterday). */
    private static EpgUnit unit(boolean left, boolean upper, int todaySteps, int... pastDays) {
        // AppRig.address(left) picks the unit's address by side.
        EpgUnit unit = new EpgUnit(left, upper, AppRig.address(left));
        unit.todaySteps = todaySteps;
        for (int i = 0; i < pastDays.length; i++) {
            Calendar day = Calendar.getInstance();
            // i - length puts the last entry at -1, yesterday: with three days the offsets are -3,
            // -2 and -1.
            day.add(Calendar.DATE, i - pastDays.length);
            // The four trailing values are the same for every logged day.
            unit.logDay(day, pastDays[i], 30, 20, 40, 10);
        }
        // AppRig.connect pairs the unit with the app before it is returned.
        return AppRig.connect(unit);
    }

    // versions fills bytes 7 to 15; the tests expect 7 to 9 as app, 10 to 12 as connectivity and
    // 13 to 15 as software, so 2,7,1,1,53,0,6,1,0 reads 2.7.1, 1.53.0, 6.1.0.
    private static BleLegStatus legStatus(Enums.LegType leg, int... versions) {
        BleLegStatus status = new BleLegStatus(leg, false);
        byte[] data = new byte[16];
        data[1] = 80;      // battery level
        data[3] = 6;       // status: gait mode, stimulation off (present)
        data[5] = 0x3C;    // 3900 mV, little-endian
        data[6] = 0x0F;
        for (int i = 0; i < 9; i++) {
            // The byte cast keeps only the low 8 bits; every version given here is below 128.
            data[7 + i] = (byte) versions[i];
        }
        status.updateData(data);
        return status;
    }

    private static void assertCall(Intent call, Uri number) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getData());
    }

    private static void assertRow(Activity activity, int id, int colour) {
        View row = activity.findViewById(id);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The cast expects a plain ColorDrawable background and throws on any other drawable type.
        assertEquals(colour, ((ColorDrawable) row.getBackground()).getColor());
    }

    private static void assertPageImage(ViewPager pager, int drawable) {
        // Takes the page fragment at the current index from the adapter and looks inside its view.
        Fragment page = ((MyPageAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        ImageView image = page.getView().findViewById(R.id.tutorial_image);
        // getCreatedFromResId returns the resource id Robolectric recorded when the drawable was
        // loaded.
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // A separate overload because Activity and Dialog share no supertype that declares
    // findViewById.
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
