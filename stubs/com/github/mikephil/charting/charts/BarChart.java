/*
 * Unlike the library's chart, which is a ViewGroup, this stub is a plain View.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarChart (the library is not served): draws one series as plain
 * bars, in entry order, scaled to the highest value, each with its value above and its x-axis
 * label below; a tap on a bar is reported to the value-selected listener. No zoom, scroll,
 * animation or legend.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private OnChartValueSelectedListener listener;
    private int highlighted = -1;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        highlighted = -1;
    }

    public BarData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Null clears the highlighted bar. */
    public void highlightValues(Highlight[] highs) {
        // Only the first highlight's x is matched; its y and data-set index are ignored, whereas
        // the library also tells highlights apart by data set.
        highlighted = -1;
        if (highs != null && highs.length > 0 && data != null) {
            List<BarEntry> entries = data.getDataSet().getEntries();
            for (int i = 0; i < entries.size(); i++)
                if (entries.get(i).getX() == highs[0].getX()) highlighted = i;
        }
        invalidate();
    }

    /** Resets zoom and scroll; this chart has neither, so it only redraws. */
    public void fitScreen() {
        invalidate();
    }

    private float slotWidth() {
        return (float) getWidth() / data.getDataSet().getEntries().size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getEntries().isEmpty()) return;
        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getEntries();
        float density = getResources().getDisplayMetrics().density;
        float textSize = set.getValueTextSize() * density + 4 * density;
        float max = 0;
        for (BarEntry e : entries) max = Math.max(max, e.getY());
        float top = textSize + 2 * density;
        float bottom = getHeight() - textSize - 2 * density;
        float slot = slotWidth();
        float bar = slot * data.getBarWidth();
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float centre = slot * i + slot / 2;
            float height = max > 0 ? (bottom - top) * Math.max(e.getY(), 0) / max : 0;
            paint.setColor(set.getColor());
            paint.setAlpha(highlighted == -1 || highlighted == i ? 255 : 120);
            canvas.drawRect(centre - bar / 2, bottom - height, centre + bar / 2, bottom, paint);
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(set.getValueTextSize() * density);
            canvas.drawText(set.formatValue(e), centre, bottom - height - 2 * density, paint);
            paint.setTextSize(textSize - 4 * density);
            canvas.drawText(xAxis.formatLabel(e.getX()), centre, getHeight() - 2 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getDataSet().getEntries().isEmpty()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = (int) (event.getX() / slotWidth());
            List<BarEntry> entries = data.getDataSet().getEntries();
            if (index < 0 || index >= entries.size()) {
                if (listener != null) listener.onNothingSelected();
            } else {
                BarEntry e = entries.get(index);
                highlighted = index;
                invalidate();
                if (listener != null) listener.onValueSelected(e, new Highlight(e.getX(), e.getY(), 0));
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
