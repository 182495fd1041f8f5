/*
 * Static helpers that drive the app's own paths under Robolectric. resetStatics clears the
 * singletons and lists the app keeps between tests. preparePhone grants the Bluetooth permissions
 * and switches the shadow adapter on. offerService creates BLEService and registers its binder, so
 * the app's bindService receives it. A full start runs launchSplash, openMainScreen and then
 * startRadio, in that order, because startRadio delivers the start command the bound app sent
 * through the controller that offerService stored. Units then connect through EpgUnit and are
 * waited on with until or run, the app's events reach the shared events list through an EventBus
 * subscriber, and the remaining helpers tap views and read dialogs, fragments and charts.
 */
package telverio.com.telverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import com.telverio.standin.EpgUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.PageViewActivity;
import telverio.com.telverio.activity.SplashActivity;
import telverio.com.telverio.bluetooth.BLEService;
import telverio.com.telverio.bluetooth.NovusLegNetwork;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.fragment.ActivityFragment;
import telverio.com.telverio.fragment.ManageDeviceFragment;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.Database.BNSDatabaseController;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

/**
 * Test support for the job tests: clears what the app keeps in statics (Robolectric runs the tests
 * of a class in one class loader), prepares the phone (permissions, Bluetooth on), starts the app
 * as the phone does (launcher, splash, main screen, BLEService bound and started) or BLEService
 * alone, connects stand-in units, records the app's events, taps, and lets time pass: on the main
 * looper alone (run) or in real time too, for the app's java.util.Timers (pass, until).
 */
public final class AppRig {
    /** The app's events since recordEvents(), oldest first. */
    public static final List<MessageEvent> events = Collections.synchronizedList(new ArrayList<>());

    /** The BLEService offered to the app's bindService, which startRadio starts. */
    private static ServiceController<BLEService> service;

    /**
     * Only recordEvents creates an instance, to register it as the EventBus subscriber.
     */
    private AppRig() {
    }

    // statics and the phone

    /** Call before each test: a fresh database helper, event bus, Bluetooth manager and body data, no units. */
    public static void resetStatics() {
        // Nulling the manager singletons makes the next getInstance or service start build a new
        // manager instead of reusing the previous test's.
        ReflectionHelpers.setStaticField(NovusLegacyBLEManager.class, "anInstance", null);
        ReflectionHelpers.setStaticField(BLEService.class, "mNovusBluetoothManager", null);
        NovusLegNetwork.dfuNextConnection = false;
        // The DFU flag and the EpgUnit registry go back to their empty state, so no unit or
        // pending flag from a previous test reaches this one.
        EpgUnit.clear();
        // The helper singleton is dropped and both dbArray lists are emptied, so the next splash
        // start opens the database anew.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ((List<?>) ReflectionHelpers.getStaticField(DatabaseHelper.class, "dbArray")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(BNSDatabaseController.class, "dbArray")).clear();
        // With a null default instance, EventBus.getDefault creates a new bus, which also drops
        // every subscriber registered in earlier tests, earlier recorders included.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The daily log map is cleared and the body data singleton is nulled, so getSingleton
        // builds fresh leg data.
        BNSBodyData.uuidEpgDailyLogData.clear();
        ReflectionHelpers.setStaticField(BNSBodyData.class, "mBodyData", null);
        // The fragment map and the Manage devices selection go back to nothing selected.
        AppUtil.fragmentHashMap.clear();
        ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.NoSelection;
    }

    /** resetStatics on a prepared phone, recording the app's events from now on (the Bluetooth job tests' start). */
    public static void resetRecordingEvents() {
        // The order matters: resetting replaces the event bus, so the recorder must be registered
        // afterwards on the new bus, or it would listen on one the app no longer posts to.
        resetStatics();
        recordEvents();
        preparePhone();
    }

    /** Grants the Bluetooth permissions and switches the phone's Bluetooth on. */
    public static void preparePhone() {
        grantPermissions();
        bluetoothOn();
    }

    public static void grantPermissions() {
        // These are granted on the application's shadow, so the app's checks find them granted;
        // tests that want the main screen to ask for permissions skip this call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone's Bluetooth on, able to advertise. */
    public static void bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The enabled state is what the splash checks before it goes on; with it off, the splash
        // shows the enable prompt instead.
        shadowOf(adapter).setEnabled(true);
        // Without multiple advertisement support, the splash shows its advertising-not-supported
        // error and stays.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    /** A returning user: the Set up tab's first-visit hint (which opens the tutorial) has been seen. */
    public static void returningUser() {
        // This is stored through the app's own preferences, so the Set up tab reads it as already
        // seen.
        TelverioPreferences.getInstance().putBooleanInPrefs(RuntimeEnvironment.getApplication(), "Set_UP_first_time", true);
    }

    // the app's start

    /** The system's side of bindService: creates BLEService and hands its binder to whoever binds. */
    public static ServiceController<BLEService> offerService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before anything binds. Its onBind binder is registered for this
        // component on the shadow application, so the app's later bindService gets it directly.
        // The controller is kept in service for startRadio.
        service = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.get().onBind(new Intent(app, BLEService.class)));
        return service;
    }

    /** SplashActivity from the launcher, before its 1 s timer. */
    public static Activity startSplash() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent carries the launcher action and category. setup() takes
        // SplashActivity through create, start, resume and visible.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /**
     * Launches SplashActivity (which prepares the database) on a prepared phone, for a returning
     * user, with BLEService offered; returns it before its 1 s timer, so a test can store rows
     * before the main screen reads them.
     */
    public static Activity launchSplash() {
        // Everything the splash and the main screen read is put in place before the splash is
        // created.
        preparePhone();
        offerService();
        returningUser();
        return startSplash();
    }

    /**
     * Runs the splash timer and opens the main screen it starts (the Set up tab). The test class
     * needs the phone's LE features (ShadowLeControllerFeatures) for the splash to go on.
     */
    public static ActivityController<AdvertiseActivity> openMainScreen(Activity splash) {
        // 1100 ms covers the splash's 1 s timer plus a 100 ms margin. The intent read here is
        // consumed, so later reads on the splash see only other starts.
        shadowMainLooper().idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash screen did not open the main screen");
        }
        // Reusing the splash's intent gives AdvertiseActivity the same extras. The 500 ms that
        // follow let its posted work and first fragment settle.
        ActivityController<AdvertiseActivity> main = Robolectric.buildActivity(AdvertiseActivity.class, next).setup();
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        return main;
    }

    /**
     * Delivers the start command the app sent its bound BLEService (as the phone does) and waits
     * until the app's GATT server is up, so stand-in units can connect.
     */
    public static void startRadio() {
        // This is null when the app has not started the service, for example before permissions
        // are granted. Only the wait then runs, and its assert fails if Bluetooth never finishes
        // setting up. Needs offerService to have run first.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        awaitBluetoothInit();
        // 300 ms of real time, with the looper following, so that Timer tasks scheduled during the
        // start also run.
        pass(300);
    }

    /** The app from its launcher to the Set up tab on a prepared phone, with the BLEService it binds started. */
    public static ActivityController<AdvertiseActivity> startApp() {
        ActivityController<AdvertiseActivity> main = openMainScreen(launchSplash());
        startRadio();
        return main;
    }

    /** BLEService alone, bound and started as the app does it, up to the end of its Bluetooth start. */
    public static NovusLegacyBLEManager startService() {
        // This builds its own controller, separate from the one offerService keeps, and takes it
        // through create, bind and startCommand in that order.
        Robolectric.buildService(BLEService.class).create().bind().startCommand(0, 1);
        awaitBluetoothInit();
        pass(300);
        return manager();
    }

    /** initBLE goes on in a timer thread after 100 ms; the services are then added on the main looper. */
    public static void awaitBluetoothInit() {
        // Each round sleeps 20 ms of real time for the timer thread and then moves the looper 100
        // ms. After at most 100 rounds, about 2 s of real time and 10 s of looper time, the assert
        // decides.
        for (int i = 0; i < 100 && !NovusLegacyBLEManager.getInstance().isBluetoothInitCompleted(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run(100);
        }
        assertTrue("Bluetooth set up", NovusLegacyBLEManager.getInstance().isBluetoothInitCompleted());
    }

    public static NovusLegacyBLEManager manager() {
        // The cast fails with ClassCastException if the service holds a manager of another class.
        return (NovusLegacyBLEManager) BLEService.getNovusBluetoothManager();
    }

    // stand-in units

    /** The address of a stand-in unit on this leg. */
    public static String address(boolean left) {
        // Two fixed, distinct addresses, so a left unit and a right unit can be connected together
        // and told apart.
        return left ? "00:11:22:33:44:01" : "00:11:22:33:44:02";
    }

    /** A lower unit on one leg, firmware 2.7, bike mode enabled in its gait parameters. */
    public static EpgUnit lowerUnit(boolean left) {
        EpgUnit unit = new EpgUnit(left, false, address(left));
        // Twenty zero bytes with only index 3 set; returnsAbleToBikeWhileAway sets the same byte.
        unit.gaitAmplitudes = new byte[20];
        unit.gaitAmplitudes[3] = 1;
        return unit;
    }

    /** A stand-in unit that pairs with the app; returns once the app has processed the connection (real time). */
    public static EpgUnit connect(EpgUnit unit) {
        // The wait is on the app's side: the leg's connection processing is done, and the upper or
        // lower slot, as the unit declares, is marked available. After 5000 ms, until returns
        // without failing, so the caller's asserts decide; the 200 ms after that let follow-up
        // work run.
        unit.connect();
        BNSLegData leg = unit.left ? BNSBodyData.getSingleton().leftLegData : BNSBodyData.getSingleton().rightLegData;
        until(() -> leg.connectionProcessingCompleted && (unit.upper ? leg.upperEpgData : leg.lowerEpgData).isEpgAvail, 5000);
        pass(200);
        return unit;
    }

    /** A lower unit on this leg that pairs with the app, once the app has sent it its first command (real time). */
    public static EpgUnit pairedUnit(boolean left) {
        return paired(new EpgUnit(left, false, address(left)));
    }

    public static EpgUnit paired(EpgUnit unit) {
        unit.connect();
        // Any indication means the app has written to the unit. The wait lasts up to 3000 ms, and
        // the 300 ms after it let the commands that follow arrive.
        until(() -> unit.indications.size() > 0, 3000);
        pass(300);
        return unit;
    }

    /**
     * The units switch on next to the phone, pair and finish connection processing, in main-looper
     * time only (the app's Timers get no real time, so no retries reach the units).
     */
    public static void connectOnLooper(EpgUnit... units) {
        // Units connect one at a time, each given 2000 ms of looper time. Nothing sleeps here, so
        // the app's java.util.Timer tasks never run.
        for (EpgUnit unit : units) {
            unit.connect();
            run(2000);
            assertTrue(unit.name + " connected", unit.connected && unit.subscribed);
        }
    }

    /** The unit drops while the screen is paused (the phone put away), gets bike mode enabled, and comes back before the screen resumes. */
    public static void returnsAbleToBikeWhileAway(ActivityController<?> screen, EpgUnit unit) {
        // Pause comes before the drop, and the byte changes only after the looper has processed
        // the drop. Resume comes only after the reconnection, and then 3500 ms of looper time
        // pass.
        screen.pause();
        unit.disconnect();
        run(500);
        unit.gaitAmplitudes[3] = 1;
        connectOnLooper(unit);
        screen.resume();
        run(3500);
    }

    /** The indications a unit received, as "op,kind" hex pairs ("09,30"), oldest first. */
    public static String sent(EpgUnit unit) {
        StringBuilder s = new StringBuilder();
        for (byte[] v : unit.indications) {
            // Only the first two bytes of each indication are used, and an indication shorter than
            // two bytes throws. For example, {0x01, 0x02, …} followed by {0x1A, 0x00} gives "01,02
            // 1A,00" once the trailing space is trimmed.
            s.append(String.format("%02X,%02X ", v[0], v[1]));
        }
        return s.toString().trim();
    }

    // the app's events

    /** Records the app's MessageEvents in events, from now on. */
    public static void recordEvents() {
        // The list is static and outlives tests, so it is cleared before the new recorder starts.
        events.clear();
        EventBus.getDefault().register(new AppRig());
    }

    @Subscribe
    public void record(MessageEvent event) {
        events.add(event);
    }

    public static MessageEvent event(String id) {
        // A synchronized list does not lock its own streams, so each read holds the list's lock
        // while it iterates. The first match is the oldest; null means none.
        synchronized (events) {
            return events.stream().filter(e -> e.eventID.equals(id)).findFirst().orElse(null);
        }
    }

    public static int count(String id) {
        synchronized (events) {
            // Returns 0 when no event has this id.
            return (int) events.stream().filter(e -> e.eventID.equals(id)).count();
        }
    }

    // time

    /** Lets time pass on the main looper alone. */
    public static void run(Duration time) {
        // No real time passes, so only work on the looper runs; Timer threads make no progress.
        shadowMainLooper().idleFor(time);
    }

    public static void run(long ms) {
        run(Duration.ofMillis(ms));
    }

    /** Lets ms pass: the main looper's clock moves along with real time, for the app's Timers. */
    public static void pass(long ms) {
        // Each step moves the looper 10 ms and sleeps 10 ms, so looper time keeps pace with the
        // clock: pass(300) takes at most about 30 steps, and fewer when sleeps overrun. A final
        // idle runs whatever is due at the end.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass until the condition holds, at most ms. */
    public static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before every step, so a condition already true returns at once.
        // On timeout the method returns quietly, with no final idle.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        // On an interrupt, the flag is restored rather than thrown, and the loop goes on to its
        // deadline.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // taps and screens

    /** Taps a view and lets the app's posted work and fragment transactions run. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // This runs only what is due now, without moving the clock, so delayed posts stay pending.
        ShadowLooper.idleMainLooper();
    }

    /** Taps a view and lets a second of main-looper time pass. */
    public static void tap(View view) {
        view.performClick();
        // A full second of looper time, so delayed posts from the click also run.
        run(1000);
    }

    /** Two taps 100 ms apart, as a finger gives them (no time passes on the looper in between). */
    public static void doubleTap(View view) {
        // Only the event times carry the gap. With t = 1000, the downs come at 1000 and 1100 and
        // the ups at 1050 and 1150.
        long t = SystemClock.uptimeMillis();
        touch(view, t, t + 50);
        touch(view, t + 100, t + 150);
        run(1000);
    }

    /** One touch, down and up: on a mode button only a hint, not a switch. */
    public static void touchOnce(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t + 50);
        run(1000);
    }

    private static void touch(View view, long down, long up) {
        // The centre of the view; a view that has not been laid out has size 0 and is touched at
        // 0,0.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Down and up share the down time, as the events of one gesture do; the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the Manage devices tab and returns the screen it opens. */
    public static Fragment openManageTab(AdvertiseActivity host) {
        // The 500 ms let the tab's fragment transaction commit before the container is read. The
        // result may be null or any fragment.
        host.findViewById(R.id.manage_device_layout).performClick();
        run(500);
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Which page the instructions (PageViewActivity) that the activity opened last start at. */
    public static String helpPage(Activity activity) {
        // This consumes the started intent and fails if there is none or if it is not for
        // PageViewActivity. It returns null when the intent has no skip extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("instructions opened", started);
        assertEquals(PageViewActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("skip");
    }

    /** The fragment the app placed for this class (tag = class name, as AppUtil.replaceFragment does). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(AdvertiseActivity activity, Class<T> type) {
        // Null when no fragment has that tag; a fragment of another type only shows up as a
        // ClassCastException in the caller.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** The drawable resource an image view shows. */
    public static int image(View view) {
        // Throws ClassCastException for a view that is not an ImageView.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The chart on the page the Activity tab's pager shows. */
    public static BarChart shownChart(ActivityFragment fragment) throws Exception {
        // The pager's current index picks from the fragment's barCharts list, so the list must
        // follow the pager's page order.
        List<View> charts = field(fragment, "barCharts");
        ViewPager pager = fragment.getView().findViewById(R.id.bar_graph_pager);
        return (BarChart) charts.get(pager.getCurrentItem());
    }

    /** The bars of the shown chart. */
    public static IBarDataSet shownBars(ActivityFragment fragment) throws Exception {
        BarData data = field(shownChart(fragment), "mData");
        // Only the first data set is returned.
        return data.getDataSets().get(0);
    }

    /** Reads a field of an object or its superclasses (the app keeps the chart pages in one). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        // The search starts at the runtime class and walks up. The first declaration found wins,
        // so a subclass field hides a same-named field above it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // No class in the chain declares the name. The unchecked cast above fails only where the
        // caller assigns the value.
        throw new NoSuchFieldException(name);
    }
}
