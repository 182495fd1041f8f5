/*
 * Turns an x value into a date by moving today by the value minus the day count, then prints the
 * month and a two-digit year.
 */
package telverio.com.telverio.custom;

import telverio.com.telverio.utill.AppUtil;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Used instead of DayAxisValueFormatter for ranges over 30 days. X values are the same day
 * indexes (AppUtil's day count is today), but each is labeled with its month and year.
 */
public class MonthAxisValueFormatter implements IAxisValueFormatter
{


    public MonthAxisValueFormatter(BarLineChartBase<?> chart) {

    }

    @Override
    public String getFormattedValue(final float value, final AxisBase axis) {
        Calendar calendar = Calendar.getInstance();
        // E.g. with a day count of 7, x = 7 is today and x = -23 is 30 days ago; the cast drops
        // any fraction, rounding toward zero.
        calendar.add(Calendar.DATE, (int) value - AppUtil.getInstance().getDayCount());

        // Locale.US keeps month abbreviations in English whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yy", Locale.US);
        return sdf.format(calendar.getTime());
    }
}
