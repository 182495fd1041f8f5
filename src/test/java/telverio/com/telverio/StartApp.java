/*
 * Runs the app's start once, as a JUnit test, and records each step. The phone is prepared and
 * BLEService is offered. The splash is started and followed to the main screen, the radio is
 * started, and one lower unit per leg connects. After each step, show prints the activity's class,
 * whether it is finishing and its text, then draws its decor view into a PNG under target/. The
 * Config sets a 360 by 640 dp xhdpi screen and the shadows that give the phone LE features and a
 * GATT server.
 */
package telverio.com.telverio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.phone.ShadowLeControllerFeatures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;

import telverio.com.telverio.activity.AdvertiseActivity;

/**
 * The app's start on this machine. Robolectric is the host: this does the host's part only. It
 * launches the launcher activity with the phone's Bluetooth on and the permissions granted, runs
 * the app's own timers, creates BLEService when the app binds and starts it, and follows the
 * activities the app starts. It prints each activity and its screen text, and writes a PNG of
 * each screen to target/. Once the app's GATT server is up, one stand-in EPG unit per leg connects.
 * Run: mvn -q test -Dstart (the pom draws the pictures with Robolectric's native graphics where
 * it has them, on x86; elsewhere the screens are printed and their pictures stay blank).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowLeControllerFeatures.class,
        ShadowGattServerWithIndications.class, ShadowGattServerWithIndications.Advertiser.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRig.preparePhone();
        // The host creates the service the app binds to and hands its binder over.
        AppRig.offerService();
        Activity splash = AppRig.startSplash();
        show(splash, "1-splash");
        ActivityController<AdvertiseActivity> main = AppRig.openMainScreen(splash);
        // The splash is shown again after it has opened the main screen, so the printout marks it
        // as finishing.
        show(splash, "1-splash-after");

        // The app starts the service once bound; the host delivers the start command.
        AppRig.startRadio();
        // 700 ms more of real time, so the Set up tab reflects the started radio.
        AppRig.pass(700);
        show(main.get(), "2-setup");

        // The units: a lower EPG on each leg, pairing with the app now its GATT server is up.
        AppRig.connect(new EpgUnit(true, false, "C0:4E:30:00:00:01"));
        AppRig.connect(new EpgUnit(false, false, "C0:4E:30:00:00:02"));
        AppRig.pass(1000);
        show(main.get(), "3-setup-with-units");
    }

    /** Prints the activity's name and screen text, and writes its picture to target/. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println(ShadowView.innerText(root).trim());
        // The bitmap takes the decor view's laid-out size. The target directory must exist, or
        // FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
