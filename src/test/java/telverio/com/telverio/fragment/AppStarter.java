package telverio.com.telverio.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import com.telverio.standin.EpgUnit;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.SplashActivity;
import telverio.com.telverio.bluetooth.BLEService;
import telverio.com.telverio.bluetooth.NovusLegNetwork;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.Database.BNSDatabaseController;
import telverio.com.telverio.utill.AppUtil;

/**
 * Test support for the job tests: starts the app as the phone does (launcher, Bluetooth on,
 * permissions granted, BLEService bound and started) and clears what the app keeps in statics,
 * since Robolectric runs every test of a class in one class loader.
 */
public final class AppStarter {

    private AppStarter() {
    }

    private static ServiceController<BLEService> service;

    /** Call before each test: a fresh database helper, event bus and Bluetooth manager, no units. */
    public static void resetStatics() throws Exception {
        setStatic(NovusLegacyBLEManager.class, "anInstance", null);
        setStatic(BLEService.class, "mNovusBluetoothManager", null);
        NovusLegNetwork.dfuNextConnection = false;
        EpgUnit.clear();
        setStatic(DatabaseHelper.class, "mInstance", null);
        ((List<?>) getStatic(DatabaseHelper.class, "dbArray")).clear();
        ((List<?>) getStatic(BNSDatabaseController.class, "dbArray")).clear();
        setStatic(EventBus.class, "defaultInstance", null);
        BNSBodyData.uuidEpgDailyLogData.clear();
        BNSBodyData.getSingleton().resetData();
        AppUtil.fragmentHashMap.clear();
    }

    /** Grants the Bluetooth permissions and switches the phone's Bluetooth on. */
    private static void preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    /**
     * Launches SplashActivity (which prepares the database) and returns it before its 1 s timer,
     * so a test can store rows before the main screen reads them.
     */
    public static Activity launchSplash() {
        preparePhone();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.get().onBind(new Intent(app, BLEService.class)));
        // A returning user: the Set up tab's first-visit hint (which opens the tutorial) has been seen.
        TelverioPreferences.getInstance().putBooleanInPrefs(app, "Set_UP_first_time", true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /**
     * Runs the splash timer and opens the main screen it starts (the Set up tab). The test class
     * needs the phone's LE features (ShadowLeControllerFeatures) for the splash to go on.
     */
    public static ActivityController<AdvertiseActivity> openMainScreen(Activity splash) {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash screen did not open the main screen");
        }
        ActivityController<AdvertiseActivity> main = Robolectric.buildActivity(AdvertiseActivity.class, next).setup();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500));
        return main;
    }

    /**
     * Delivers the start command the app sent its bound BLEService (as the phone does) and waits
     * until the app's GATT server is up, so stand-in units can connect.
     */
    public static void startRadio() {
        if (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            service.startCommand(0, 1);
        }
        until(() -> NovusLegacyBLEManager.getInstance().isBluetoothInitCompleted(), 5000);
        pass(300);
    }

    /** A stand-in unit that pairs with the app; returns once the app has processed the connection. */
    public static EpgUnit connect(EpgUnit unit) {
        unit.connect();
        BNSLegData leg = unit.left ? BNSBodyData.getSingleton().leftLegData : BNSBodyData.getSingleton().rightLegData;
        until(() -> leg.connectionProcessingCompleted && (unit.upper ? leg.upperEpgData : leg.lowerEpgData).isEpgAvail, 5000);
        pass(200);
        return unit;
    }

    /** Lets ms pass: the main looper's clock moves along with real time, for the app's Timers. */
    public static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass until the condition holds, at most ms. */
    public static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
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

    /** Taps a view and lets the app's posted work and fragment transactions run. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The fragment the app placed for this class (tag = class name, as AppUtil.replaceFragment does). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(AdvertiseActivity activity, Class<T> type) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** The chart on the page the Activity tab's pager shows. */
    public static BarChart shownChart(ActivityFragment fragment) throws Exception {
        List<View> charts = field(fragment, "barCharts");
        ViewPager pager = fragment.getView().findViewById(R.id.bar_graph_pager);
        return (BarChart) charts.get(pager.getCurrentItem());
    }

    /** The bars of the shown chart. */
    public static IBarDataSet shownBars(ActivityFragment fragment) throws Exception {
        BarData data = field(shownChart(fragment), "mData");
        return data.getDataSets().get(0);
    }

    /** Reads a field of an object or its superclasses (the app keeps the chart pages in one). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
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
