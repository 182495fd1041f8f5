package telverio.com.telverio.custom;

import telverio.com.telverio.utill.AppUtil;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Chart value formatter that prints numbers with a fixed count of decimals, using the app's
 * current locale. Zero values are drawn with no label.
 */
public class YValueFormatter implements IValueFormatter {

    protected DecimalFormat mFormat;
    protected int mDecimalDigits;

    public YValueFormatter(int digits) {
        setup(digits);
    }

    /**
     * Sets up the formatter with a given number of decimal digits.
     *
     * @param digits the number of digits after the decimal point
     */
    public void setup(int digits) {

        this.mDecimalDigits = digits;

        StringBuffer b = new StringBuffer();
        // For digits = 2 the loop builds ".00", giving the pattern "###,###,###,##0.00". For
        // digits of 0 or less it adds nothing, so values print as whole numbers.
        for (int i = 0; i < digits; i++) {

            if (i == 0)
                b.append(".");

            b.append("0");
        }

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(AppUtil.getCurrentLocale());
        mFormat = new DecimalFormat("###,###,###,##0" + b.toString(),symbols);
        mFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // A value of exactly zero returns an empty string, so zero entries get no label on the
        // chart.
        return value == 0 ? "" : mFormat.format(value);
    }

    /**
     * Returns the number of decimal digits this formatter uses.
     */
    public int getDecimalDigits() {
        return mDecimalDigits;
    }
}
