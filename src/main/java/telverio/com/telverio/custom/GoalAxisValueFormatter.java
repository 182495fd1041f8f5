/*
 * Labels chart axis values in thousands with a suffix, using the current locale's separators;
 * setThousand changes the suffix for every instance, because the field is static.
 */
package telverio.com.telverio.custom;

import telverio.com.telverio.utill.AppUtil;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class GoalAxisValueFormatter implements IAxisValueFormatter
{
    private static String thousandStr = "k";

    @Override
    public String getFormattedValue(final float value, final AxisBase axis) {

        // Rounds to tenths of a thousand: 1250 gives round(12.5) = 13, then 1.3; 2000 gives 2.0.
        double thousands = Math.round(value / 100) / 10f;
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(AppUtil.getCurrentLocale());
        DecimalFormat format;
        // Whole values drop the decimal, so 2000 shows as "2k" instead of "2.0k".
        if (Math.floor(thousands) == thousands) {
            format = new DecimalFormat("###,##0", symbols);
        } else {
            format = new DecimalFormat("###,##0.0", symbols);
        }
        String formatted = format.format(thousands) + thousandStr;
        return String.format("%s", formatted);
    }

    public static void setThousand(String str) {
        thousandStr = str;
    }
}
