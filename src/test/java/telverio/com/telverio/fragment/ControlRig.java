package telverio.com.telverio.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.telverio.standin.EpgUnit;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.SplashActivity;
import telverio.com.telverio.bluetooth.BLEService;
import telverio.com.telverio.bluetooth.NovusLegNetwork;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.Database.BNSDatabaseController;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

/**
 * Test support for the control-screen job tests (Quick control, Manage devices): the app started as
 * the phone does it (launcher, Bluetooth on, permissions granted, BLEService bound and started),
 * stand-in units connected to it, taps and double taps as a finger gives them.
 */
final class ControlRig {
    /** Counts the units made, so each has its own address: a timer an earlier test left running cannot reach it. */
    private static int made;

    private ControlRig() {
    }

    /** Clears what the app keeps in statics (Robolectric runs a class's tests in one class loader). */
    static void reset() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ((List<?>) ReflectionHelpers.getStaticField(DatabaseHelper.class, "dbArray")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(BNSDatabaseController.class, "dbArray")).clear();
        ReflectionHelpers.setStaticField(NovusLegacyBLEManager.class, "anInstance", null);
        ReflectionHelpers.setStaticField(BLEService.class, "mNovusBluetoothManager", null);
        ReflectionHelpers.setStaticField(BNSBodyData.class, "mBodyData", null);
        NovusLegNetwork.dfuNextConnection = false;
        AppUtil.fragmentHashMap.clear();
        ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.NoSelection;
        EpgUnit.clear();
    }

    /** The main screen (Set up tab) with the BLE service bound and started, as on a returning visit. */
    static AdvertiseActivity startHost() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        TelverioPreferences.getInstance().putBooleanInPrefs(app, "Set_UP_first_time", true);

        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.get().onBind(new Intent(app, BLEService.class)));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        run(1100);
        AdvertiseActivity host = Robolectric.buildActivity(AdvertiseActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        run(100);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // initBLE goes on in a timer thread after 100 ms; the services are then added on the main looper
        for (int i = 0; i < 100 && !NovusLegacyBLEManager.getInstance().isBluetoothInitCompleted(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run(100);
        }
        assertTrue("Bluetooth set up", NovusLegacyBLEManager.getInstance().isBluetoothInitCompleted());
        return host;
    }

    /** A lower unit on one leg, firmware 2.7, bike mode enabled in its gait parameters. */
    static EpgUnit lowerUnit(boolean left) {
        EpgUnit unit = new EpgUnit(left, false, String.format("00:11:22:55:%02X:%02X", ++made % 256, left ? 1 : 2));
        unit.gaitAmplitudes = new byte[20];
        unit.gaitAmplitudes[3] = 1;
        return unit;
    }

    /** The units switch on next to the phone, pair and finish connection processing. */
    static void connect(EpgUnit... units) {
        for (EpgUnit unit : units) {
            unit.connect();
            run(2000);
            assertTrue(unit.name + " connected", unit.connected && unit.subscribed);
        }
    }

    /** Taps the Manage devices tab and returns the screen it opens. */
    static Fragment openManageTab(AdvertiseActivity host) {
        host.findViewById(R.id.manage_device_layout).performClick();
        run(500);
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Two taps 100 ms apart, as a finger gives them (no time passes on the looper in between). */
    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t + 50);
        touch(view, t + 100, t + 150);
        run(1000);
    }

    /** One touch, down and up: on a mode button only a hint, not a switch. */
    static void touchOnce(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t + 50);
        run(1000);
    }

    private static void touch(View view, long down, long up) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tap(View view) {
        view.performClick();
        run(1000);
    }

    /** The drawable resource an image view shows. */
    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The indications a unit received, as "op,kind" hex pairs ("09,30"), oldest first. */
    static String sent(EpgUnit unit) {
        StringBuilder s = new StringBuilder();
        for (byte[] v : unit.indications) {
            s.append(String.format("%02X,%02X ", v[0], v[1]));
        }
        return s.toString().trim();
    }

    static void run(long ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }
}
