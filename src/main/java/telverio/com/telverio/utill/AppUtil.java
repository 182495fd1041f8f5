/*
 * Stateless helpers plus a little shared state: the fragment map that replaceFragment fills and
 * checkIfFragmentExists reads, the graph day count read by the axis formatter, and the last
 * battery status. getDaysSince2000 and getDateFromDaysSince2000 convert between a local day and a
 * day index and undo each other, while startOfDay, addDays and subtractMonths move along the local
 * calendar. The UUID helpers map between 4 hex digit ids and full UUIDs through L300, and the hex
 * helpers turn characteristic bytes into text.
 */
package telverio.com.telverio.utill;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telverio.epglib.L300.L300;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * App wide helpers: fragment navigation, dialogs and toasts, BLE UUIDs and bytes, dates counted
 * in days since 2000, locale formatting and screen units.
 */
public class AppUtil {
    /**
     * Eager singleton, like SDKUtil and SetupUtil.
     */
    private static AppUtil ourInstance = new AppUtil();

    /**
     * Fragments placed by replaceFragment, keyed by class name, so a screen can be shown again
     * with the same instance. AdvertiseActivity empties it when it is created.
     */
    public static HashMap<String, Fragment> fragmentHashMap = new HashMap<>();

    /**
     * 86,400,000 ms; every day has exactly this length only on a calendar without daylight saving,
     * which is why getDaysSince2000 counts on a UTC calendar.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Day count of the graph range. No caller sets it, so the range stays one week.
     */
    private int dayCount = 7;

    /**
     * Last EPG battery state written by the device, "normal" or "low".
     */
    private String batteryStatus;

    public static AppUtil getInstance() {
        return ourInstance;
    }

    /**
     * Shows the fragment in the container. Its class name is both the fragment tag and the
     * back-stack entry name: findFragmentByTag(X.class.getName()) and
     * AdvertiseActivity.getTopFragment() rely on it. State loss is allowed because calls also
     * come from event handlers and timers.
     */
    public void replaceFragment(Fragment fragment, FragmentManager fragmentManager, int containerId, boolean addToBackStack) {
        // A second fragment of the same class overwrites the first in the map, so the map holds at
        // most one instance per class.
        String tag = fragment.getClass().getName();
        fragmentHashMap.put(tag, fragment);
        // replace removes every fragment in the container before adding this one.
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // The commit runs later on the main thread, so findFragmentByTag does not see the fragment
        // until the transaction has executed, although the map already holds it.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns the instance replaceFragment last placed for this class, or null.
     */
    public Fragment checkIfFragmentExists(Class<? extends Fragment> fragmentClass) {
        // Reads only the map, not the FragmentManager, so a fragment that was popped off the back
        // stack is still returned.
        return fragmentHashMap.get(fragmentClass.getName());
    }

    /**
     * Filter for the bond, adapter state, local name and connection state broadcasts that
     * AdvertiseActivity's receiver handles.
     */
    public IntentFilter makeServiceIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Single OK button alert. Warnings are titled R.string.warning, errors and information
     * R.string.alert_msg.
     */
    public void alertDialog(String message, Activity activity, AlertDialogTelverio.dialog_type type) {
        // A null activity shows nothing.
        if (activity == null) {
            return;
        }
        // Every type other than warning, including question, gets the alert_msg title.
        String title = activity.getString(type == AlertDialogTelverio.dialog_type.warning ? R.string.warning : R.string.alert_msg);
        new AlertDialogTelverio.Builder(activity)
                .setCancel(false)
                .setDialogType(type)
                .setMessage(message)
                .setTitle(title)
                .setOKBtnText(activity.getString(R.string.ok))
                .show();
    }

    /**
     * Shown after a permission is denied. The deny button only closes the dialog; the settings
     * button opens this app's settings page, where the permission can still be granted after
     * "never ask again".
     *
     * @param permissionName display name of the permission, e.g. "Call"
     */
    public void showDialogBox(final Activity activity, String title, String message, String denyLabel, String permissionName) {
        new AlertDialogTelverio.Builder(activity)
                .setCancel(true)
                .setDialogType(AlertDialogTelverio.dialog_type.question)
                .setTitle(title)
                .setMessage(message)
                .setNegativeBtnText(denyLabel)
                .setPositiveBtnText(activity.getString(R.string.settings))
                .OnPositiveClicked(new AlertDialogListener() {
                    @Override
                    public void OnClick() {
                        // The package URI names this app, so the system opens this app's own
                        // details page rather than the list of all apps.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                }).show();
    }

    /**
     * Short toast on the UI thread; Callback calls this from Bluetooth threads. A null activity
     * (fragment already detached) shows nothing.
     */
    public static void showToast(final String message, final Activity activity) {
        if (activity == null) {
            return;
        }
        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts today's step count at 0 on the first run.
     */
    public void setStepCount(Context context) {
        // Overwrites any stored value, so a second call also resets today's count to 0.
        TelverioPreferences.getInstance().putLongInPrefs(context, "step_today", 0L);
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public int getDayCount() {
        return dayCount;
    }

    /**
     * Full 128-bit UUID of a 4 hex digit service or characteristic id, e.g. "F002" or "0020",
     * on the L300 base UUID.
     */
    public static UUID setUuid(String id) {
        // Parses the id as hex, so "F002" is 61442; an id with non-hex digits throws
        // NumberFormatException.
        return L300.UUIDFromID(Integer.parseInt(id, 16));
    }

    /**
     * The 4 hex digit id of a UUID on the L300 base, e.g. "0020"; null for a null UUID.
     */
    public static String getShortUUID(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // %04X pads to four upper case digits, so 32 gives "0020".
        return String.format(Locale.US, "%04X", L300.IDFromUUID(uuid));
    }

    /**
     * One 2 digit upper case hex string per byte, in order, e.g. {0x05, 0x02} gives {"05", "02"}.
     * Null for a null array.
     */
    public String[] getValueArray(byte[] value) {
        if (value == null) {
            return null;
        }
        String[] values = new String[value.length];
        for (int i = 0; i < value.length; i++) {
            // %02X prints a Byte as unsigned, so (byte) 0xFF gives "FF", not "-1".
            values[i] = String.format(Locale.US, "%02X", value[i]);
        }
        return values;
    }

    /**
     * Parses hex digits, e.g. "0205" gives 517.
     */
    public int convertHexValueToInt(String hexValue) {
        // A non-hex digit or a value above 0x7FFFFFFF throws NumberFormatException; a leading
        // minus sign is accepted.
        return Integer.parseInt(hexValue, 16);
    }

    /**
     * True when the bit is set; bit 0 is the least significant.
     */
    public static boolean getBitAsBoolean(int value, int bit) {
        // E.g. value 5 (binary 101) gives true for bits 0 and 2 and false for bit 1; the shift
        // uses only the low five bits of bit, so bit 32 reads bit 0.
        return ((value >> bit) & 1) != 0;
    }

    /**
     * Upper case hex, 2 digits per byte, no separators. For logging.
     */
    public static String bytesToHex(byte[] bytes) {
        // E.g. {0x0A, (byte) 0xFF} gives "0AFF"; a null array makes String.join throw
        // NullPointerException, whereas getValueArray returns null.
        return String.join("", ourInstance.getValueArray(bytes));
    }

    /**
     * Device name for logging. Never throws: a null device, a missing name or a missing
     * BLUETOOTH_CONNECT permission (API 31+) give "Unknown".
     */
    public static String getBluetoothDeviceName(BluetoothDevice device) {
        try {
            String name = device == null ? null : device.getName();
            return name == null ? "Unknown" : name;
        } catch (SecurityException e) {
            return "Unknown";
        }
    }

    /**
     * 2000-01-01 00:00:00.000 in the local time zone, as a new Date on each call.
     */
    public static Date getDate2000() {
        return new GregorianCalendar(2000, Calendar.JANUARY, 1).getTime();
    }

    /**
     * Whole calendar days from 2000-01-01 to the local day of the date; the time of day is
     * ignored. The local year, month and day are counted on a UTC calendar, which has no
     * daylight saving, so the result is the inverse of getDateFromDaysSince2000.
     */
    public static int getDaysSince2000(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear zeroes the time fields, so both instants fall at midnight UTC and their difference
        // is a whole number of days.
        utc.clear();
        utc.set(2000, Calendar.JANUARY, 1);
        long start = utc.getTimeInMillis();
        // set keeps the cleared time of day, so only the date fields differ from start.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        // E.g. any hour on the third day of 2000 gives 2; a day before 2000 gives a negative count
        // such as -1, still exact because the difference is a multiple of a day.
        return (int) ((utc.getTimeInMillis() - start) / MILLIS_PER_DAY);
    }

    /**
     * Start of the local day that is the given number of days after 2000-01-01. The lenient
     * calendar rolls day 1 + days into the right month and year, so this stays exact in zones
     * whose UTC offset changed since 2000.
     */
    public static Date getDateFromDaysSince2000(int days) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time and any leftover fields, so the result is local midnight.
        calendar.clear();
        // E.g. days = 31 sets day 32 of January, which the calendar reads as the first of
        // February; a negative count reaches back into 1999.
        calendar.set(2000, Calendar.JANUARY, 1 + days);
        return calendar.getTime();
    }

    /**
     * The same local day at 00:00:00.000.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY rather than HOUR, which would only reset the hour within the AM or PM half.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Adds calendar days, keeping the time of day across daylight saving changes.
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // add(DATE) moves by calendar days, so across a daylight saving change the result is 23 or
        // 25 hours later while the clock time stays the same.
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    public static Date subtractDays(Date date, int days) {
        // Negates the count, so a negative number of days moves the date forward.
        return addDays(date, -days);
    }

    public static Date subtractMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // add(MONTH) clamps the day to the length of the target month, e.g. the 31st moved back
        // into a 30-day month becomes the 30th.
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    /**
     * Locale used for all number and date text.
     */
    public static Locale getCurrentLocale() {
        // Read on every call, so a locale change applies to the next format or parse.
        return Locale.getDefault();
    }

    /**
     * Formats with grouping and exactly fractionDigits decimals (half up) in the current locale,
     * e.g. 12345.678 with 2 gives "12,345.68" in English and "12.345,68" in German.
     */
    public static String localizeDoubleToString(double value, int fractionDigits) {
        // A new instance on each call; NumberFormat instances are not thread-safe.
        NumberFormat format = NumberFormat.getNumberInstance(getCurrentLocale());
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        // A tie such as 0.125 with 2 digits becomes 0.13 instead of the default HALF_EVEN result
        // 0.12.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Parses text written by localizeDoubleToString (or typed by the user) in the current
     * locale, fractions kept. Text that holds no number gives defaultValue.
     */
    public static Double localizedStringToDouble(String text, int defaultValue) {
        try {
            // parse reads the longest number at the start and ignores the rest, so "12,5 kg" in
            // German gives 12.5; a null text throws NullPointerException from trim, and the int
            // defaultValue makes the fallback always a whole number.
            return NumberFormat.getNumberInstance(getCurrentLocale()).parse(text.trim()).doubleValue();
        } catch (ParseException e) {
            return (double) defaultValue;
        }
    }

    public float convertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi / 160 is the dp scale; e.g. at 480 dpi, 300 px gives 100 dp.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. at 480 dpi, 10 dp gives 30 px; the result is not rounded.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G991U". For logging.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Build.MODEL, matched against the Model entries of assets/AndroidDevices.xml.
     */
    public static String getModelNumber() {
        return Build.MODEL;
    }
}
