package telverio.com.telverio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.phone.ShadowLeControllerFeatures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.SplashActivity;
import telverio.com.telverio.bluetooth.BLEService;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;

/**
 * The app's start on this machine. Robolectric is the host: this does the host's part only. It
 * launches the launcher activity with the phone's Bluetooth on and the permissions granted, runs
 * the app's own timers, creates BLEService when the app binds and starts it, and follows the
 * activities the app starts. It prints each activity and its screen text, and writes a PNG of
 * each screen to target/. Once the app's GATT server is up, one stand-in EPG unit per leg connects.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowLeControllerFeatures.class,
        ShadowGattServerWithIndications.class, ShadowGattServerWithIndications.Advertiser.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);

        // The host creates the service the app binds to and hands its binder over.
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create();
        Intent bind = new Intent(app, BLEService.class);
        IBinder binder = service.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), binder);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(activity, "1-splash");
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1100));
        show(activity, "1-splash-after");

        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return;
        }
        activity = Robolectric.buildActivity(AdvertiseActivity.class, next).setup().get();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500));
        // The app starts the service once bound; the host delivers the start command.
        if (shadowOf(app).getNextStartedService() != null) {
            service.startCommand(0, 1);
        }
        pass(1000);
        show(activity, "2-setup");

        // The units: a lower EPG on each leg, pairing with the app once its GATT server is up.
        for (int i = 0; i < 50 && !NovusLegacyBLEManager.getInstance().isBluetoothInitCompleted(); i++) {
            pass(100);
        }
        new EpgUnit(true, false, "C0:4E:30:00:00:01").connect();
        new EpgUnit(false, false, "C0:4E:30:00:00:02").connect();
        pass(3000);
        show(activity, "3-setup-with-units");
    }

    /** Lets real time pass, so the app's Timers run, with the main looper's clock kept along. */
    private static void pass(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Prints the activity's name and screen text, and writes its picture to target/. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println(ShadowView.innerText(root).trim());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
