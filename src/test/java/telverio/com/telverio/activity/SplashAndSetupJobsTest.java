/*
 * Takes the splash screen, the enable-Bluetooth prompt and the main host through their jobs, each
 * test from a fresh start. setUp clears the app's statics, switches the shadow adapter on and
 * marks a returning user. Each test then changes what it needs, such as Bluetooth off, advertising
 * unsupported or permissions withheld, before it starts the splash. Dialog text comes from
 * ShadowDialog's latest dialog, and starts are read from the activity and application shadows. The
 * app's inner fields are read through reflection, and startHost gives the full start where a test
 * needs Bluetooth running.
 */
package telverio.com.telverio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static telverio.com.telverio.AppRig.awaitBluetoothInit;
import static telverio.com.telverio.AppRig.grantPermissions;
import static telverio.com.telverio.AppRig.offerService;
import static telverio.com.telverio.AppRig.run;
import static telverio.com.telverio.AppRig.startSplash;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.bluetooth.BLEService;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.fragment.ActivityFragment;
import telverio.com.telverio.fragment.CheckBLEFragment;
import telverio.com.telverio.fragment.MoreFragment;
import telverio.com.telverio.fragment.QuickControlFragment;
import telverio.com.telverio.fragment.TelverioServiceFragment;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.Database.EPGParams;
import telverio.com.telverio.model.Enums;

/**
 * The jobs of the splash screen, the enable-Bluetooth prompt and the main host (S1, S2, C1, A1-A4),
 * each from its own start, with the stand-in units as the EPGs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLeControllerFeatures.class, ShadowGattServerWithIndications.class})
public class SplashAndSetupJobsTest {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // The app keeps these in statics; a test starts the process anew.
        AppRig.resetStatics();
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        AppRig.bluetoothOn();
        // The first visit's hint animation opens the instructions; these tests start on a later visit.
        AppRig.returningUser();
    }

    // S1

    @Test
    public void splashPreparesDatabaseAndLoadsStoredParams() {
        // startSplash alone creates the database, since the tables are queried before any timer
        // runs.
        Activity splash = startSplash();
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table, so containsAll passes even when other tables exist too.
        try (Cursor c = DatabaseHelper.getReadDatabaseHandle().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("daily_logs", "system_settings", "epg_data", "epg_params")));

        // parameters stored for one position come back on the next start; the others stay default
        BNSBodyData body = BNSBodyData.getSingleton();
        // A clone of the defaults, taken before anything changes, for comparison at the end.
        byte[] defaults = body.getEPGParams(Enums.EpgPositionType.LowerRight).gaitAmplitudes.clone();
        EPGParams stored = body.getEPGParams(Enums.EpgPositionType.LowerLeft);
        stored.gaitAmplitudes = new byte[stored.gaitAmplitudes.length];
        stored.gaitAmplitudes[0] = 42;
        // Only the LowerLeft row is stored, with byte 0 set to 42 and every other byte zero.
        EPGParams.insertOrUpdateRecord(stored, Enums.EpgPositionType.LowerLeft.ordinal());
        splash.finish();
        // The in-memory LowerLeft params are reset to default, so the 42 can only come back
        // through the database on the next start.
        body.setDefaultEPGParams(Enums.EpgPositionType.LowerLeft);

        startSplash();
        assertEquals(42, body.getEPGParams(Enums.EpgPositionType.LowerLeft).gaitAmplitudes[0]);
        // LowerRight was never stored, so it must still equal the clone taken earlier.
        assertTrue(Arrays.equals(defaults, body.getEPGParams(Enums.EpgPositionType.LowerRight).gaitAmplitudes));
    }

    // S2

    @Test
    public void splashWithBluetoothOffShowsEnablePrompt() {
        shadowOf(adapter).setEnabled(false);
        Activity splash = startSplash();
        // The 1000 ms let the splash's timer reach its Bluetooth check.
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        // The prompt fragment sits in the splash's own container, and the splash stays open.
        Fragment shown = ((SplashActivity) splash).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof CheckBLEFragment);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void splashWithoutAdvertisingFeaturesShowsErrorAndStays() {
        // Bluetooth stays on, so only the advertising check can stop the splash.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        Activity splash = startSplash();
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertEquals(app.getString(R.string.bluetoothAdvertisingNotSupported), alertMessage());
        assertFalse(splash.isFinishing());
        // Null proves that no activity was started at all.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashWithBluetoothOnGoesToMainScreen() {
        Activity splash = startSplash();
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        // With Bluetooth on and advertising supported, the splash finishes itself and starts
        // AdvertiseActivity.
        assertTrue(splash.isFinishing());
        assertEquals(AdvertiseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    // C1

    @Test
    public void enablePromptAllowTurnsBluetoothOnAndGoesOn() {
        Activity splash = splashAskingToEnable();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_allow)).performClick();

        // Allow asks the system for the enable dialog through startActivityForResult; the request
        // is taken from the shadow.
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // the system turns Bluetooth on and answers OK
        shadowOf(adapter).setEnabled(true);
        // The adapter is on before the result arrives, as the system leaves it, so the splash's
        // check after RESULT_OK passes.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowMainLooper().idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AdvertiseActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is told it came from the splash through the skip extra.
        assertEquals("splash", next.getStringExtra("skip"));
        assertTrue(splash.isFinishing());
        // The BLE_CHECK preference records that the prompt was answered.
        assertTrue(TelverioPreferences.getInstance().getBooleanFromPrefs(app, "BLE_CHECK"));
    }

    @Test
    public void enablePromptDenyGoesOnWithBluetoothOff() {
        Activity splash = splashAskingToEnable();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's info text is checked before Deny is tapped.
        assertEquals(app.getString(R.string.bluetoothNotEnabled), ((TextView) prompt.findViewById(R.id.dialog_info)).getText().toString());
        ((TextView) prompt.findViewById(R.id.dialog_deny)).performClick();

        // started reads every start, so the list shows that AdvertiseActivity was the only one.
        assertEquals(Arrays.asList(AdvertiseActivity.class.getName()), started(splash));
        assertTrue(splash.isFinishing());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void enablePromptRefusedEndsTheAppOnOk() {
        Activity splash = splashAskingToEnable();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_allow)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        // RESULT_CANCELED is the answer the system gives when the user refuses to switch Bluetooth
        // on.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowMainLooper().idle();

        assertEquals(app.getString(R.string.bluetoothNotEnabled), alertMessage());
        assertFalse(splash.isFinishing());
        // The splash finishes only once OK is tapped on the refusal alert.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertTrue(splash.isFinishing());
        // No start of AdvertiseActivity appears among everything the splash started.
        assertFalse(started(splash).contains(AdvertiseActivity.class.getName()));
    }

    // A1

    @Test
    public void bottomBarSwitchesScreens() {
        AdvertiseActivity host = startHost();
        // assertShown idles first, so each tab's fragment transaction has committed before the
        // check.
        host.findViewById(R.id.activity_layout).performClick();
        assertShown(host, ActivityFragment.class);

        // Manage devices stays dimmed and does nothing while no unit is connected
        host.findViewById(R.id.manage_device_layout).performClick();
        assertShown(host, ActivityFragment.class);
        // Alpha 0.5 with an exact delta of 0 marks the tab as dimmed.
        assertEquals(0.5f, host.findViewById(R.id.manage_device_layout).getAlpha(), 0);

        host.findViewById(R.id.more_layout).performClick();
        assertShown(host, MoreFragment.class);
        host.findViewById(R.id.setup_layout).performClick();
        assertShown(host, TelverioServiceFragment.class);

        // one unit connected: the tab lights up and opens quick control on it
        EpgUnit unit = new EpgUnit(true, false, "00:11:22:33:44:01");
        // The unit connects on looper time only, and 2 s are enough for the app to light the tab.
        unit.connect();
        run(Duration.ofSeconds(2));
        assertEquals(1.0f, host.findViewById(R.id.manage_device_layout).getAlpha(), 0);
        host.findViewById(R.id.manage_device_layout).performClick();
        assertShown(host, QuickControlFragment.class);
    }

    // A2

    @Test
    public void backAtRootAsksAndExitClosesBluetooth() {
        AdvertiseActivity host = startHost();
        host.onBackPressed();
        // Back at the root only asks: the exit alert opens and the host stays.
        assertEquals(host.getString(R.string.exit_instructions), alertMessage());
        assertFalse(host.isFinishing());

        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        // The GATT server is read from the manager by reflection, and its shadow reports whether
        // close was called.
        Object server = ReflectionHelpers.getField(NovusLegacyBLEManager.getInstance(), "mGattServer");
        assertTrue(((ShadowGattServerWithIndications) org.robolectric.shadow.api.Shadow.extract(server)).isClosed());
        assertTrue(host.isFinishing());
    }

    // A3

    @Test
    public void permissionsAskedThenServiceBoundAndStarted() {
        // Permissions are not granted here, unlike startHost, so the main screen must ask for
        // them.
        ServiceController<BLEService> service = offerService();
        AdvertiseActivity host = fromSplash();

        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        // The app asks with request code 1 for CONNECT and ADVERTISE only.
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
                Arrays.asList(asked.requestedPermissions));
        // Nothing is started before the permissions are granted.
        assertNull(shadowOf(app).getNextStartedService());

        // denied once (the system offers its rationale): asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        host.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A new request object proves the app asked again after the denial.
        assertNotSame(asked, shadowOf(host).getLastRequestedPermission());

        // granted: the service is bound, then started
        grantPermissions();
        // Granting on the shadow first makes the app's checks agree with the granted result it
        // receives.
        host.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowMainLooper().idle();
        // After the idle the host holds the manager singleton, which shows the bind went through.
        assertSame(NovusLegacyBLEManager.getInstance(), host.getBluetoothManager());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BLEService.class.getName(), started.getComponent().getClassName());
        // The start command is delivered by hand, as startRadio does, and then the Bluetooth
        // set-up is awaited.
        service.withIntent(started).startCommand(0, 1);
        awaitBluetoothInit();
        // A left leg network exists only once the manager's Bluetooth set-up has completed.
        assertNotNull(NovusLegacyBLEManager.getInstance().getLegNetwork(Enums.LegType.LEFT_LEG));
    }

    // A4

    @Test
    public void systemBroadcastsReachTheManagerAndSetUp() {
        AdvertiseActivity host = startHost();
        // The device comes from the shadow adapter, so the manager can be checked for this same
        // object with assertSame.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(device).setName("EPG Left");

        // a bond made, as Android announces it
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        bonded.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        bonded.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
        // The extras follow what Android sends with ACTION_BOND_STATE_CHANGED: the device, the new
        // state and the previous state.
        app.sendBroadcast(bonded);
        shadowMainLooper().idle();
        // The bonded device ends up in the manager's left-device field, read through reflection.
        assertSame(device, ReflectionHelpers.getField(NovusLegacyBLEManager.getInstance(), "mBluetoothDeviceLeft"));

        // the adapter switched off: Set up shows the "Bluetooth is off" link
        shadowOf(adapter).setEnabled(false);
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        off.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        // The adapter is switched off before the broadcast, so anything the app reads back matches
        // STATE_OFF.
        app.sendBroadcast(off);
        shadowMainLooper().idle();
        // The ble_check link on the host becomes visible.
        assertEquals(android.view.View.VISIBLE, host.findViewById(R.id.ble_check).getVisibility());
    }

    // the host's part

    private Activity splashAskingToEnable() {
        shadowOf(adapter).setEnabled(false);
        Activity splash = startSplash();
        // 1000 ms let the splash reach its Bluetooth check and show the enable prompt.
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        return splash;
    }

    /** The app's own way in: the launcher, then the main screen that the splash screen starts. */
    private static AdvertiseActivity fromSplash() {
        // openMainScreen fails with an AssertionError if the splash started nothing.
        return AppRig.openMainScreen(startSplash()).get();
    }

    /** The activities (or actions) an activity started, oldest first. */
    private static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        // Each start is taken out of the shadow, and inserting at the front reverses the shadow's
        // order so the list reads oldest first. A start with no component, such as the enable
        // request, is listed by its action.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            names.add(0, i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    /** The main screen with permissions granted, the service bound and started, Bluetooth set up. */
    private static AdvertiseActivity startHost() {
        // Grant, offer and the splash come first, so that the main screen binds and sends its
        // start command before startRadio delivers it.
        grantPermissions();
        offerService();
        AdvertiseActivity host = fromSplash();
        AppRig.startRadio();
        return host;
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if no dialog has been shown; the message is read from the alert_message view.
        assertNotNull("a dialog", dialog);
        return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
    }

    private static void assertShown(AdvertiseActivity host, Class<? extends Fragment> screen) {
        // The idle lets a pending fragment transaction commit before the container is read.
        shadowMainLooper().idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), screen.isInstance(shown));
    }

    @Test
    public void permissionsDeniedForGoodAreNotAskedForAgain() {
        // No rationale is set, so the shadow answers false, as it does after a permanent denial.
        offerService();
        ActivityController<AdvertiseActivity> main = AppRig.openMainScreen(startSplash());
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();

        // "don't ask again": no rationale, and the system refuses each new request at once
        main.get().onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        main.pause().resume();                      // as the system's permission screen leaves it
        // The same request object proves that resuming did not ask again.
        assertSame(asked, shadowOf(main.get()).getLastRequestedPermission());
    }
}
