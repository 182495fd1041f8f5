/*
 * Plain public-field holder for one chart page: axis labels, step and distance series, their
 * totals, the date range, the chart type and a day count.
 */
package telverio.com.telverio.model.Charts;

import telverio.com.telverio.utill.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartPageDataType {
    public enum ChartType {
        today,
        week,
        month,
        year
    }
    ChartPageDataType() {
    }
    public List<String> xAxisLabels = new ArrayList<>();
    public List<Double> yStepValues = new ArrayList<>();
    public List<Double> yDistValues = new ArrayList<>();
    public String title = "";
    public String legend = "";
    public long totalStepValues = 0;
    public Double totalDistValues = Double.valueOf(0);
    public Date beginDate = AppUtil.getDate2000();
    public Date endDate = AppUtil.getDate2000() ;
    /**
     * Week is the default chart type until a caller assigns another.
     */
    public ChartType chartType = ChartType.week;
    public long totalDays = 0;
}
