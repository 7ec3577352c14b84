/*
 * Bar chart card for a report model's entries. showReport stores the period start and report type,
 * builds a bar data set sized and formatted by entry count, and hides the card when there are
 * fewer than two entries. Tapping a bar turns its x value into a month offset from the stored
 * period and passes the resulting date span to onEntrySelected.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;

import java.util.List;

import charts.BaseChart;
import charts.ChartAxisFormatters;
import util.ErrorReporter;

public class CardReportGraph extends BaseChart {

    /**
     * Start of the charted period; the x values of entries are month offsets from it.
     */
    private DateTimeHelper.CalendarDate selectedReport;
    private int reportType;

    public CardReportGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight highlight) {
                // Ignores taps before any report has been shown.
                if (selectedReport == null || e == null) return;

                // Copied so that adding months does not move the stored period; an entry at x = 3
                // maps to three months after it.
                DateTimeHelper.CalendarDate date = selectedReport.copy();
                date.addMonths((int) e.getX());
                onEntrySelected(new DateTimeHelper.DateSpan(date, reportType),
                        highlight.getDataSetIndex());
            }

            @Override
            public void onNothingSelected() {
                Log.e("TAG", "onValueSelected: ");
            }
        });
    }

    public void showReport(ReportDatabase.ReportModel report) {
        selectedReport = report.period;
        reportType = report.summary.reportType;

        try {

            chart.highlightValues(null);

            List<BarEntry> entries = report.entries;

            // With zero or one entry nothing is drawn: the old data stays in the chart, but the
            // card is hidden.
            boolean hasData = entries != null && entries.size() > 1;

            if (hasData) {
                BarDataSet dataSet = new BarDataSet(entries,
                        context.getString(R.string.accept));
                dataSet.setColor(AppUtils.getPrimaryThemeColor(context));
                dataSet.setValueTextColor(AppUtils.getColorCompat(
                        context, 2131099757));

                dataSet.setValueFormatter(new FloatValueFormatter());

                int count = entries.size();

                // Value labels shrink as bars get denser: size 7 below 10 entries, 6 below 20, and
                // 5 from 20 up.
                if (count < 10) {
                    dataSet.setValueTextSize(7);
                } else if (count < 20) {
                    dataSet.setValueTextSize(6);
                } else {
                    dataSet.setValueTextSize(5);
                }

                BarData data = new BarData(dataSet);

                float barWidth = data.getBarWidth();

                // With 2 or 3 entries bars use 55% of the default width, with 4 or 5 they use 70%,
                // with exactly 6 they use 90%, and 7 or more keep the default.
                if (count <= 3) {
                    barWidth *= 0.55F;
                    data.setBarWidth(barWidth);
                } else if (count < 6) {
                    barWidth *= 0.7F;
                    data.setBarWidth(barWidth);
                } else if (count == 6) {
                    barWidth *= 0.9f;
                    data.setBarWidth(barWidth);
                }

                chart.setData(data);
                chart.getXAxis().setValueFormatter(new ChartAxisFormatters.AxisValueFormatter(
                        context, selectedReport, getLabelMode()));
                chart.invalidate();
            }

            setVisibility(hasData ? VISIBLE : GONE);

            // Resets any zoom or pan on every call, even when the card was hidden.
            chart.fitScreen();
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    public static class FloatValueFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
            // Whole numbers print without decimals and others with two, so 4.0 prints as "4" and
            // 2.5 as "2.50"; no locale is passed, so the default locale sets the separator.
            if (value % 1 == 0) {
                return String.valueOf((int) value);
            } else {
                return String.format("%.2f", value);
            }
        }
    }
}
