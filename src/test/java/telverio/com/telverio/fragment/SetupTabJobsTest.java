/*
 * Drives the main screen end to end under Robolectric for each Set up tab job and the
 * pairing-failed screen, with EpgUnit objects connecting and disconnecting as the EPGs. Each test
 * resets the app's statics, prepares the phone and marks a returning user in setUp, then boots the
 * app through startHost and advances time with AppRig.run or the main looper. Assertions read the
 * visible result: view visibility and alpha, the fragment in the container, the latest dialog or
 * toast, and the advertising data recorded by ShadowPhoneAdvertiser. The helpers at the end share
 * that host and the controller field.
 */
package telverio.com.telverio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static telverio.com.telverio.AppRig.run;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.model.Enums;

/**
 * The jobs of the Set up tab and the pairing-failed screen (T1-T10, P1), each from its own start,
 * with the stand-in units as the EPGs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLeControllerFeatures.class, ShadowGattServerWithIndications.class,
        SetupTabJobsTest.ShadowPhoneAdvertiser.class})
public class SetupTabJobsTest {

    // The pairing and reconnect service UUIDs the phone is expected to advertise; tests compare
    // them with the service UUIDs of the recorded advertising data.
    private static final ParcelUuid PAIRING = ParcelUuid.fromString("c113f010-632f-4648-b494-b69bed68c72d");
    private static final ParcelUuid RECONNECT = ParcelUuid.fromString("c113f011-632f-4648-b494-b69bed68c72d");

    /** The phone's advertiser: what it has on the air (null when off); a start is reported started. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class ShadowPhoneAdvertiser extends ShadowBluetoothLeAdvertiser {
        /**
         * Left null by stopAdvertising, so a test can assert that nothing is on the air.
         */
        AdvertiseData onAir;

        /**
         * Keeps the base shadow's bookkeeping, records the data, then reports success.
         */
        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            onAir = data;
            // Posted rather than called directly, so the success callback only runs when a test
            // advances the main looper, as it would arrive asynchronously on a device.
            new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
        }

        /**
         * Clears the recorded data without calling the base shadow.
         */
        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            onAir = null;
        }
    }

    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<AdvertiseActivity> controller;

    @Before
    public void setUp() {
        // The app keeps these in statics; a test starts the process anew.
        AppRig.resetStatics();
        // The adapter is fetched once per test; onAir() extracts the advertiser shadow from it.
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Runs after resetStatics so the phone is prepared against fresh static state.
        AppRig.preparePhone();
        // The first visit's hint animation opens the instructions; most tests start on a later visit.
        AppRig.returningUser();
    }

    // T1

    @Test
    public void bodyFigureShowsConnectedUnitsAndFootSensors() {
        AdvertiseActivity host = startHost();
        EpgUnit lowerLeft = new EpgUnit(true, false, "00:11:22:33:44:01");
        EpgUnit lowerRight = new EpgUnit(false, false, "00:11:22:33:44:05");
        // With no foot sensor bits on the right unit, right_fs stays hidden while the left unit's
        // left_fs shows.
        lowerRight.footSensorBits = 0;
        assertEquals(View.GONE, host.findViewById(R.id.left_lower_epg).getVisibility());

        lowerLeft.connect();
        lowerRight.connect();
        // Two seconds lets the connection and the screen update complete before the figure is
        // checked.
        run(Duration.ofSeconds(2));

        // Alpha 1 is full opacity, so the unit is drawn as connected rather than faded.
        assertShownAt(host, R.id.left_lower_epg, 1f);
        assertShownAt(host, R.id.right_lower_epg, 1f);
        assertEquals(View.GONE, host.findViewById(R.id.left_upper_epg).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.right_upper_epg).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.left_fs).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.right_fs).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.ble_check).getVisibility());

        lowerLeft.disconnect();
        run(Duration.ofSeconds(1));
        assertEquals(View.GONE, host.findViewById(R.id.left_lower_epg).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.left_fs).getVisibility());
    }

    // T2

    @Test
    public void pairingANewUnitSucceeds() {
        AdvertiseActivity host = startHost();
        // Opening pairing shows the loader dialog and starts advertising the pairing UUID under
        // the adapter name "MDroid".
        host.findViewById(R.id.bluetooth_btn).performClick();
        run(Duration.ofMillis(300));
        Dialog pairing = ShadowDialog.getLatestDialog();
        assertNotNull(pairing.findViewById(R.id.loader));
        assertTrue(pairing.isShowing());
        assertEquals(Collections.singletonList(PAIRING), onAir().getServiceUuids());
        assertEquals("MDroid", adapter.getName());

        new EpgUnit(true, false, "00:11:22:33:44:01").connect();
        run(Duration.ofSeconds(2));

        // A connect during pairing ends it with the success toast and closes the dialog.
        assertEquals(host.getString(R.string.pair_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(pairing.isShowing());
        assertShownAt(host, R.id.left_lower_epg, 1f);
        // the timeout is off: no pairing-failed screen later
        run(Duration.ofSeconds(31));
        // Running 31 s past the connect crosses the 30 s mark at which the timeout test sees the
        // failure screen, so still seeing the service fragment proves the timer was cancelled.
        assertShown(host, TelverioServiceFragment.class);
    }

    // T2 (timeout) and P1

    @Test
    public void pairingTimeoutShowsPairingFailedAndDoneReturns() {
        AdvertiseActivity host = startHost();
        host.findViewById(R.id.bluetooth_btn).performClick();
        Dialog pairing = ShadowDialog.getLatestDialog();
        // At 29 s the timeout has not yet fired; the next second crosses it.
        run(Duration.ofSeconds(29));
        assertShown(host, TelverioServiceFragment.class);

        run(Duration.ofSeconds(1));
        assertShown(host, TutorialFirstFragment.class);
        assertFalse(pairing.isShowing());
        // The timeout also stops advertising and hides the bottom bar while the failure screen
        // shows.
        assertNull(onAir());
        assertEquals(View.GONE, host.findViewById(R.id.bottom_bar).getVisibility());

        // Done returns to the Set up screen and brings the bottom bar back.
        host.findViewById(R.id.first_time_done).performClick();
        assertShown(host, TelverioServiceFragment.class);
        assertEquals(View.VISIBLE, host.findViewById(R.id.bottom_bar).getVisibility());
    }

    // T3

    @Test
    public void bondedLegIsAdvertisedForWhileSetUpShows() {
        // a leg paired in an earlier session
        TelverioPreferences.getInstance().putBooleanInPrefs(app, "BONDED_LEFT", true);
        // With BONDED_LEFT stored before start, the screen advertises the reconnect UUID instead
        // of the pairing one.
        startHost();
        // Pausing the activity must take the advertising off the air; resuming puts it back.
        controller.pause();
        run(Duration.ofMillis(300));
        assertNull(onAir());

        controller.resume();
        run(Duration.ofMillis(300));
        assertEquals(Collections.singletonList(RECONNECT), onAir().getServiceUuids());
    }

    // T4

    @Test
    public void doubleTapOnAUnitOpensItsControls() {
        AdvertiseActivity host = startHost();
        new EpgUnit(true, false, "00:11:22:33:44:01").connect();
        run(Duration.ofSeconds(2));

        // the unit's picture, a solid shape here (the pictures of all units lie on top of each other)
        ImageView icon = host.findViewById(R.id.left_lower_epg);
        // A 120 by 240 bitmap filled with opaque blue.
        Bitmap art = Bitmap.createBitmap(120, 240, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.BLUE);
        icon.setImageBitmap(art);
        // Pending main-thread work runs before the view's width and height are read.
        shadowMainLooper().idle();
        // Both taps land on the centre of the view.
        float x = icon.getWidth() / 2f, y = icon.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The first tap lasts 50 ms; the second starts 70 ms after it ends and lasts 40 ms, close
        // enough together to count as a double tap.
        touch(icon, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(icon, t, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(icon, t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y);
        touch(icon, t + 120, t + 160, MotionEvent.ACTION_UP, x, y);

        assertShown(host, QuickControlFragment.class);
        assertEquals(Enums.SelectedDeviceType.LowerLeft, ManageDeviceFragment.selectedEPG);
    }

    // T5

    @Test
    public void setupInstructionsOpenAfterFirstVisitHintAndOnQuestionMark() {
        // Marking the first visit overrides returningUser from setUp, so the hint animation runs.
        TelverioPreferences.getInstance().putBooleanInPrefs(app, "Set_UP_first_time", false);
        AdvertiseActivity host = startHost();
        // After four seconds the hint has finished, opened the setup help page and hidden its
        // finger image.
        run(Duration.ofSeconds(4));
        assertEquals("setup", AppRig.helpPage(host));
        assertEquals(View.GONE, host.findViewById(R.id.finger_image).getVisibility());

        // The question mark opens the same help page directly.
        host.findViewById(R.id.set_up_question).performClick();
        assertEquals("setup", AppRig.helpPage(host));
    }

    // T6

    @Test
    public void reconnectingUnitShowsWheelUntilProcessed() {
        AdvertiseActivity host = startHost();
        EpgUnit unit = new EpgUnit(true, false, "00:11:22:33:44:01");
        unit.connect();
        run(Duration.ofSeconds(2));
        unit.disconnect();
        run(Duration.ofSeconds(1));
        SwipeRefreshLayout wheel = host.findViewById(R.id.activity_main_swipe_refresh_layout);
        assertFalse(wheel.isRefreshing());

        unit.connect();
        // The wheel may be turned off again within the same second, so single tasks are run, at
        // most ten, until it is seen turning; a timed run could skip past it.
        for (int i = 0; i < 10 && !wheel.isRefreshing(); i++) {
            shadowMainLooper().runOneTask();
        }
        // Once the reconnect is processed, a further second stops the wheel and the unit is shown
        // again.
        assertTrue(wheel.isRefreshing());
        run(Duration.ofSeconds(1));
        assertFalse(wheel.isRefreshing());
        assertShownAt(host, R.id.left_lower_epg, 1f);
    }

    // T7

    @Test
    public void phoneModelIsCheckedAgainstAllowList() {
        // The model is read when the Set up screen is built: an allowed model sets
        // isPhoneSupported true.
        ShadowBuild.setModel("SM-G991U");
        AdvertiseActivity host = startHost();
        assertTrue(TelverioServiceFragment.isPhoneSupported);

        ShadowBuild.setModel("Nexus 5");
        // Leaving through More and returning to Set up rebuilds the screen, so the changed model
        // is checked again.
        host.findViewById(R.id.more_layout).performClick();
        host.findViewById(R.id.setup_layout).performClick();
        assertShown(host, TelverioServiceFragment.class);
        assertFalse(TelverioServiceFragment.isPhoneSupported);
    }

    // T8

    @Test
    public void lowerUnitWithOldFirmwareLeadsThroughPromptsToItsUpdate() {
        AdvertiseActivity host = startHost();
        // This unit's firmware needs no update, so no alert dialog has appeared yet.
        new EpgUnit(false, false, "00:11:22:33:44:05").connect();     // firmware 2.7: no update
        run(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        EpgUnit unit = new EpgUnit(true, false, "00:11:22:33:44:0F");
        // Version 2.5.0 on a lower unit starts the chain of update prompts; each continueOn
        // presses the positive button of the latest alert.
        unit.appVersion = new int[]{2, 5, 0};
        unit.connect();
        run(Duration.ofSeconds(2));
        assertEquals(host.getString(R.string.upgrade_epg_reqd), imageDialogText());
        continueOn();
        // The confirmation is a plain alert message, not an image dialog, so it is read through
        // the shadow.
        assertEquals(host.getString(R.string.upgrade_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        continueOn();
        assertEquals(html(host, R.string.upgrade_charging_warn), imageDialogText());
        continueOn();
        assertEquals(html(host, R.string.upgrade_phone_pos), imageDialogText());
        continueOn();

        // the unit is to be put in pairing mode: the phone advertises for pairing
        assertEquals(html(host, R.string.upgrade_pairing_mode), imageDialogText());
        run(Duration.ofMillis(300));
        assertEquals(Collections.singletonList(PAIRING), onAir().getServiceUuids());

        unit.disconnect();                 // in pairing mode it forgets its key and connects anew
        unit.key = null;
        unit.connect();
        run(Duration.ofMillis(500));
        // The address's last byte is 10, one above the unit's 0F.
        DfuFragment update = dfuScreen(host);
        // isCentral is true for this lower unit's update.
        assertEquals("00:11:22:33:44:10", update.getArguments().getString("dfuId"));
        assertTrue(update.getArguments().getBoolean("isCentral"));
    }

    @Test
    public void thighCuffWithOldFirmwareIsOfferedItsUpdate() {
        AdvertiseActivity host = startHost();
        // A thigh cuff on the left with firmware 1.4.0.
        EpgUnit cuff = new EpgUnit(true, true, "00:11:22:33:44:03");
        cuff.appVersion = new int[]{1, 4, 0};
        cuff.connect();
        run(Duration.ofSeconds(2));
        // The cuff's prompt is checked only after a lower unit with firmware 2.7 has also
        // connected.
        new EpgUnit(true, false, "00:11:22:33:44:01").connect();      // firmware 2.7
        run(Duration.ofSeconds(2));
        // The cuff gets its own prompt and the peripheral confirmation text.
        assertEquals(host.getString(R.string.upgrade_tcepg_reqd), imageDialogText());
        continueOn();
        assertEquals(host.getString(R.string.upgrade_confirm_periph), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // T9

    @Test
    public void interruptedUpdateIsOfferedForRecovery() {
        // commit() writes synchronously, so the interrupted update is on record before the app
        // starts.
        app.getSharedPreferences("dfu", Context.MODE_PRIVATE).edit()
                .putStringSet("dfuCentral", new HashSet<>(Collections.singleton("00:11:22:33:44:10"))).commit();
        AdvertiseActivity host = startHost();
        assertEquals(html(host, R.string.upgrade_recovery), imageDialogText());
        // Accepting recovery opens the update screen for the recorded address as a central update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();

        DfuFragment update = dfuScreen(host);
        assertEquals("00:11:22:33:44:10", update.getArguments().getString("dfuId"));
        assertTrue(update.getArguments().getBoolean("isCentral"));
    }

    // T10

    @Test
    public void unitFaultIsShownAsErrorDialog() {
        AdvertiseActivity host = startHost();
        EpgUnit unit = new EpgUnit(true, false, "00:11:22:33:44:01");
        // Fault code 14 should appear in the dialog between the open-electrode text and its
        // details.
        unit.fault = 14;
        unit.connect();
        run(Duration.ofSeconds(2));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.open_electrode) + "14. " + host.getString(R.string.open_electrode_details),
                ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        assertEquals(host.getString(R.string.alert_msg), ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
    }

    // the host's part

    /** The app's own way in (launcher, splash, main screen), with the service bound and started and Bluetooth set up. */
    private AdvertiseActivity startHost() {
        // The service is offered before the splash starts; the radio is started after the main
        // screen is open, and the controller is kept for pause and resume.
        AppRig.offerService();
        controller = AppRig.openMainScreen(AppRig.startSplash());
        AppRig.startRadio();
        return controller.get();
    }

    private AdvertiseData onAir() {
        // Reads the recorded advertising data from the shadow of the adapter's advertiser.
        return ((ShadowPhoneAdvertiser) Shadow.extract(adapter.getBluetoothLeAdvertiser())).onAir;
    }

    private static void touch(View view, long down, long at, int action, float x, float y) {
        // Metastate 0: the event carries no modifier keys.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool after dispatch.
        event.recycle();
    }

    private static void assertShownAt(AdvertiseActivity host, int icon, float alpha) {
        View view = host.findViewById(icon);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(alpha, view.getAlpha(), 0);
    }

    private static void assertShown(AdvertiseActivity host, Class<? extends Fragment> screen) {
        // Idling first commits pending fragment transactions; the failure message names the
        // fragment actually found.
        shadowMainLooper().idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), screen.isInstance(shown));
    }

    private static String imageDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", dialog);
        // Fails through assertNotNull if no alert dialog is showing, and otherwise reads the image
        // dialog's message text.
        return ((TextView) dialog.findViewById(R.id.imageDialogMsgText)).getText().toString();
    }

    private static String html(Context context, int text) {
        // String resources holding HTML are compared as the plain text the dialog displays.
        return Html.fromHtml(context.getString(text)).toString();
    }

    private static void continueOn() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
    }

    /** The update screen, its 5 s scan timeout stopped: it runs in real time and would open its dialog in a later test. */
    private static DfuFragment dfuScreen(AdvertiseActivity host) {
        Fragment setup = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DfuFragment update = (DfuFragment) setup.getChildFragmentManager().findFragmentByTag("dfu");
        assertNotNull("update screen", update);
        // The update screen is a child of the Set up fragment, found by its tag "dfu".
        update.connectionTimer.cancel();
        return update;
    }
}
