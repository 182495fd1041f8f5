/*
 * Labels chart x-axis values as dates: each value is taken as a day offset from today minus
 * AppUtil's day count, shown as month and day.
 */
package telverio.com.telverio.custom;

import telverio.com.telverio.utill.AppUtil;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DayAxisValueFormatter implements IAxisValueFormatter
{


    public DayAxisValueFormatter(BarLineChartBase<?> chart) {

    }

    @Override
    public String getFormattedValue(final float value, final AxisBase axis) {
        Calendar calendar = Calendar.getInstance();

        // With a day count of 7, value 7 gives today and value 0 gives seven days earlier; the
        // lenient Calendar rolls the day across month ends.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + (int) value - AppUtil.getInstance().getDayCount());

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.US);
        return sdf.format(calendar.getTime());
    }
}
