package scratch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import telverio.com.telverio.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchResTest {

    @Test
    public void inflateAll() throws Exception {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new File("/tmp/shots").mkdirs();
        StringBuilder failures = new StringBuilder();
        java.util.List<String> ours = java.util.Arrays.asList("about activity_control activity_graph activity_main activity_page_view activity_splash advertise alert_dialog_telverio contact device_details dfu_fragment dialog_demo image_dialog manage_device more_view myfragment_layout pairing_failed pop_up popupdevice quick_control settings tutorial_first_time_view".split(" "));
        for (Field f : R.layout.class.getFields()) {
            if (!ours.contains(f.getName())) continue;
            int id = f.getInt(null);
            try {
                FrameLayout parent = new FrameLayout(a);
                View v = LayoutInflater.from(a).inflate(id, parent, true);
                if (f.getName().equals("advertise")) {
                    shot(parent, "advertise_plain", Color.WHITE);
                    for (int i : new int[]{R.id.left_upper_epg, R.id.left_lower_epg, R.id.right_upper_epg,
                            R.id.right_lower_epg, R.id.left_fs, R.id.right_fs, R.id.ble_check, R.id.finger_image}) {
                        v.findViewById(i).setVisibility(View.VISIBLE);
                    }
                }
                if (f.getName().equals("manage_device")) {
                    for (int i : new int[]{R.id.left_upper_epg_m, R.id.left_lower_epg_m, R.id.right_upper_epg_m,
                            R.id.right_lower_epg_m, R.id.battery, R.id.intensity_view, R.id.DefaultLabelTextView,
                            R.id.defaultStimLevel, R.id.defaultLevelLabel, R.id.setDefaultStimButton, R.id.bike_settings_button}) {
                        v.findViewById(i).setVisibility(View.VISIBLE);
                    }
                    ((TextView) v.findViewById(R.id.header)).setText("MANAGE DEVICES");
                    ((TextView) v.findViewById(R.id.change_intensity)).setText("5");
                    ((TextView) v.findViewById(R.id.defaultLevelLabel)).setText("5");
                    ((ImageView) v.findViewById(R.id.intensity_level)).setImageResource(R.drawable.volumelevel05);
                }
                if (f.getName().equals("quick_control")) {
                    shot(parent, "quick_control_plain", Color.WHITE);
                    for (int i : new int[]{R.id.textView5, R.id.defaultIntensityLevel, R.id.defaultLevelLabel,
                            R.id.setDefaultStimButton, R.id.bike_settings_button}) {
                        v.findViewById(i).setVisibility(View.VISIBLE);
                    }
                    ((TextView) v.findViewById(R.id.change_intensity)).setText("9");
                    ((TextView) v.findViewById(R.id.defaultLevelLabel)).setText("3");
                    ((ImageView) v.findViewById(R.id.intensity_level)).setImageResource(R.drawable.volumelevel09);
                    ((ImageView) v.findViewById(R.id.defaultIntensityLevel)).setImageResource(R.drawable.defaultlevel03);
                    ((ImageView) v.findViewById(R.id.gait_mode)).setImageResource(R.drawable.gait_mode_selected);
                    ((ImageView) v.findViewById(R.id.volume)).setImageResource(R.drawable.audio_feedback_on);
                    ((ImageView) v.findViewById(R.id.vibration)).setImageResource(R.drawable.vibration_on);
                    shot(parent, "quick_control_on", Color.WHITE);
                    v.findViewById(R.id.gait_mode).setVisibility(View.GONE);
                    v.findViewById(R.id.training_mode).setVisibility(View.GONE);
                    v.findViewById(R.id.stimulation_touch).setVisibility(View.GONE);
                    v.findViewById(R.id.bike_settings_view).setVisibility(View.VISIBLE);
                }
                if (f.getName().equals("activity_graph")) {
                    ((TextView) v.findViewById(R.id.header)).setText("ACTIVITY");
                    ((TextView) v.findViewById(R.id.total_daily_step_count)).setText("4,321");
                }
                if (f.getName().equals("alert_dialog_telverio")) {
                    ((TextView) v.findViewById(R.id.alert_title)).setText(R.string.exit_title);
                    ((TextView) v.findViewById(R.id.alert_message)).setText(R.string.exit_instructions);
                    ((ImageView) v.findViewById(R.id.circle_image)).setImageResource(R.drawable.question_green_small);
                    ((GradientDrawable) v.findViewById(R.id.okBtn).getBackground()).setColor(a.getColor(R.color.red_dark));
                    ((GradientDrawable) v.findViewById(R.id.negativeBtn).getBackground()).setColor(a.getColor(R.color.light_gray));
                    ((GradientDrawable) v.findViewById(R.id.positiveBtn).getBackground()).setColor(a.getColor(R.color.green));
                    ((TextView) v.findViewById(R.id.negativeBtn)).setText("CANCEL");
                    ((TextView) v.findViewById(R.id.positiveBtn)).setText("Exit");
                    v.findViewById(R.id.ok_layout).setVisibility(View.INVISIBLE);
                }
                if (f.getName().equals("popupdevice")) {
                    assertTrue(((ImageView) v.findViewById(R.id.loader)).getBackground() instanceof AnimationDrawable);
                }
                if (f.getName().equals("image_dialog")) {
                    ((ImageView) v.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_lower_frmwrupdt_03_trnspbg);
                    ((TextView) v.findViewById(R.id.imageDialogMsgText)).setText(R.string.upgrade_charging_warn);
                    v.findViewById(R.id.imageDialogProgressBar).setVisibility(View.VISIBLE);
                }
                if (f.getName().equals("device_details")) {
                    for (int i : new int[]{R.id.upper_left_app_version, R.id.lower_left_app_version, R.id.foot_left_app_version}) {
                        ((TextView) v.findViewById(i)).setText("2.7.1");
                    }
                }
                if (f.getName().equals("myfragment_layout") || f.getName().equals("tutorial_first_time_view")) {
                    // shown inside the pager / the container
                }
                shot(parent, f.getName(), f.getName().equals("alert_dialog_telverio") ? 0xFF777777 : Color.WHITE);
            } catch (Throwable t) {
                t.printStackTrace();
                failures.append(f.getName()).append(": ").append(t).append('\n');
            }
        }
        // drawables shown by code
        for (Field f : R.drawable.class.getFields()) {
            if (f.getName().matches("(abc|avd|design|mtrl|notification|tooltip|btn|navigation|ic_mtrl)_.*")) continue;
            try {
                assertNotNull(a.getDrawable(f.getInt(null)));
            } catch (Throwable t) {
                failures.append("drawable ").append(f.getName()).append(": ").append(t).append('\n');
            }
        }
        new telverio.com.telverio.utill.AlertDialogTelverio.Builder(a).setDialogType(telverio.com.telverio.utill.AlertDialogTelverio.dialog_type.question)
                .setTitle(a.getString(R.string.exit_title)).setMessage(a.getString(R.string.exit_instructions))
                .setNegativeBtnText("CANCEL").setPositiveBtnText("Exit").show();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        decorView(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "real_alert_question2");
        for (String fw : new String[]{"EPGCentral_test.hex", "EPGPeripheral_test.hex"}) {
            byte[] bytes = a.getAssets().open(fw).readAllBytes();
            java.util.List<com.telverio.epglib.DFU.FirmwareDataSection> secs = com.telverio.epglib.DFU.HexConverter.Convert(bytes);
            assertEquals(1, secs.size());
            assertEquals(0x08000000, secs.get(0).baseAddress);
            assertEquals(600, secs.get(0).data.length);
            java.util.List<com.telverio.epglib.DFU.FirmwarePage> pages = secs.get(0).pages();
            assertEquals(3, pages.size());
            assertEquals(88, pages.get(2).data.length);
            System.out.println("FW " + fw + " ok, first bytes " + secs.get(0).data[0] + "," + secs.get(0).data[1]);
        }
        assertTrue(java.util.Arrays.asList(a.getAssets().list("")).contains("AndroidDevices.xml"));
        assertEquals("Error code 7.", a.getString(R.string.error_code) + 7 + ".");
        assertEquals("", failures.toString());
    }

    @Test
    public void realScreens() throws Exception {
        telverio.com.telverio.fragment.AppStarter.resetStatics();
        Activity splash = telverio.com.telverio.fragment.AppStarter.launchSplash();
        new File("/tmp/shots").mkdirs();
        decor(splash, "real_splash");
        telverio.com.telverio.activity.AdvertiseActivity main =
                telverio.com.telverio.fragment.AppStarter.openMainScreen(splash).get();
        decor(main, "real_setup");
        int[] taps = {R.id.activity_layout, R.id.weekly, R.id.distance_layout, R.id.more_layout, R.id.contact,
                R.id.left_view, R.id.settings, R.id.left_view, R.id.device_details};
        String[] names = {"real_activity", "real_week", "real_week_distance", "real_more", "real_contact",
                "real_back", "real_settings", "real_back2", "real_device_details"};
        for (int i = 0; i < taps.length; i++) {
            try {
                telverio.com.telverio.fragment.AppStarter.tap(main, taps[i]);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                decor(main, names[i]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        telverio.com.telverio.fragment.AppStarter.tap(main, R.id.left_view);
        telverio.com.telverio.fragment.AppStarter.tap(main, R.id.setup_layout);
        // hit test on the Set up figure
        View lle = main.findViewById(R.id.left_lower_epg);
        View rue = main.findViewById(R.id.right_upper_epg);
        lle.setVisibility(View.VISIBLE);
        rue.setVisibility(View.VISIBLE);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Object setup = main.getSupportFragmentManager().findFragmentByTag(telverio.com.telverio.fragment.TelverioServiceFragment.class.getName());
        java.lang.reflect.Method m = setup.getClass().getDeclaredMethod("isEpgTouched", android.view.MotionEvent.class);
        m.setAccessible(true);
        float w = lle.getWidth(), h = lle.getHeight();
        // canvas 120x240 fitted into w x h
        float sc = Math.min(w / 120f, h / 240f), ox = (w - 120 * sc) / 2, oy = (h - 240 * sc) / 2;
        Object r1 = m.invoke(setup, android.view.MotionEvent.obtain(0, 0, 0, ox + 39 * sc, oy + 156 * sc, 0));
        Object r2 = m.invoke(setup, android.view.MotionEvent.obtain(0, 0, 0, ox + 80 * sc, oy + 80 * sc, 0));
        Object r3 = m.invoke(setup, android.view.MotionEvent.obtain(0, 0, 0, ox + 60 * sc, oy + 20 * sc, 0));
        System.out.println("HIT " + r1 + " " + r2 + " " + r3);
        assertEquals("LowerLeft", String.valueOf(r1));
        assertEquals("UpperRight", String.valueOf(r2));
        assertEquals("null", String.valueOf(r3));
        for (Class<?> c : new Class<?>[]{telverio.com.telverio.fragment.QuickControlFragment.class, telverio.com.telverio.fragment.ManageDeviceFragment.class}) {
            telverio.com.telverio.fragment.ManageDeviceFragment.selectedEPG = telverio.com.telverio.model.Enums.SelectedDeviceType.LowerLeft;
            androidx.fragment.app.Fragment fr = (androidx.fragment.app.Fragment) c.newInstance();
            main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fr, c.getName()).commitNow();
            decor(main, "real_" + c.getSimpleName());
            java.lang.reflect.Method sb = c == telverio.com.telverio.fragment.QuickControlFragment.class
                    ? c.getDeclaredMethod("showBikeSettings", boolean.class) : c.getDeclaredMethod("showBikeSettings", Boolean.class, Boolean.class);
            sb.setAccessible(true);
            if (sb.getParameterCount() == 1) sb.invoke(fr, true); else sb.invoke(fr, true, false);
            org.robolectric.shadows.ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofSeconds(2));
            decor(main, "real_" + c.getSimpleName() + "_bike");
        }
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new telverio.com.telverio.fragment.TelverioServiceFragment(), "x").commitNow();
        new telverio.com.telverio.utill.AlertDialogTelverio.Builder(main).setDialogType(telverio.com.telverio.utill.AlertDialogTelverio.dialog_type.question)
                .setTitle(main.getString(R.string.exit_title)).setMessage(main.getString(R.string.exit_instructions))
                .setNegativeBtnText("CANCEL").setPositiveBtnText("Exit").show();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog d1 = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        decorView(d1.getWindow().getDecorView(), "real_alert_question");
        d1.dismiss();
        new telverio.com.telverio.utill.AlertDialogTelverio.Builder(main).setDialogType(telverio.com.telverio.utill.AlertDialogTelverio.dialog_type.error)
                .setTitle(main.getString(R.string.alert_msg)).setMessage(main.getString(R.string.open_electrode) + 14 + ". " + main.getString(R.string.open_electrode_details))
                .setOKBtnText("OK").show();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog d2 = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        decorView(d2.getWindow().getDecorView(), "real_alert_error");
        d2.dismiss();
        android.content.Intent pv = new android.content.Intent(main, telverio.com.telverio.activity.PageViewActivity.class).putExtra("skip", "manage");
        Activity page = Robolectric.buildActivity(telverio.com.telverio.activity.PageViewActivity.class, pv).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        decor(page, "real_pageview");
    }

    private void decor(Activity a, String name) throws Exception {
        decorView(a.getWindow().getDecorView(), name);
    }

    private void decorView(View root, String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("/tmp/shots/" + name + ".png")) {
            Bitmap.createScaledBitmap(bmp, root.getWidth() / 2, root.getHeight() / 2, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void shot(FrameLayout parent, String name, int bg) throws Exception {
        float d = parent.getResources().getDisplayMetrics().density;
        int w = (int) (360 * d), h = (int) (640 * d);
        parent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(bg);
        parent.draw(c);
        try (FileOutputStream out = new FileOutputStream("/tmp/shots/" + name + ".png")) {
            Bitmap.createScaledBitmap(bmp, w / 2, h / 2, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
