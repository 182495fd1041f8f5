/*
 * Checks AppUtil's helpers against real Android and java.util behaviour under Robolectric:
 * fragment tagging and back-stack naming, day numbers counted from 2000 in a zone with daylight
 * saving, short ids turned into UUIDs and back, and localized number text. The tests that change
 * the default time zone or locale restore it in finally, so later tests see the defaults again.
 */
package telverio.com.telverio.utill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Rules AppUtil carries for the screens, the BLE tables and the daily logs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilRulesTest {

    /**
     * Tags and back-stack names are class names (AdvertiseActivity.getTopFragment and the
     * findFragmentByTag(X.class.getName()) lookups), and a cached screen can be shown again.
     */
    @Test
    public void fragmentsAreTaggedAndStackedByClassName() {
        // setup() drives the activity through create, start and resume, so its fragment manager
        // accepts transactions.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        AppUtil util = AppUtil.getInstance();
        // The map is static, so without this it would still hold entries from an earlier test.
        AppUtil.fragmentHashMap.clear();

        Fragment first = new Fragment();
        util.replaceFragment(first, fm, android.R.id.content, true);
        util.replaceFragment(new ListFragment(), fm, android.R.id.content, true);
        // Runs the queued transactions so that the back stack below holds both entries.
        fm.executePendingTransactions();

        assertEquals(2, fm.getBackStackEntryCount());
        String topName = fm.getBackStackEntryAt(1).getName();
        assertEquals(ListFragment.class.getName(), topName);
        // The lookup by class gives the very instance the manager holds under that class-name tag.
        // A class never added gives null.
        assertSame(util.checkIfFragmentExists(ListFragment.class), fm.findFragmentByTag(topName));
        assertNull(util.checkIfFragmentExists(DialogFragment.class));

        // Re-adding the cached first fragment pushes a third entry at index 2 and puts that same
        // instance back into the container, not a new one.
        util.replaceFragment(util.checkIfFragmentExists(Fragment.class), fm, android.R.id.content, true);
        fm.executePendingTransactions();
        assertSame(first, fm.findFragmentByTag(fm.getBackStackEntryAt(2).getName()));
        assertSame(first, fm.findFragmentById(android.R.id.content));
    }

    /**
     * Day numbers are database keys: they ignore the time of day, count calendar days across
     * daylight saving changes and map back to the start of the same day.
     */
    @Test
    public void daysSince2000SurviveDaylightSaving() {
        TimeZone saved = TimeZone.getDefault();
        // A zone with daylight saving, set as the default for the length of the test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(0, AppUtil.getDaysSince2000(AppUtil.getDate2000()));

            // 2021-03-14 and 2021-11-07 are 23 and 25 hours long in New York.
            Date beforeSpring = new GregorianCalendar(2021, Calendar.MARCH, 13).getTime();
            // One second before midnight on the 23-hour day still counts as exactly one day later,
            // not two.
            Date lateOnSpringDay = new GregorianCalendar(2021, Calendar.MARCH, 14, 23, 59, 59).getTime();
            int day = AppUtil.getDaysSince2000(beforeSpring);
            assertEquals(day + 1, AppUtil.getDaysSince2000(lateOnSpringDay));
            // Adding one day to March 13, and mapping day + 1 back, must both land on the midnight
            // that starts March 14.
            assertEquals(AppUtil.startOfDay(lateOnSpringDay), AppUtil.addDays(beforeSpring, 1));
            assertEquals(AppUtil.startOfDay(lateOnSpringDay), AppUtil.getDateFromDaysSince2000(day + 1));

            // The 2000 start falls in standard time, so at 00:30 in summer only N days minus 30
            // minutes of real time have passed. Dividing the milliseconds by 24 hours would give
            // July 3, but the day number must map back to the start of July 4.
            Date summer = new GregorianCalendar(2021, Calendar.JULY, 4, 0, 30).getTime();
            int summerDay = AppUtil.getDaysSince2000(summer);
            assertEquals(AppUtil.startOfDay(summer), AppUtil.getDateFromDaysSince2000(summerDay));

            Date afterFall = new GregorianCalendar(2021, Calendar.NOVEMBER, 8).getTime();
            // November 7 lasts 25 hours, so taking 48 hours off midnight of November 8 would give
            // November 6 at 01:00. subtractDays must give midnight instead.
            assertEquals(new GregorianCalendar(2021, Calendar.NOVEMBER, 6).getTime(), AppUtil.subtractDays(afterFall, 2));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /**
     * The 4 digit ids in the uuiddata tables become the L300 UUIDs and come back as the keys of
     * the characteristic map.
     */
    @Test
    public void shortIdsRoundTripThroughUuids() {
        // The four hex digits fill the group after c113 in the fixed UUID pattern.
        assertEquals(UUID.fromString("c113f010-632f-4648-b494-b69bed68c72d"), AppUtil.setUuid("F010"));
        // Upper-case hex with its leading zeros comes back unchanged, so it can be matched as text
        // against the table ids.
        assertEquals("001A", AppUtil.getShortUUID(AppUtil.setUuid("001A")));
        assertEquals("2202", AppUtil.getShortUUID(AppUtil.setUuid("2202")));
        // Null in gives null out.
        assertNull(AppUtil.getShortUUID(null));
    }

    /**
     * The settings goal is shown localized and read back from the same text; text with no
     * number gives 0.
     */
    @Test
    public void localizedNumbersRoundTrip() {
        Locale saved = Locale.getDefault();
        // German uses a dot for grouping and a comma for decimals, the reverse of US English, so
        // the round trip shows both separators are handled.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Two decimals round 12345.678 to 12345,68, with a dot grouping the thousands.
            String text = AppUtil.localizeDoubleToString(12345.678, 2);
            assertEquals("12.345,68", text);
            // Parsing returns the rounded 12345.68, not the original value.
            assertEquals(12345.68, AppUtil.localizedStringToDouble(text, 0), 1e-9);
            // With no decimals the text is 10.000, and its dot must be read as grouping to give
            // 10000 rather than 10.
            assertEquals(10000.0, AppUtil.localizedStringToDouble(AppUtil.localizeDoubleToString(10000, 0), 0), 0);
            assertEquals(0.0, AppUtil.localizedStringToDouble("", 0), 0);
        } finally {
            Locale.setDefault(saved);
        }
    }
}
