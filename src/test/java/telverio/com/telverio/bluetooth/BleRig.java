package telverio.com.telverio.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.telverio.standin.EpgUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.SplashActivity;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.Database.BNSDatabaseController;
import telverio.com.telverio.utill.AppUtil;

/**
 * Test support for the Bluetooth job tests: clears what the app keeps in statics (Robolectric runs
 * the tests of a class in one class loader), records the app's events, starts BLEService alone or
 * the whole app from its launcher (binding the service and starting it as the phone does), and
 * lets time pass for the app's Handlers (main looper) and its java.util.Timers (real time) together.
 */
public class BleRig {
    public static final List<MessageEvent> events = Collections.synchronizedList(new ArrayList<>());

    public static void reset() throws Exception {
        setStatic(NovusLegacyBLEManager.class, "anInstance", null);
        setStatic(BLEService.class, "mNovusBluetoothManager", null);
        setStatic(BNSBodyData.class, "mBodyData", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(DatabaseHelper.class, "mInstance", null);
        ((List<?>) getStatic(DatabaseHelper.class, "dbArray")).clear();
        ((List<?>) getStatic(BNSDatabaseController.class, "dbArray")).clear();
        BNSBodyData.uuidEpgDailyLogData.clear();
        AppUtil.fragmentHashMap.clear();
        NovusLegNetwork.dfuNextConnection = false;
        EpgUnit.clear();
        events.clear();
        EventBus.getDefault().register(new BleRig());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
    }

    @Subscribe
    public void record(MessageEvent event) {
        events.add(event);
    }

    /** BLEService alone, bound and started as the app does it, up to the end of its Bluetooth start. */
    public static NovusLegacyBLEManager startService() {
        Robolectric.buildService(BLEService.class).create().bind().startCommand(0, 1);
        until(() -> manager().isBluetoothInitCompleted(), 5000);
        pass(300);
        return manager();
    }

    /** The app from its launcher to the Set up tab, with the BLEService it binds started. */
    public static ActivityController<AdvertiseActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.get().onBind(new Intent(app, BLEService.class)));
        app.getSharedPreferences("TelverioPrefs", 0).edit().putBoolean("Set_UP_first_time", true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        pass(1100);
        ActivityController<AdvertiseActivity> main = Robolectric.buildActivity(AdvertiseActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        pass(300);
        service.startCommand(0, 1);
        until(() -> manager().isBluetoothInitCompleted(), 5000);
        pass(300);
        return main;
    }

    public static NovusLegacyBLEManager manager() {
        return (NovusLegacyBLEManager) BLEService.getNovusBluetoothManager();
    }

    /** A lower unit on this leg that pairs with the app, once connection processing is done. */
    public static EpgUnit pairedUnit(boolean left) {
        return paired(new EpgUnit(left, false, left ? "00:11:22:33:44:01" : "00:11:22:33:44:02"));
    }

    public static EpgUnit paired(EpgUnit unit) {
        unit.connect();
        until(() -> unit.indications.size() > 0, 3000);
        pass(300);
        return unit;
    }

    /** Lets ms pass: the main looper's clock moves along with real time, for the Timers. */
    public static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
        ShadowLooper.idleMainLooper();
    }

    public static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
    }

    public static MessageEvent event(String id) {
        synchronized (events) {
            return events.stream().filter(e -> e.eventID.equals(id)).findFirst().orElse(null);
        }
    }

    public static int count(String id) {
        synchronized (events) {
            return (int) events.stream().filter(e -> e.eventID.equals(id)).count();
        }
    }

    private static void step() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
