package telverio.com.telverio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.PageViewActivity;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BleFootSensorStatus;
import telverio.com.telverio.model.BleLegStatus;
import telverio.com.telverio.model.Database.DailyLogRecords;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

/** Temporary: screenshots for looking at. Deleted after use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {com.telverio.standin.ShadowGattServerWithIndications.class, com.telverio.standin.phone.ShadowLeControllerFeatures.class})
public class ZzShotsTmp {
    @Before
    public void setUp() throws Exception {
        AppStarter.resetStatics();
        new File("/tmp/shots").mkdirs();
    }

    @Test
    public void dialogs() throws Exception {
        org.robolectric.shadows.ShadowDialog.reset();
        Activity splash = AppStarter.launchSplash();
        System.out.println("DLG after splash: " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        ActivityController<AdvertiseActivity> main = AppStarter.openMainScreen(splash);
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View t = d.findViewById(R.id.alert_message);
            System.out.println("DLG: " + d + " " + (t == null ? "" : ((android.widget.TextView) t).getText()));
        }
    }

    @Test
    public void shots() throws Exception {
        Activity splash = AppStarter.launchSplash();
        LocalDate today = LocalDate.now();
        for (int back = 61; back >= 0; back--) {
            DailyLogRecords day = new DailyLogRecords();
            day.date = Date.from(today.minusDays(back).atStartOfDay(ZoneId.systemDefault()).toInstant());
            day.daysSince2000 = AppUtil.getDaysSince2000(day.date);
            day.stepCount = back == 0 ? 3000 : 3500 + (back * 1371) % 4000;
            day.distance = 0.0;
            DailyLogRecords.insertOrUpdateRecord(day);
        }
        ActivityController<AdvertiseActivity> main = AppStarter.openMainScreen(splash);
        AdvertiseActivity a = main.get();
        EventBus.getDefault().post(new MessageEvent("MSG_LEG_STATUS", Enums.EpgPositionType.LowerLeft, leg(Enums.LegType.LEFT_LEG, 2, 7, 1, 1, 53, 0, 6, 1, 0)));
        EventBus.getDefault().post(new MessageEvent("MSG_LEG_STATUS", Enums.EpgPositionType.UpperRight, leg(Enums.LegType.RIGHT_LEG, 3, 0, 2, 1, 54, 1, 6, 2, 0)));
        BleFootSensorStatus foot = new BleFootSensorStatus(Enums.LegType.LEFT_LEG);
        foot.updateData(new byte[]{0, 90, 0x02, 1, 2, 3, 4, 5, 6});
        EventBus.getDefault().post(new MessageEvent("MSG_FOOT_SENSOR_STATUS", Enums.LegType.LEFT_LEG, foot));
        idle();
        AppStarter.tap(a, R.id.activity_layout);
        idle();
        shot(a, "af-today");
        AppStarter.tap(a, R.id.weekly); idle(); shot(a, "af-week");
        AppStarter.tap(a, R.id.monthly); idle(); shot(a, "af-month");
        AppStarter.tap(a, R.id.yearly); idle(); shot(a, "af-year");
        AppStarter.tap(a, R.id.distance_layout); idle(); shot(a, "af-year-distance");
        AppStarter.tap(a, R.id.weekly); idle(); shot(a, "af-week-distance");
        AppStarter.tap(a, R.id.more_layout); idle(); shot(a, "more");
        AppStarter.tap(a, R.id.about); idle();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        shotView(about.getWindow().getDecorView(), "about");
        about.dismiss(); idle();
        AppStarter.tap(a, R.id.settings); idle(); shot(a, "settings");
        AppStarter.tap(a, R.id.left_view); idle();
        AppStarter.tap(a, R.id.contact); idle(); shot(a, "contact");
        AppStarter.tap(a, R.id.left_view); idle();
        AppStarter.tap(a, R.id.device_details); idle(); shot(a, "device-details");
        AppStarter.tap(a, R.id.left_view); idle();
        Intent t = new Intent(a, PageViewActivity.class).putExtra("skip", "more");
        PageViewActivity p = Robolectric.buildActivity(PageViewActivity.class, t).setup().get();
        idle(); shot(p, "tutorial-0");
        Intent t6 = new Intent(a, PageViewActivity.class).putExtra("skip", "activity");
        PageViewActivity p6 = Robolectric.buildActivity(PageViewActivity.class, t6).setup().get();
        idle(); shot(p6, "tutorial-6");
    }

    private static BleLegStatus leg(Enums.LegType l, int... v) {
        BleLegStatus s = new BleLegStatus(l, false);
        byte[] d = new byte[16];
        d[1] = 80; d[3] = 6; d[5] = 0x3C; d[6] = 0x0F;
        for (int i = 0; i < 9; i++) d[7 + i] = (byte) v[i];
        s.updateData(d);
        return s;
    }

    private static void idle() {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(700));
    }

    private static void shot(Activity activity, String name) throws Exception {
        shotView(activity.getWindow().getDecorView(), name);
    }

    private static void shotView(View root, String name) throws Exception {
        System.out.println("== " + name + "\n" + ShadowView.innerText(root).trim());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/shots", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
