package charts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.service.common.DateTimeHelper;

/**
 * A card holding one bar chart. Subclasses fill chart; a tapped bar reaches the host through
 * onEntrySelected as the period it stands for.
 */
public class BaseChart extends LinearLayout {
	public interface OnEntrySelectedListener {
		void onEntrySelected(DateTimeHelper.DateSpan span, int dataSetIndex);
	}

	protected final Context context;
	protected final BarChart chart;
	private OnEntrySelectedListener entryListener;

	public BaseChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		chart = new BarChart(context);
		addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (180 * getResources().getDisplayMetrics().density)));
	}

	/**
	 * How the x-axis labels name the months: ChartAxisFormatters.SHORT_MONTH.
	 */
	protected int getLabelMode() {
		return ChartAxisFormatters.SHORT_MONTH;
	}

	public void setOnEntrySelectedListener(OnEntrySelectedListener listener) {
		entryListener = listener;
	}

	protected void onEntrySelected(DateTimeHelper.DateSpan span, int dataSetIndex) {
		if (entryListener != null)
			entryListener.onEntrySelected(span, dataSetIndex);
	}
}
