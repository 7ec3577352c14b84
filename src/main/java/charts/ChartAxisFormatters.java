package charts;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.service.common.DateTimeHelper;

/**
 * Axis labels of the report charts.
 */
public abstract class ChartAxisFormatters {
	public static final int SHORT_MONTH = 0;
	public static final int MONTH = 1;

	/**
	 * An x value is a month offset from the base month; its label is that month's name, short or
	 * full by the label mode.
	 */
	public static class AxisValueFormatter implements IAxisValueFormatter {
		private final Context context;
		private final DateTimeHelper.CalendarDate base;
		private final int labelMode;

		public AxisValueFormatter(Context context, DateTimeHelper.CalendarDate base, int labelMode) {
			this.context = context;
			this.base = base.copy();
			this.labelMode = labelMode;
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			DateTimeHelper.CalendarDate date = base.copy();
			date.addMonths((int) value);
			return labelMode == SHORT_MONTH ? DateTimeHelper.getShortMonthName(context, date.month)
					: DateTimeHelper.getMonthName(context, date.month);
		}
	}
}
